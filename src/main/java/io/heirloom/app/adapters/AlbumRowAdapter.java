/*
 * Builds and fills list rows for albums inside a heterogeneous list. newView inflates the row
 * layout and stores a ViewHolder for the listed view ids as the view's tag. bindView then reads an
 * Album from the cursor's current row and, through that holder, fills in the name, cover art,
 * photo count and multi-select checkbox. The checkbox gets a listener that holds the list adapter
 * only weakly and reports clicks back to it by album id.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Album;
import io.heirloom.app.images.NetworkOrLocalImageView;

import java.lang.ref.WeakReference;

public class AlbumRowAdapter implements IHeterogeneousRowAdapter {

    ////
    /// Constants
    //

    private int[] ALBUM_ROW_VIEW_IDS = {
            R.id.row_album_name,
            R.id.row_album_photo_count,
            R.id.row_album_cover_art,
            R.id.row_album_selected,
            R.id.row_album_selected_icon
    };


    ////
    /// Implements IHeterogeneousRowAdapter
    //

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
        // The parent is passed so the layout's params can be resolved against it, while
        // attachToRoot is false because the list adds the row itself.
        View retVal = LayoutInflater.from(context).inflate(R.layout.row_album, parent, false);
        retVal.setTag(new ViewHolder(retVal, ALBUM_ROW_VIEW_IDS));
        return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
        // Called for fresh and recycled rows alike, so each bind step sets its view's state fully
        // and leaves nothing over from the album the row showed before.
        Album album = ContentProviderModelUtils.fromCursor(cursor, Album.class);
        ViewHolder viewHolder = ViewHolder.from(view);
        bindViewName(adapter, viewHolder, context, album);
        bindViewCoverArt(adapter, viewHolder, context, album);
        bindViewPhotoCount(adapter, viewHolder, context, album);
        bindViewSelection(adapter, viewHolder, album);
    }


    ////
    /// Methods
    //

    protected View.OnClickListener createSelectedViewOnClickListener(HeterogeneousListAdapter adapter, Album album) {
        // Protected so a subclass can change what tapping the checkbox does; creating a new
        // listener on every bind keeps the captured album matching the row after recycling.
        return new OnMultiSelectViewClickListener(adapter, album);
    }

    protected boolean isAlbumMultiSelected(HeterogeneousListAdapter adapter, Album album) {
        // Selection state lives in the list adapter and is keyed by album id, not kept in the row
        // or the Album.
        return adapter.isIdMultiSelected(album.mAlbumId);
    }


    ////
    /// Internal Helpers
    //

    private void bindViewSelection(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Album album) {
        View selectedView = viewHolder.findViewById(R.id.row_album_selected);
        ImageView selectedIconView = (ImageView)viewHolder.findViewById(R.id.row_album_selected_icon);
        // The checkbox area is shown only when the adapter supports multi-click and multi-select
        // is currently on; otherwise GONE removes it from the layout entirely.
        if (adapter.supportsMultiClick() && adapter.isMultiSelectEnabled()) {
            boolean idMultiSelected = isAlbumMultiSelected(adapter, album);
            // check_active marks a selected album and check_disabled an unselected one.
            selectedIconView.setImageResource(idMultiSelected ? R.drawable.check_active : R.drawable.check_disabled);
            selectedView.setOnClickListener(createSelectedViewOnClickListener(adapter, album));
            selectedView.setVisibility(View.VISIBLE);
        } else {
            selectedView.setVisibility(View.GONE);
        }
    }

    private void bindViewName(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Context context, Album album) {
        TextView nameView = (TextView)viewHolder.findViewById(R.id.row_album_name);
        nameView.setText(album.mName);
    }

    private void bindViewCoverArt(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Context context, Album album) {
        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView)viewHolder.findViewById(R.id.row_album_cover_art);
        imageView.setImageUrl(album.mUriCoverArt);
    }

    private void bindViewPhotoCount(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Context context, Album album) {
        TextView textView = (TextView)viewHolder.findViewById(R.id.row_album_photo_count);
        textView.setText(String.valueOf(album.mPhotoCount));
        // INVISIBLE rather than GONE keeps the count's space in the row; for example a count of 0
        // sets the text "0" but hides it, while 12 shows "12".
        textView.setVisibility(album.mPhotoCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }


    ////
    /// Helper Classes
    //

    private static class OnMultiSelectViewClickListener implements View.OnClickListener {

        ////
        /// State
        //

        private WeakReference<HeterogeneousListAdapter> mAdapterRef = null;
        private Album mAlbum = null;


        ////
        /// Lifecycle
        //

        public OnMultiSelectViewClickListener(HeterogeneousListAdapter adapter, Album album) {
            // A weak reference lets the adapter be collected even while row views still hold this
            // listener.
            mAdapterRef = new WeakReference<HeterogeneousListAdapter>(adapter);
            mAlbum = album;
        }


        ////
        /// Implements View.OnClickListener
        //

        @Override
        public void onClick(View v) {
            HeterogeneousListAdapter adapter = mAdapterRef.get();
            // If the adapter has already been collected, the click is ignored.
            if (adapter != null) {
                adapter.onItemClickMultiSelect(mAlbum.mAlbumId);
            }
        }
    }
}
