/*
 * Handles taps, long-press context menus and follow-up actions for photo rows: opening the
 * now-playing view, deleting with optional confirmation, sharing, adding to conversations, albums
 * or the library, and removing from an album. Context-menu items read the Photo at the
 * long-pressed cursor position and hand it to the public action methods, which call PhotoLibrary
 * with Volley success and error listeners. Picker flows register a broadcast receiver that reports
 * back through onIntent, and the stored receiver is unregistered before a new one is registered or
 * once its result arrives. An optional IQueryConfigProvider supplies the current query, whose
 * parent model decides whether delete or remove-from-album is offered.
 */
package io.heirloom.app.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.AlbumPickerActivity;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.ConversationPickerActivity;
import io.heirloom.app.activities.CreateAlbumActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.activities.EditPhotoActivity;
import io.heirloom.app.activities.MetadataActivity;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.IQueryConfigProvider;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.dialogs.ConfirmActionDialog;
import io.heirloom.app.dialogs.ConfirmDeletePhotoDialog;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.PhotosListResponse;

import java.util.ArrayList;
import java.util.Collection;

public class PhotoUserInput implements IHeterogeneousRowUserInput,
        ConfirmActionDialog.IObserver<Photo>,
        IMenuAdaptable,
        GenericBroadcastReceiver.IListener {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotoUserInput.class.getSimpleName();

    /**
     * Request codes handed to startActivityForResult by editPhoto and showMetadata, so the calling
     * activity's onActivityResult can tell the two results apart.
     */
    public static final int EDIT_REQUEST_CODE = 1;
    public static final int INFO_REQUEST_CODE = 2;

    /**
     * Non-null only while a confirmation dialog is showing; the dismiss callback clears it, and
     * onContextMenuDelete opens no second dialog while it is set.
     */
    private ConfirmDeletePhotoDialog mConfirmDeletePhotoDialog = null;
    /**
     * Receivers currently registered for picker results, kept so they can be unregistered before a
     * new registration or when a result arrives.
     */
    private BroadcastReceiver mAlbumPickerBroadcastReceiver = null;
    private BroadcastReceiver mConversationPickerReceiver = null;
    private MenuAdapter mMenuAdapter = new MenuAdapter();
    /**
     * Shared builders: the same objects that build the picker intents also recognise and decode
     * the broadcasts in onIntent.
     */
    private ConversationPickerActivity.ConversationPickerIntentBuilder mConversationPickerIntentBuilder
            = new ConversationPickerActivity.ConversationPickerIntentBuilder();
    private AlbumPickerActivity.AlbumPickerIntentBuilder mAlbumPickerIntentBuilder
            = new AlbumPickerActivity.AlbumPickerIntentBuilder();
    private CreatePostActivity.CreatePostIntentBuilder mCreatePostIntentBuilder =
            new CreatePostActivity.CreatePostIntentBuilder();

    /**
     * May be null when built with the no-argument constructor; then row taps do nothing and delete
     * and remove-from-album stay hidden.
     */
    private IQueryConfigProvider mQueryConfigProvider = null;



    public PhotoUserInput(IQueryConfigProvider queryConfigProvider) {
        super();
        mQueryConfigProvider = queryConfigProvider;
    }


    public PhotoUserInput() {
        this(null);
    }


    @Override
    public boolean supportsClick() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
        // Without a query config from the provider, the tap is ignored.
        QueryConfig queryConfig = getQueryConfigFromProvider();
        if (queryConfig != null) {
            // The tapped position becomes the start offset of the provider's query config, so the
            // now-playing screen opens at the tapped photo; for example tapping the fourth row
            // sets mStartOffset to 3.
            queryConfig.mStartOffset = position;
            cursor.moveToPosition(position);
            Context context = view.getContext();
            NowPlayingActivity.IntentBuilder intentBuilder = new NowPlayingActivity.IntentBuilder();
            Intent intent = intentBuilder.buildIntent(context, queryConfig);
            context.startActivity(intent);
        }
    }


    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        // The full photo menu is inflated first; MenuAdapter then adapts it for this photo, with
        // this object as the IMenuAdaptable, multi-click off and no selected ids.
        activity.getMenuInflater().inflate(R.menu.photo_context, menu);
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        mMenuAdapter.adaptMenu(activity, menu, this, photo, false, null);
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        boolean retVal = true;
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The cursor is moved to the long-pressed row before any handler reads a Photo from it,
        // since the cursor may sit on another row.
        cursor.moveToPosition(adapterContextMenuInfo.position);
        // Every item of this menu is reported as handled; others are left to other handlers.
        switch (item.getItemId()) {
            case R.id.action_photo_edit:
                onContextMenuEditPhoto(activity, cursor);
                break;
            case R.id.action_photo_share:
                onContextMenuShare(activity, cursor);
                retVal = true;
                break;
            case R.id.action_photo_delete:
                onContextMenuDelete(activity, cursor);
                retVal = true;
                break;
            case R.id.action_photo_add_to_conversation:
                onContextMenuAddToConversation(activity, cursor);
                break;
            case R.id.action_photo_add_to_album:
                onContextMenuAddToAlbum(activity, cursor);
                break;
            case R.id.action_photo_remove_from_album:
                onContextMenuRemovePhotoFromAlbum(activity, cursor);
                break;
            case R.id.action_photo_add_to_gallery:
                onContextMenuAddPhotoToLibrary(activity, cursor);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }


    //----------------------------------------------------------------------
    // Interactions
    //----------------------------------------------------------------------
    public void showConfirmationAndDeletePhoto(Activity activity,
                                               Photo photoToDelete,
                                               Response.Listener<PhotosListResponse> listener,
                                               Response.ErrorListener errorListener) {
        // A single photo is wrapped in a one-element list so both entry points share one
        // confirmation path.
        ArrayList<Photo> photosToDelete = new ArrayList<>();
        photosToDelete.add(photoToDelete);
        showConfirmationAndDeletePhotos(activity, photosToDelete, listener, errorListener);
    }


    public void showConfirmationAndDeletePhotos(Activity activity,
                                                Collection<Photo> photosToDelete,
                                                Response.Listener<PhotosListResponse> listener,
                                                Response.ErrorListener errorListener) {
        ConfirmDeletePhotoDialog dialog;
        dialog = new ConfirmDeletePhotoDialog(activity,
                photosToDelete,
                listener,
                errorListener,
                this);
        // The dialog itself decides whether confirmation is needed; if not, the photos are deleted
        // at once with the same listeners the dialog would have used.
        boolean showConfirmation = dialog.shouldShow();
        if (showConfirmation) {
            // Kept until onConfirmActionDialogDismiss clears it, which blocks a second delete
            // dialog from the context menu.
            mConfirmDeletePhotoDialog = dialog;
            mConfirmDeletePhotoDialog.show();
        } else {
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(activity);
            photoLibrary.deletePhotos(activity, photosToDelete, listener, errorListener);
        }
    }

    public void addPhotoToLibrary(final Context context, Photo photo) {
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // The result is reported to the user only as a short toast, one text for success and one
        // for failure.
        photoLibrary.addPhotoToLibrary(context, photo,
                // Success listener
                new Response.Listener<Photo>() {
                    @Override
                    public void onResponse(Photo response) {
                        Toast.makeText(
                                context,
                                R.string.add_photo_to_library_success,
                                Toast.LENGTH_SHORT).show();
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(
                                context,
                                R.string.add_photo_to_library_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    public void editPhoto(Activity activity, Photo photo, Bitmap bitmap) {
        EditPhotoActivity.IntentBuilder intentBuilder = new EditPhotoActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity, photo, bitmap);
        activity.startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    public void showMetadata(Activity activity, Photo photo, Bitmap photoBitmap){
        try{
            // These checks throw into the catch below, so a null activity or photo, like any other
            // exception here, ends the call without starting the metadata screen.
            if(activity == null) throw new RuntimeException("Activity not defined");
            if(photo == null) throw new RuntimeException("Photo not defined");

            MetadataActivity.IntentBuilder intentBuilder = new MetadataActivity.IntentBuilder();
            Intent intent = intentBuilder.buildIntent(activity, photo, photoBitmap);
            activity.startActivityForResult(intent, INFO_REQUEST_CODE);

        }catch (Exception e) {
        }
    }


    public void showConversationPickerForAddPhotos(Context context, int[] photoIds) {
        // Null or empty id arrays are rejected before any receiver is touched, so an invalid call
        // leaves the current registration as it was.
        if (photoIds == null) {
            throw new IllegalArgumentException("photoIds");
        }
        if (photoIds.length <= 0) {
            throw new IllegalArgumentException("photoIds are empty");
        }
        // Only one conversation-picker receiver is kept: any earlier one is unregistered before
        // this one is registered.
        unregisterConversationPickerReceiver(context);
        mConversationPickerReceiver = mConversationPickerIntentBuilder.registerBroadcastReceiver(context, this);
        // The photo ids travel through the picker as pass-through ids and come back in the result
        // broadcast, where onIntentConversationPicked reads them; multi-click is off so one
        // conversation is picked.
        AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withPassThroughIds(photoIds)
                .withMultiClick(false);
        Intent intent = mConversationPickerIntentBuilder.buildIntent(context, config);
        context.startActivity(intent);
    }


    public void showCreateAlbumForPhotos(Context context, int[] photoIds) {
        CreateAlbumActivity.IntentBuilder intentBuilder = new CreateAlbumActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(context, photoIds);
        context.startActivity(intent);
    }


    public void showAlbumPickerForAddPhotos(Activity activity, int[] photoIds) {
        AlbumPickerActivity.AlbumPickerIntentBuilder intentBuilder = new AlbumPickerActivity.AlbumPickerIntentBuilder();
        // An earlier album-picker receiver is unregistered first, so at most one stays registered.
        if (mAlbumPickerBroadcastReceiver != null) {
            activity.unregisterReceiver(mAlbumPickerBroadcastReceiver);
            mAlbumPickerBroadcastReceiver = null;
        }
        mAlbumPickerBroadcastReceiver = intentBuilder.registerBroadcastReceiver(activity, this);
        // The photo ids ride along as pass-through ids and are read back in onIntentAlbumPicked;
        // multi-click is off so a single album is chosen.
        AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withPassThroughIds(photoIds)
                .withMultiClick(false);
        Intent intent = intentBuilder.buildIntent(activity, config);
        activity.startActivity(intent);
    }


    public void sharePhotos(Context context, Photo[] photos) {
        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        try {
            library.sharePhotos(context, photos);
        } catch (UserNotAuthenticatedException e) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(e);
        }
    }


    public void savePhotoToDevice(Context context, Photo photo) {
        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        try {
            library.savePhotoToCameraRoll(context, photo);
        } catch (Exception e) {
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(e);
        }
    }


    //----------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------
    @Override
    public void onConfirmActionDialogDismiss(Context context, ConfirmActionDialog dialog) {
        // Clearing the reference lets the context menu open a new delete confirmation.
        mConfirmDeletePhotoDialog = null;
    }

    @Override
    public void onConfirmActionDialogAccept(final Context context, final ConfirmActionDialog dialog, final Collection<Photo> photosToDelete) {
        // Only a delete dialog, or a subclass of it, triggers deletion; the success and error
        // listeners come from the dialog, which stored the ones passed to
        // showConfirmationAndDeletePhotos.
        if (ConfirmDeletePhotoDialog.class.isAssignableFrom(dialog.getClass())) {
            ConfirmDeletePhotoDialog photoDialog = (ConfirmDeletePhotoDialog)dialog;
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            photoLibrary.deletePhotos(context, photosToDelete, photoDialog.getListener(), photoDialog.getErrorListener());
        }
    }

    //----------------------------------------------------------------------
    // Intents
    //----------------------------------------------------------------------
    @Override
    public void onIntent(Context context, Intent intent) {
        // The album check runs first; a broadcast matched by neither builder is ignored.
        if (mAlbumPickerIntentBuilder.isIntentPicked(intent)) {
            onIntentAlbumPicked(context, intent);
        } else if (mConversationPickerIntentBuilder.isIntentPicked(intent)) {
            onIntentConversationPicked(context, intent);
        }
    }

    private void unregisterConversationPickerReceiver(Context context) {
        if (mConversationPickerReceiver != null) {
            context.unregisterReceiver(mConversationPickerReceiver);
            mConversationPickerReceiver = null;
        }
    }


    //----------------------------------------------------------------------
    // Intents
    //----------------------------------------------------------------------
    private void onIntentConversationPicked(final Context context, Intent intent) {
        // The receiver is removed as soon as the result arrives, so a later picker flow starts
        // with no registration.
        unregisterConversationPickerReceiver(context);
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // The picked conversation is queried from the library and opened in the post composer
        // together with the pass-through photo ids.
        int conversationId = mConversationPickerIntentBuilder.getConversationId(intent);
        AbstractPickerActivity.Config config = mConversationPickerIntentBuilder.getConfig(intent);
        int[] photoIds = config.getPassThroughIds();
        Conversation conversation = photoLibrary.queryConversationForConversationId(context, conversationId);
        Intent createPostIntent = mCreatePostIntentBuilder.buildIntentForShowPhotos(context, conversation, photoIds);
        context.startActivity(createPostIntent);
    }

    private void onIntentAlbumPicked(final Context context, Intent intent) {
        int albumId = mAlbumPickerIntentBuilder.getAlbumId(intent);
        AbstractPickerActivity.Config config = mAlbumPickerIntentBuilder.getConfig(intent);
        int[] photoIds = config.getPassThroughIds();
        onAlbumPicked(context, albumId, photoIds);
    }

    private void onContextMenuAddToConversation(Activity activity, Cursor cursor) {
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        // Builds a one-element id array from the row's mId for the picker.
        int[] photoIds = {photo.mId};
        showConversationPickerForAddPhotos(activity, photoIds);
    }


    private void onContextMenuDelete(Activity activity, Cursor cursor) {
        // While a confirmation dialog is still open, another delete request does nothing.
        if (mConfirmDeletePhotoDialog == null) {
            Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
            showConfirmationAndDeletePhoto(
                    activity,
                    photo,
                    // Success listener
                    new Response.Listener<PhotosListResponse>() {
                        @Override
                        public void onResponse(PhotosListResponse response) {
                            return;
                        }
                    },
                    // Error listener
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            return;
                        }
                    }
            );
        }
    }


    private void onContextMenuShare(Activity activity, Cursor cursor) {
        Photo[] photos = { ContentProviderModelUtils.fromCursor(cursor, Photo.class) };
        sharePhotos(activity, photos);
    }


    private void onContextMenuSaveToDevice(Activity activity, Cursor cursor) {
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        savePhotoToDevice(activity, photo);
    }


    private void onContextMenuAddToAlbum(Activity activity, Cursor cursor) {
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        // Builds a one-element id array from the row's mPhotoId for the album picker.
        int[] photoIds = {photo.mPhotoId};
        showAlbumPickerForAddPhotos(activity, photoIds);
    }

    private QueryConfig getQueryConfigFromProvider() {
        // Returns null when there is no provider, or whatever the provider returns, which callers
        // also null-check.
        QueryConfig retVal = null;
        if (mQueryConfigProvider != null) {
            retVal = mQueryConfigProvider.getQueryConfig();
        }
        return retVal;
    }

    private void onContextMenuRemovePhotoFromAlbum(final Context context, Cursor cursor) {
        Album album = null;
        QueryConfig queryConfig = getQueryConfigFromProvider();
        // The album is taken from the query's parent model when that parent is an Album or a
        // subclass of it; otherwise nothing is removed.
        if ((queryConfig != null)
                && (queryConfig.mParent != null)
                && (Album.class.isAssignableFrom(queryConfig.mParent.getClass()))) {
            album = (Album)queryConfig.mParent;
        }
        if (album != null) {
            Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
            if (photo != null) {
                PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
                try {
                    photoLibrary.removePhotoFromAlbum(
                            context,
                            photo,
                            album,
                            // Listener
                            new Response.Listener<EmptyResponse>() {
                                @Override
                                public void onResponse(EmptyResponse response) {
                                    return;
                                }
                            },
                            // Error listener
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    return;
                                }
                            }
                    );
                } catch (UserNotAuthenticatedException e) {
                    BaseActivity baseActivity = BaseActivity.from(context);
                    baseActivity.showException(e);
                }
            }
        }
    }

    private void onContextMenuAddPhotoToLibrary(Context context, Cursor cursor) {
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        addPhotoToLibrary(context, photo);
    }

    private void onContextMenuEditPhoto(Activity activity, Cursor cursor) {

    }



    private void onAlbumPicked(final Context context, int albumId, final int[] photoIds) {
        // The album-picker receiver is unregistered before the request is sent, since its one
        // result has arrived.
        if (mAlbumPickerBroadcastReceiver != null) {
            context.unregisterReceiver(mAlbumPickerBroadcastReceiver);
            mAlbumPickerBroadcastReceiver = null;
        }
        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        library.addAlbumPhotos(
                context,
                albumId,
                photoIds,
                // Listener
                new Response.Listener<EmptyResponse>() {
                    @Override
                    public void onResponse(EmptyResponse emptyResponse) {
                        int messageResId = R.string.added_photos_to_albums;
                        // Singular text for exactly one photo, plural otherwise: three ids give
                        // added_photos_to_albums, one id gives added_photos_to_album.
                        if (photoIds.length == 1) {
                            messageResId = R.string.added_photos_to_album;
                        }
                        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(context, "Could not add photos to the album", Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    //----------------------------------------------------------------------
    // IMenuAdaptable utils
    //----------------------------------------------------------------------
    public static boolean canAddPhotoToConversation(Photo photo) {
        // Each of these checks returns false for a null photo and otherwise asks the photo's own
        // permission flag.
        return ((photo != null) && (photo.canShareToAGroup()));
    }

    public static boolean canAddPhotoToAlbum(Photo photo) {
        return ((photo != null) && (photo.canAddToAlbum()));
    }

    public static boolean canSharePhoto(Photo photo) {
        return ((photo != null) && (photo.canShareExternal()));
    }

    public static boolean canDeletePhoto(Photo photo) {
        return ((photo != null) && (photo.canDelete()));
    }

    public static boolean canEditPhoto(Photo photo) {
        return ((photo!=null) && (photo.canEditPhoto()));
    }

    public static boolean canSavePhotoToDevice(Photo photo) {
        return ((photo != null) && (photo.canSaveToDevice()));
    }

    public static boolean canAddPhotoToGallery(Photo photo) {
        return ((photo != null) && (photo.canAddToLibrary()));
    }

    public static boolean canRemovePhotoFromAlbum(Album album, Photo photo) {
        // Decides from the photo's canAddToAlbum flag alone; the album argument does not affect
        // the result.
        return ((photo != null) && (photo.canAddToAlbum()));
    }

    private boolean isMenuItemVisibleRemoveFromAlbum(Photo photo) {
        boolean retVal = false;
        // The entry shows only while the list is the contents of an Album; for any other parent,
        // or none, it stays hidden.
        Album album = (Album)getParentAsModel(Album.class);
        if (album != null) {
            retVal = canRemovePhotoFromAlbum(album, photo);
        }
        return retVal;
    }

    private IContentProviderModel getParentAsModel(Class<? extends IContentProviderModel> modelClass) {
        IContentProviderModel retVal = null;
        QueryConfig queryConfig = getQueryConfigFromProvider();
        if ((queryConfig != null)
        && (queryConfig.mParent != null)
        && (queryConfig.mParent.getClass() == modelClass)) {
            retVal = queryConfig.mParent;
        }
        return retVal;
    }


    //----------------------------------------------------------------------
    // IMenuAdaptable implementation
    //----------------------------------------------------------------------
    @Override
    public boolean isMenuItemEnabled(Context context,
                                     int menuItemResId,
                                     IContentProviderModel model,
                                     boolean multiClickEnabled,
                                     Collection<Long> multiClickIds) {
        // Every item is enabled; visibility alone decides what the user can choose.
        return true;
    }


    private boolean isMenuItemVisibleDelete(Context context, Photo photo) {
        boolean retVal = false;
        QueryConfig queryConfig = getQueryConfigFromProvider();
        // Delete is offered only when a query config exists and has no parent model, so never
        // while browsing inside an album or other parent.
        if ((queryConfig != null) && (queryConfig.mParent == null)) {
            retVal = canDeletePhoto(photo);
        }
        return retVal;
    }


    @Override
    public boolean isMenuItemVisible(Context context,
                                     int menuItemResId,
                                     IContentProviderModel model,
                                     boolean multiClickEnabled,
                                     Collection<Long> multiClickIds) {
        boolean retVal = false;
        // The model is cast to Photo without a check, so callers pass photo models only.
        Photo photo = (Photo)model;
        switch (menuItemResId) {
            case R.id.action_photo_edit:
                retVal = canEditPhoto(photo);
                break;
            case R.id.action_photo_share:
                retVal = canSharePhoto(photo);
                break;
            case R.id.action_photo_delete:
                retVal = isMenuItemVisibleDelete(context, photo);
                break;
            case R.id.action_photo_add_to_conversation:
                retVal = canAddPhotoToConversation(photo);
                break;
            case R.id.action_photo_add_to_album:
                retVal = canAddPhotoToAlbum(photo);
                break;
            case R.id.action_photo_remove_from_album:
                retVal = isMenuItemVisibleRemoveFromAlbum(photo);
                break;
            case R.id.action_photo_add_to_gallery:
                retVal = canAddPhotoToGallery(photo);
                break;
            // Ids not listed here are hidden.
            default:
                break;
        }
        return retVal;
    }
}
