/*
 * Reuses the album list of AlbumsFragment as a picker. A tap on a row looks up that album and
 * broadcasts an album-picked intent instead of opening it. The picker activity supplies its Config
 * through setPickerConfig. createHeterogeneousListObserver copies that reference into the observer
 * and its input handler, so the config must be set before the observer is created. The config also
 * decides whether multi-click is offered. The options menu and the context menu are both turned
 * off here.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.AlbumPickerActivity;
import io.heirloom.app.adapters.AlbumRowAdapter;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotosContentProvider;

public class AlbumPickerFragment
        extends AlbumsFragment
        implements AbstractPickerActivity.IPickerFragment {

    /**
     * Members
     */
    AbstractPickerActivity.Config mPickerConfig = null;

    /**
     * IPickerFragment
     */
    @Override
    public void setPickerConfig(AbstractPickerActivity.Config config) {
        mPickerConfig = config;
    }

    /**
     * HeterogeneousListFragment
     */
    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // The observer keeps the config reference it receives now. A later setPickerConfig call
        // updates only this fragment's field, not an observer that already exists.
        return new AlbumPickerListObserver(mPickerConfig);
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    private static class AlbumPickerListObserver
            extends AbstractHeterogeneousListObserver {

        /**
         * Private members
         */
        private AbstractPickerActivity.Config mPickerConfig = null;

        public AlbumPickerListObserver(AbstractPickerActivity.Config pickerConfig) {
            mPickerConfig = pickerConfig;
            // Row type 0 is tied to both the album row view and the picker click handler.
            // getItemViewType always returns 0, so every row uses this pair.
            addRowAdapter(0, new AlbumRowAdapter());
            addUserInput(0, new AlbumPickerUserInput(pickerConfig));
        }

        /**
         * IHeterogeneousListObserver
         */
        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0; // constant.
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            // With no config, multi-click is off.
            return (mPickerConfig != null ? mPickerConfig.supportsMultiClick() : false);
        }
    }

    private static class AlbumPickerUserInput
            implements IHeterogeneousRowUserInput {

        /**
         * Private Members
         */
        private AbstractPickerActivity.Config mPickerConfig = null;

        public AlbumPickerUserInput(AbstractPickerActivity.Config pickerConfig) {
            mPickerConfig = pickerConfig;
        }

        /**
         * IHeterogeneousRowUserInput
         */
        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id, Cursor cursor) {
            // Without a config there are no pass-through ids to send, so taps are ignored.
            if (mPickerConfig != null) {
                // Broadcast the album picked.
                Context context = view.getContext();

                // Query for the album.
                Uri uri = PhotosContentProvider.buildContentUriAlbum(id);
                // The adapter row id is used as the album id in the content URI, and the album is
                // read back from the provider.
                Album album = ContentProviderModelUtils.query(context, uri, Album.class);

                AlbumPickerActivity.AlbumPickerIntentBuilder ib = new AlbumPickerActivity.AlbumPickerIntentBuilder();
                // The pass-through ids from the config ride along with the picked album id, so the
                // receiver can match the result to its request.
                Intent intent = ib.buildIntentAlbumPicked(
                        context,
                        mPickerConfig.getPassThroughIds(), album.mAlbumId);
                context.sendBroadcast(intent);
            }
        }

        /**
         * Left empty because the observer reports that context menus are unsupported.
         */
        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        }

        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
            return false;
        }

    }


}
