/*
 * Builds and binds list rows that show one photo thumbnail and an optional multi-select checkbox,
 * as one row type inside a HeterogeneousListAdapter. newView inflates the configured layout and
 * stores a ViewHolder over three view ids in the row's tag. bindView reads a Photo from the
 * cursor's current row, sets the selection overlay from the adapter's multi-select state, then
 * loads the thumbnail. A click on the overlay is passed back to the adapter as the photo's id.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.images.NetworkOrLocalImageView;

import java.lang.ref.WeakReference;

public class PhotoRowAdapter implements IHeterogeneousRowAdapter {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotoRowAdapter.class.getSimpleName();
    /**
     * The three child views cached per row by ViewHolder; bindView looks each of them up again by
     * these same ids.
     */
    private static final int[] VIEW_IDS = {R.id.row_photo_image,
                                           R.id.row_photo_selected,
                                           R.id.row_photo_selected_icon};
    /**
     * Layout inflated for every row of this type, fixed by the constructor.
     */
    private int mLayoutResId = 0;


    /**
     * Holds the adapter only weakly, so a click listener left on a recycled or detached row does
     * not keep the adapter alive.
     */
    private static class OnMultiSelectViewClickListener implements View.OnClickListener {
        private WeakReference<HeterogeneousListAdapter> mAdapterRef = null;
        private Photo mPhoto = null;

        public OnMultiSelectViewClickListener(final HeterogeneousListAdapter adapter,
                                              final Photo photo) {
            super();
            mAdapterRef = new WeakReference<HeterogeneousListAdapter>(adapter);
            mPhoto = photo;
        }

        @Override
        public void onClick(View v) {
            // If the adapter has already been collected, the click is ignored.
            HeterogeneousListAdapter adapter = mAdapterRef.get();
            if (adapter != null) {
                adapter.onItemClickMultiSelect(mPhoto.mId);
            }
        }
    }


    public PhotoRowAdapter(int layoutResId) {
        super();
        mLayoutResId = layoutResId;
    }



    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false so the parent's layout params apply while the list view itself
        // attaches the row.
        View retVal = inflater.inflate(mLayoutResId, parent, false);
        ViewHolder holder = new ViewHolder(retVal, VIEW_IDS);
        // bindView depends on this tag: ViewHolder.from(view) reads the holder back from it.
        retVal.setTag(holder);
        return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
        ViewHolder holder = ViewHolder.from(view);
        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
        bindViewPhotoSelection(adapter, holder, context, photo);
        bindViewPhotoImage(holder, photo);
    }

    private void bindViewPhotoSelection(HeterogeneousListAdapter adapter,
                                        final ViewHolder holder,
                                        Context context,
                                        final Photo photo) {
        View selectedView = holder.findViewById(R.id.row_photo_selected);
        ImageView selectedIconView = (ImageView)holder.findViewById(R.id.row_photo_selected_icon);
        // The checkbox shows only when the adapter both supports multi-click and has multi-select
        // switched on; GONE also removes its space from the layout.
        if ((adapter.supportsMultiClick()) && (adapter.isMultiSelectEnabled())) {
            boolean multiSelected = adapter.isIdMultiSelected(photo.mId);
            int selectResId = multiSelected ? R.drawable.check_active : R.drawable.check_disabled;
            selectedIconView.setImageResource(selectResId);
            // A new listener is set on every bind because rows are recycled, and the old listener
            // would still carry the previous row's photo.
            selectedView.setOnClickListener(new OnMultiSelectViewClickListener(adapter, photo));
            selectedView.setVisibility(View.VISIBLE);
        } else {
            selectedView.setVisibility(View.GONE);
        }
    }


    private void bindViewPhotoImage(ViewHolder holder, Photo photo) {
        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView)holder.findViewById(R.id.row_photo_image);
        if (imageView != null) {
            String imageUri = getImageUriForPhoto(photo);
            // With no usable URI the image view is cleared.
            if (!TextUtils.isEmpty(imageUri)) {
                imageView.setImageUrl(imageUri);
            } else {
                imageView.setImageUrl(null);
            }
        }
    }

    /**
     * Remote thumbnail wins over local: with remote null and local non-empty the local URI is
     * returned, and with both empty the result is null.
     */
    private String getImageUriForPhoto(Photo photo) {
        String retVal = null;
        final String uris[] = new String[] {
                photo.mUriThumbnailRemote,
                photo.mUriThumbnailLocal
        };
        for (String uri : uris) {
            if (!TextUtils.isEmpty(uri)) {
                retVal = uri;
                break;
            }
        }
        return retVal;
    }
}
