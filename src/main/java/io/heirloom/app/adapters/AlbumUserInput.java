/*
 * Handles taps and context-menu actions on album rows: a plain tap opens the album's photos, and
 * the menu offers share to group, add photos, edit, set cover art and delete. Each menu action
 * moves the cursor to the long-pressed row, rebuilds an Album from it and starts the matching
 * screen. Deletion goes through a confirmation dialog that this object observes, and
 * mConfirmDeleteDialog tracks the one currently showing. Sharing takes two steps: a broadcast
 * receiver is registered before the conversation picker starts, and when the picked result arrives
 * the receiver is removed and a post for the album is started in the chosen conversation.
 */
package io.heirloom.app.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.AddPhotosForAlbumPhotoPickerActivity;
import io.heirloom.app.activities.ConversationPickerActivity;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.activities.EditAlbumActivity;
import io.heirloom.app.activities.PhotosForAlbumActivity;
import io.heirloom.app.activities.SetCoverArtForAlbumPhotoPickerActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.dialogs.ConfirmActionDialog;
import io.heirloom.app.dialogs.ConfirmDeleteAlbumDialog;
import io.heirloom.app.net.response.AlbumsListResponse;

import java.util.ArrayList;
import java.util.Collection;

public class AlbumUserInput implements IHeterogeneousRowUserInput, ConfirmActionDialog.IObserver<Album>, GenericBroadcastReceiver.IListener {

    ////
    /// Constants
    //

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = AlbumUserInput.class.getSimpleName();


    ////
    /// State
    //

    private ConfirmDeleteAlbumDialog mConfirmDeleteDialog = null;
    /* Broadcast Picker Objects */
    private BroadcastReceiver mConversationPickerReceiver = null;
    /**
     * The same builder registers the receiver, builds the picker intent and later decodes the
     * conversation id and config from the result intent, so one instance serves both ends of the
     * share flow; mConversationPickerReceiver holds the registration until a result arrives or a
     * new pick starts.
     */
    private ConversationPickerActivity.ConversationPickerIntentBuilder mConversationPickerIntentBuilder = new ConversationPickerActivity.ConversationPickerIntentBuilder();
    private CreateAlbumPostActivity.CreateAlbumPostIntentBuilder mCreateAlbumPostIntentBuilder = new CreateAlbumPostActivity.CreateAlbumPostIntentBuilder();

    ////
    /// Implements IHeterogeneousRowUserInput
    //

    @Override
    public boolean supportsClick() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
        Context context = view.getContext();
        // The album read from the cursor's current row is given to the intent builder, which
        // targets the album's photos screen.
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        PhotosForAlbumActivity.IntentBuilder intentBuilder = new PhotosForAlbumActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(view.getContext(), album);
        context.startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        activity.getMenuInflater().inflate(R.menu.album_context, menu);
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        boolean retVal = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The cursor handed in may sit on any row, so it is moved to the long-pressed position
        // before any handler reads an Album from it.
        cursor.moveToPosition(info.position);

        switch (item.getItemId()) {
            case R.id.action_share_to_group:
                onContextMenuShareToGroup(activity, cursor);
                break;
            case R.id.action_add_photos:
                onContextMenuAddPhotos(activity, cursor);
                break;
            case R.id.action_edit:
                onContextMenuEdit(activity, cursor);
                break;
            case R.id.action_set_cover_art:
                onContextMenuSetCoverArt(activity, cursor);
                break;
            case R.id.action_delete:
                onContextMenuDelete(activity, cursor);
                break;
            default:
                // Unknown item ids return false, so the activity or other handlers can still
                // process the item.
                retVal = false;
                break;
        }

