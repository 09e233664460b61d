/*
 * Collects photos and a message into a create-post session held in the photos content provider,
 * then broadcasts a create-post intent for the conversation. Photos enter the session from
 * starting ids applied in onStart, from a picked album, or from photos picked in
 * PhotosPickerActivity. Picker results come back as broadcasts to receivers registered in
 * onCreateView and removed in onDestroy, and onIntent dispatches them. Each route batch-inserts
 * session rows and forces the list loader, which shows the session photos; tapping a row deletes
 * it. Submitting, or saving state, reads the photo ids back from the session.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.AlbumPickerActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.activities.PhotosPickerActivity;
import io.heirloom.app.adapters.PhotoRowAdapter;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.SQLSelectionBuilder;
import io.heirloom.app.conversations.ConversationPostSessionPhoto;
import io.heirloom.app.forms.FormValidator;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

import java.util.ArrayList;

/**
 * Fragment used to create a new post inside a message board.
 *
 * The photos in this post are queried using a content provider.
 * They are inserted in the content provider when picked, or when set with setPhotoIds().
 */
public class CreatePostFragment extends HeterogeneousListFragment
        implements GenericBroadcastReceiver.IListener {

    private static final String LOG_TAG = CreatePostFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Must be non-null when onSaveInstanceState runs, because it is written into the bundle there.
     */
    private Conversation mConversation = null;
    /**
     * Non-null only between onStart and onStop.
     */
    private FormValidator mFormValidator = null;
    /**
     * Photo ids waiting to be inserted into the session, set by setPhotoIds or restored from the
     * bundle, and consumed and cleared by the next onStart.
     */
    private int[] mStartPhotoIds = null;

    // Set to true when the user clicks the post message, so that a picked album name does not overwrite it.
    private boolean mUserModifiedPostMessage = false;
    /**
     * The same builder instance registers the receiver, recognises picked intents in onIntent, and
     * decodes the photo ids from them.
     */
    private PhotosPickerActivity.PhotosPickerIntentBuilder mPhotosPickerIntentBuilder =
            new PhotosPickerActivity.PhotosPickerIntentBuilder();
    /**
     * Non-null from registerReceivers in onCreateView until unregisterReceivers in onDestroy.
     */
    private BroadcastReceiver mPhotosPickerReceiver = null;

    /**
     * Used to launch the album picker, register its receiver, and read the album id from the
     * returned intent.
     */
    private AlbumPickerActivity.AlbumPickerIntentBuilder mAlbumPickerIntentBuilder =
            new AlbumPickerActivity.AlbumPickerIntentBuilder();
    private BroadcastReceiver mAlbumPickerReceiver = null;

    /**
     * Built on the first getQueryConfig call and reused afterwards.
     */
    private QueryConfig mQueryConfig = null;

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public void setPhotoIds(int[] photoIds) {
        mStartPhotoIds = photoIds;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mConversation.toBundle(outState);
        // The ids are read back from the provider, so the bundle captures photos added by every
        // route. onCreateView restores them into mStartPhotoIds and onStart inserts them again.
        int[] photoIds = queryForSelectedPhotos();
        outState.putIntArray(IBundleColumns.PHOTO_IDS, photoIds);
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // This is the uri the batch inserts and the row-tap deletes write to.
        return new Uri[] {
                PhotosContentProvider.buildContentUriSessionsCreatePosts()
        };
    }

    @Override
    public QueryConfig getQueryConfig() {
        if (mQueryConfig == null) {
            mQueryConfig = new QueryConfig();
            mQueryConfig.mLoaderId = ILoaderIds.PHOTOS_FOR_CREATE_POST_SESSION;
            // Session rows are listed in ascending order of their _id column.
            mQueryConfig.mSortOrder = "_id";
            // The list reads the session-photos uri, and so does queryForSelectedPhotos, so the
            // shown photos and the submitted ids come from the same rows.
            mQueryConfig.mUri = PhotosContentProvider.buildContentUriSessionsCreatePostPhotos();
        }

        return mQueryConfig;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_create_post_photos;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_create_post_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_create_post;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new CreatePostPhotosListObserver();
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return false;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_create_post_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[]{
                R.id.fragment_create_post_photos,
                R.id.fragment_create_post_empty
        };
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        return null;
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig page, ContentFetchedListener listener) {
        // No network request is built; the list content comes only from the local provider.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (mConversation == null) {
                mConversation = new Conversation();
            }
            mConversation.fromBundle(savedInstanceState);
            // The restored ids are applied by onStart in the same way as ids given through
            // setPhotoIds.
            mStartPhotoIds = savedInstanceState.getIntArray(IBundleColumns.PHOTO_IDS);
        }

        View retVal = super.onCreateView(layoutInflater, container, savedInstanceState);
        View view = null;

        EditText messageEditText = (EditText)retVal.findViewById(R.id.fragment_create_post_message);
        // A click marks the message as user-modified, which stops a later album pick from
        // replacing the text with the album name.
        messageEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMessageEditTextClicked();
            }
        });

        view = retVal.findViewById(R.id.fragment_create_post_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCreateButtonClicked();
                }
            });
        }

        view = retVal.findViewById(R.id.fragment_create_post_album_picker);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAlbumPickerButtonClicked();
                }
            });
        }

        view = retVal.findViewById(R.id.fragment_create_post_photo_picker);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPhotoPickerButtonClicked();
                }
            });
        }

        // The receivers are kept from view creation until onDestroy, so a result broadcast while a
        // picker activity covers this fragment, and it is stopped, still arrives.
        registerReceivers();

        return retVal;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();

        registerFormValidator();

        // Clearing the ids after inserting them stops later onStart calls from adding the same
        // photos to the session again.
        if (mStartPhotoIds != null) {
            insertPhotoIds(mStartPhotoIds);
            mStartPhotoIds = null;
        }
    }

    @Override
    public void onStop() {
        unregisterForValidator();

        super.onStop();
    }

    @Override
    public void onIntent(Context context, Intent intent) {
        // The album check runs first, and an intent that neither builder recognises is ignored.
        if (mAlbumPickerIntentBuilder.isIntentPicked(intent)) {
            onIntentAlbumPicked(context, intent);
        }
        else if (mPhotosPickerIntentBuilder.isIntentPicked(intent)) {
            onIntentPhotosPicked(context, intent);
        }
    }

    private void registerReceivers() {
        // If both receivers already exist, the check skips registration, so a repeated
        // onCreateView does not register a second pair.
        if (mAlbumPickerReceiver == null ||
                mPhotosPickerReceiver == null) {
            Context context = getActivity();

            mAlbumPickerReceiver = mAlbumPickerIntentBuilder.registerBroadcastReceiver(context, this);
            mPhotosPickerReceiver = mPhotosPickerIntentBuilder.registerBroadcastReceiver(context, this);
        }
    }

    private void unregisterReceivers() {
        if (mAlbumPickerReceiver != null ||
                mPhotosPickerReceiver != null) {
            Context context = getActivity();

            // Both receivers are unregistered against the activity context they were registered
            // with, and each is cleared afterwards.
            context.unregisterReceiver(mAlbumPickerReceiver);
            mAlbumPickerReceiver = null;

            context.unregisterReceiver(mPhotosPickerReceiver);
            mPhotosPickerReceiver = null;
        }
    }

    private void onMessageEditTextClicked() {
        mUserModifiedPostMessage = true;
    }

    private void setPostMessage(String message) {
        EditText messageEditText = (EditText)getView().findViewById(R.id.fragment_create_post_message);
        messageEditText.setText(message);
    }

    private void adaptPostMessageFromAlbum(Context context, int albumId) {
        // The album name is used only if the field was never clicked and is still empty. For
        // example, after a first album fills in its name, a second album pick leaves that name in
        // place because the field is no longer empty.
        if (!mUserModifiedPostMessage &&
                TextUtils.isEmpty(getMessage())) {
            final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            Album album = photoLibrary.queryAlbumForId(context, albumId);

            setPostMessage(album.mName);
        }
    }

    private void onIntentAlbumPicked(Context context, Intent intent) {
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        int albumId = mAlbumPickerIntentBuilder.getAlbumId(intent);
        // Every photo of the picked album is added to the session, not only one.
        int[] photosInAlbum = photoLibrary.getPhotoIdsForAlbum(context, albumId);
        insertPhotoIds(photosInAlbum);

        adaptPostMessageFromAlbum(context, albumId);
    }

    private void onIntentPhotosPicked(Context context, Intent intent) {
        int[] pickedPhotoIds = mPhotosPickerIntentBuilder.getPhotoIds(intent);
        insertPhotoIds(pickedPhotoIds);
    }

    private void insertPhotoIds(int[] photoIds) {
        try {
            // persistPhotoIds can throw either checked exception, and nothing is done with it.
            persistPhotoIds(photoIds);
        } catch (RemoteException | OperationApplicationException e) {
        }

        // The loader is forced whether or not the batch succeeded, so the list is reloaded from
        // what the provider holds.
        forceLoader();
    }

    private void persistPhotoIds(int[] photoIds) throws RemoteException, OperationApplicationException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        addOperationsForPhotoIds(operations, photoIds);
        // All insert operations go to the provider under the io.heirloom.photos authority in a
        // single applyBatch call.
        getActivity().getContentResolver().applyBatch("io.heirloom.photos", operations);
    }

    private void addOperationsForPhotoIds(ArrayList<ContentProviderOperation> operations, int[] photoIds) {
        final Uri contentUri = PhotosContentProvider.buildContentUriSessionsCreatePosts();

        // Each id produces one insert operation, so an id listed twice is inserted twice. An empty
        // array yields an empty batch.
        for (int photoId : photoIds) {
            ConversationPostSessionPhoto photo = new ConversationPostSessionPhoto.Builder()
                    .withPhotoId(photoId)
                    .build();
            ContentProviderOperation op = ContentProviderOperation.newInsert(contentUri)
                    .withYieldAllowed(false)
                    .withValues(photo.toContentValues())
                    .build();

            operations.add(op);
        }
    }

    private void onAlbumPickerButtonClicked() {
        Context context = getActivity();
        final AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withMultiClick(false);
        final Intent intent = mAlbumPickerIntentBuilder.buildIntent(context, config);

        context.startActivity(intent);
    }

    private void onPhotoPickerButtonClicked() {
        Context context = getActivity();
        // The photo picker opens with multi-select active, so several photos can come back in one
        // result.
        final AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withMultiClickEnabledByDefault(true)
                .withMultiClick(true);
        final Intent intent = mPhotosPickerIntentBuilder.buildIntent(context, config);

        context.startActivity(intent);
    }

    private void registerFormValidator() {
        if (mFormValidator == null) {
            // The submit button is tied to a non-empty message field, unlike the photos-only
            // fragment.
            mFormValidator = new FormValidator()
                    .addNonEmptyTextField(R.id.fragment_create_post_message)
                    .addSubmitView(R.id.fragment_create_post_button)
                    .register(getView());
        }
    }

    private void unregisterForValidator() {
        if (mFormValidator != null) {
            mFormValidator.unregister();
            mFormValidator = null;
        }
    }

    private void onCreateButtonClicked() {
        final Context context = getActivity();
        final ConversationPost conversationPost = buildConversationPost();
        final CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
        // The ids come from the current session rows, so photos removed by a tap are not sent. The
        // array is null when the session is empty.
        final int[] photoIds = queryForSelectedPhotos();
        final Intent intent = intentBuilder.buildIntentCreatePost(mConversation, conversationPost, photoIds, 0);

        context.sendBroadcast(intent);
    }

    /**
     * Maps each session-photo row to its photo id. The array is sized to the cursor count and
     * filled by cursor position, so three rows fill indexes 0, 1 and 2. Null is returned instead
     * of an empty array when the query gives no cursor or no rows, and the cursor is closed in
     * finally even if mapping a row throws.
     */
    private int[] queryForSelectedPhotos() {
        int[] retVal = null;
        Cursor cursor = null;
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = PhotosContentProvider.buildContentUriSessionsCreatePostPhotos();

        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null &&
                    cursor.moveToFirst()) {
                retVal = new int[cursor.getCount()];
                do {
                    Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
                    retVal[cursor.getPosition()] = photo.mPhotoId;
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    private ConversationPost buildConversationPost() {
        String message = getMessage();
        ConversationPost conversationPost = new ConversationPost.Builder()
                .withMessage(message)
                .build();

        return conversationPost;
    }

    private String getMessage() {
        EditText messageEditText = (EditText)getView().findViewById(R.id.fragment_create_post_message);
        return messageEditText.getText().toString();
    }

    /**
     * Every row has view type 0, so each one uses the landscape PhotoRowAdapter and the tap
     * handler below. Context menu and multi-click are both off, so a tap goes to onItemClick.
     */
    private static class CreatePostPhotosListObserver extends AbstractHeterogeneousListObserver {

        public CreatePostPhotosListObserver() {
            addRowAdapter(0, new PhotoRowAdapter(R.layout.row_photo_landscape));
            addUserInput(0, new CreatePostPhotoUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }

    /**
     * Row input for the session list, where a tap removes that photo from the post session.
     */
    private static class CreatePostPhotoUserInput implements IHeterogeneousRowUserInput {


        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            Context context = view.getContext();
            ContentResolver cr = context.getContentResolver();
            // This empty instance is used only to get the session table name for the selection.
            ConversationPostSessionPhoto sessionPhoto = new ConversationPostSessionPhoto();
            Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
            Uri uri = PhotosContentProvider.buildContentUriSessionsCreatePosts();
            // The selection matches every session row whose PHOTO_PRIMARY_KEY_ID equals the tapped
            // photo's id, so all duplicates of that photo are deleted together.
            String selection = new SQLSelectionBuilder()
                    .appendTableColumnValue(sessionPhoto.getTableName(), "PHOTO_PRIMARY_KEY_ID", photo.mPhotoId)
                    .build();

            cr.delete(uri, selection, null);
        }

        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
            // The observer reports supportsContextMenu as false.
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
            return false;
        }
    }

    /**
     * Bundle key under which onSaveInstanceState stores the session photo ids and onCreateView
     * reads them back.
     */
    private interface IBundleColumns {
        public final static String PHOTO_IDS = "PHOTO_IDS";
    }

}
