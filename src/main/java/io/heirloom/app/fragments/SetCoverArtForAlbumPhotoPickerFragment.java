/*
 * Lets the user pick a photo from one album, identified by an integer id. The id comes from
 * setAlbumId before creation or from the saved bundle. getQueryConfig and buildFetchRequestForPage
 * both lazily load the Album from PhotoLibrary and cache it in mAlbum, so whichever runs first
 * does the lookup. The query config points the loader at the album's photo URI, ordered by
 * order_index. Fetched pages go through a ContentProviderOperationsListener, and the success
 * callback only reports the page, discarding the returned array.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;

public class SetCoverArtForAlbumPhotoPickerFragment extends PhotoPickerFragment {

    private Album mAlbum = null;
    /**
     * Stays 0 unless setAlbumId or a saved bundle supplies an id.
     */
    private int mAlbumId = 0;

    public void setAlbumId(int albumId) {

        mAlbumId = albumId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stores the id from the loaded Album rather than mAlbumId, so this requires mAlbum to be
        // set already, as getQueryConfig or a fetch does.
        outState.putInt(IBundleColumns.ALBUM_ID, mAlbum.mAlbumId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The id is restored before super.onCreate runs, so anything using mAlbumId during the
        // base class's onCreate sees the saved value. Without saved state, the value from
        // setAlbumId is kept.
        if(savedInstanceState != null) {
            mAlbumId = savedInstanceState.getInt(IBundleColumns.ALBUM_ID);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    public QueryConfig getQueryConfig() {

        Context context = getActivity();
        // Fails fast when detached or when no album matches the id, instead of returning a config
        // with no parent.
        if(context == null)
        {
            throw new IllegalStateException("invalid context");
        }

        if(mAlbum == null)
        {
            mAlbum = queryAlbumForAlbumId(context, mAlbumId);
        }

        if(mAlbum == null) {
            throw new IllegalStateException("invalid album");
        }

        QueryConfig retVal = new QueryConfig();
        retVal.mLoaderId = ILoaderIds.PHOTOS_FOR_ALBUM;
        // The URI is built from mAlbumId rather than from the loaded Album's own id field.
        retVal.mUri = PhotosContentProvider.buildContentUriAlbumPhotos(mAlbumId);
        retVal.mSortOrder = "order_index";
        retVal.mParent = mAlbum;
        retVal.mTitle = mAlbum.mName;
        return retVal;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final HeterogeneousListFragment.ContentFetchedListener listener) {

        GsonRequest retVal = null;
        Context context = getActivity();
        // Returns null when detached, when the album cannot be loaded, or when the user is not
        // authenticated.
        if(context != null) {

            RequestBuilder builder = AppHandles.getRequestBuilder(context);
            if(mAlbum == null)
            {
                mAlbum = queryAlbumForAlbumId(context, mAlbumId);
            }

            if(mAlbum != null) {
                try {
                    retVal = builder.buildRequestQueryAlbumPhotos(
                            context,
                            mAlbum,
                            page,
                            new Response.Listener<Photo[]>() {
                                @Override
                                public void onResponse(Photo[] response) {
                                    // A null error marks the page as fetched successfully. The
                                    // photos themselves are not passed on, so the list relies on
                                    // the loader query from getQueryConfig.
                                    listener.onContentFetchedForPage(page, null);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    listener.onContentFetchedForPage(page,new HeirloomError.Builder().withVolleyError(error).build());
                                }
                            },
                            new ContentProviderOperationsListener(context)
                    );
                }
                catch(UserNotAuthenticatedException unauthorized) {
                    // The failure is surfaced through the inherited showException instead of
                    // propagating, and no request is returned.
                    showException(unauthorized);
                    retVal = null;
                }
            }
        }

        return retVal;
    }

    private Album queryAlbumForAlbumId(Context context, int albumId) {

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        return photoLibrary.queryAlbumForId(context, albumId);

    }

    public interface IBundleColumns {
        /**
         * Prefixing the key with the class name keeps it distinct from other fragments' keys in
         * the same bundle.
         */
        public static final String ALBUM_ID = SetCoverArtForAlbumPhotoPickerFragment.class.getSimpleName() + "ALBUM_ID";
    }
}