        return retVal;
    }


    ////
    /// Methods
    //

    public void showEditAlbum(Activity activity, Album album) {
        // Both arguments are required; a null fails at once with an IllegalArgumentException
        // naming that argument.
        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }
        if (album == null) {
            throw new IllegalArgumentException("album");
        }

        EditAlbumActivity.IntentBuilder intentBuilder = new EditAlbumActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity, album);
        activity.startActivity(intent);
    }

    public void showAddPhotos(Activity activity, Album album) {
        // The album id is passed through to the photo picker, and multi-select is both allowed and
        // on from the start.
        AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withPassThroughIds(new int[]{album.mAlbumId})
                .withMultiClick(true)
                .withMultiClickEnabledByDefault(true);

        AddPhotosForAlbumPhotoPickerActivity.AddPhotosForAlbumPhotoPickerIntentBuilder intentBuilder = new AddPhotosForAlbumPhotoPickerActivity.AddPhotosForAlbumPhotoPickerIntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity, config);
        activity.startActivity(intent);
    }

    public void showConfirmationAndDeleteAlbums(Activity activity, Collection<Album> albumsToDelete, Response.Listener<AlbumsListResponse> listener, Response.ErrorListener errorListener) {
        ConfirmDeleteAlbumDialog dialog = new ConfirmDeleteAlbumDialog(activity, albumsToDelete, listener, errorListener, this);
        // The dialog decides whether confirmation is needed; when it is not, the albums are
        // deleted at once with the caller's listeners and no dialog is tracked.
        if (dialog.shouldShow()) {
            mConfirmDeleteDialog = dialog;
            mConfirmDeleteDialog.show();
        } else {
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(activity);
            photoLibrary.deleteAlbums(activity, albumsToDelete, listener, errorListener);
        }
    }


    ////
    /// Implements GenericBroadcastReceiver.IListener
    //

    @Override
    public void onIntent(Context context, Intent intent) {
        // Only picked-conversation broadcasts are acted on; any other intent reaching this
        // listener is ignored.
        if (mConversationPickerIntentBuilder.isIntentPicked(intent)) {
            onIntentConversationPicked(context, intent);
        }
    }


    ////
    /// Internal Helpers
    //

    private void onContextMenuSetCoverArt(Activity activity, Cursor cursor) {
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        showCoverArtPickerForAlbum(activity, album);
    }

    private void onContextMenuEdit(Activity activity, Cursor cursor) {
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        showEditAlbum(activity, album);
    }

    private void onContextMenuAddPhotos(Activity activity, Cursor cursor) {
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        showAddPhotos(activity, album);
    }

    private void onContextMenuShareToGroup(Activity activity, Cursor cursor) {
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        showConversationPickerForAddAlbum(activity, album);
    }

    private void unregisterConversationPickerReceiver(Context context) {
        // Doing nothing when no receiver is registered lets this run before every new pick and on
        // every result.
        if (mConversationPickerReceiver != null) {
            context.unregisterReceiver(mConversationPickerReceiver);
            mConversationPickerReceiver = null;
        }
    }

    public void showConversationPickerForAddAlbum(Context context, Album album) {
        if (album == null) {
            throw new IllegalArgumentException("album");
        }
        // Removing any receiver left from an earlier pick keeps just one registered, so one result
        // starts one post.
        unregisterConversationPickerReceiver(context);
        // track
        trackEventShareAlbumToGroup(context);
        // start activity
        int[] albumIds = {album.mAlbumId};
        // The receiver is registered before the picker starts, so it is already listening by the
        // time a result can be sent.
        mConversationPickerReceiver = mConversationPickerIntentBuilder.registerBroadcastReceiver(context, this);
        // Exactly one album id is passed through and single choice is set, so
        // onIntentConversationPicked can read the album back from index 0.
        AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withPassThroughIds(albumIds)
                .withMultiClick(false);
        Intent intent = mConversationPickerIntentBuilder.buildIntent(context, config);
        context.startActivity(intent);
    }

    private void trackEventShareAlbumToGroup(Context context) {
        AnalyticsEvent event = new AnalyticsEvent.Builder().withName("Albums.Select.share").withParamValue("share", "internal").build();
        MixPanelManager manager = AppHandles.getMixPanelManager(context);
        manager.track(event);
    }

    private void onIntentConversationPicked(Context context, Intent intent) {
        // The receiver is one-shot: it is removed on the first result, so a later broadcast does
        // nothing until the next share starts.
        unregisterConversationPickerReceiver(context);

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        int conversationId = mConversationPickerIntentBuilder.getConversationId(intent);

        {
            AbstractPickerActivity.Config config = mConversationPickerIntentBuilder.getConfig(intent);
            int[] passThroughIds = config.getPassThroughIds();
            // Index 0 holds the single album id set in showConversationPickerForAddAlbum; for
            // example, sharing album 42 gives pass-through ids {42} and albumId 42.
            int albumId = passThroughIds[0];
            Conversation conversation = photoLibrary.queryConversationForConversationId(context, conversationId);
            Intent createPostIntent = mCreateAlbumPostIntentBuilder.buildIntent(context, conversation, null, albumId);
            context.startActivity(createPostIntent);
        }
    }

    public void showCoverArtPickerForAlbum(Activity activity, Album album) {
        // The cover-art picker is set to single choice with multi-select off and gets its own
        // title.
        AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withPassThroughIds(new int[]{album.mAlbumId})
                .withMultiClick(false)
                .withMultiClickEnabledByDefault(false)
                .withTitle(R.string.set_cover_art_picker_title);
        SetCoverArtForAlbumPhotoPickerActivity.SetCoverArtForAlbumPhotoPickerIntentBuilder intentBuilder = new SetCoverArtForAlbumPhotoPickerActivity.SetCoverArtForAlbumPhotoPickerIntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity, config);
        activity.startActivity(intent);
    }

    public void showConfirmationAndDeleteAlbum(Activity activity, Album albumToDelete, Response.Listener<AlbumsListResponse> listener, Response.ErrorListener errorListener) {
        // While a confirmation is open, another single-album delete request is dropped instead of
        // stacking a second dialog.
        if (mConfirmDeleteDialog == null) {
            ArrayList<Album> albumsToDelete = new ArrayList<Album>();
            albumsToDelete.add(albumToDelete);
            showConfirmationAndDeleteAlbums(activity, albumsToDelete, listener, errorListener);
        }
    }

    private void onContextMenuDelete(Activity activity, Cursor cursor) {
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        showConfirmationAndDeleteAlbum(activity, album, new Response.Listener<AlbumsListResponse>() {
            @Override
            public void onResponse(AlbumsListResponse response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onConfirmActionDialogDismiss(Context context, ConfirmActionDialog dialog) {
        // Clearing the field on dismiss lets the next delete request show a new dialog.
        mConfirmDeleteDialog = null;
    }

    @Override
    public void onConfirmActionDialogAccept(Context context, ConfirmActionDialog dialog, Collection<Album> albumsToDelete) {
        // Only a ConfirmDeleteAlbumDialog triggers deletion; the listeners stored when it was
        // built in showConfirmationAndDeleteAlbums are handed on to PhotoLibrary.deleteAlbums.
        if (ConfirmDeleteAlbumDialog.class.isAssignableFrom(dialog.getClass())) {
            ConfirmDeleteAlbumDialog albumDialog = (ConfirmDeleteAlbumDialog) dialog;

            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            photoLibrary.deleteAlbums(context, albumsToDelete, albumDialog.getListener(), albumDialog.getErrorListener());
        }
    }
}
