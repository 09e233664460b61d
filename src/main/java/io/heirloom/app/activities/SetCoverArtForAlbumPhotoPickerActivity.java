/*
 * Lets the user pick a photo and sets it as the cover art of an album. The album id travels as the
 * first pass-through id in the picker intent's config. buildFragmentForIntent reads that id and
 * hands it to the picker fragment. When photos come back, onIntentPhotosPicked reads the same id
 * again, along with the first picked photo id. It looks the album up in the photo library and asks
 * the library to change its cover art. A successful response finishes the activity, while request
 * errors and missing authentication are shown through the BaseActivity resolved from the context.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.fragments.SetCoverArtForAlbumPhotoPickerFragment;
import io.heirloom.app.net.response.AlbumResponse;

public class SetCoverArtForAlbumPhotoPickerActivity extends PhotosPickerActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable home as up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_set_cover_art_for_album);
    }

    @Override
    protected void onIntentPhotosPicked(final Context context, final Intent photoIntent) {
        PhotosPickerIntentBuilder photosPickerIntentBuilder = new PhotosPickerIntentBuilder();
        // The config is parsed from the result intent of the pick, not from the intent that
        // started this activity.
        final AbstractPickerActivity.Config config = photosPickerIntentBuilder.getConfig(photoIntent);

        // Retrieve the albumId from the intent.
        final int[] passThroughIds = config.getPassThroughIds();
        // With no pass-through id there is no album to edit, so the pick is dropped and the
        // activity stays open.
        if (null != passThroughIds && passThroughIds.length > 0) {
            final int albumId = passThroughIds[0];

            // Retrieve the photoId to be set as the cover art.
            final int[] photoIds = photosPickerIntentBuilder.getPhotoIds(photoIntent);

            // Only the first picked id is used; with ids {15, 22} photo 15 becomes the cover and
            // 22 is ignored, and an empty array does nothing.
            if (photoIds.length > 0) {
                final int coverArtPhotoId = photoIds[0];

                PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
                final Album album = photoLibrary.queryAlbumForId(context, albumId);

                try {
                    // The edit runs asynchronously through the two listeners, but missing
                    // authentication surfaces synchronously as the exception caught below.
                    photoLibrary.editAlbumCoverArt(context, album, coverArtPhotoId,
                            new Response.Listener<AlbumResponse>() {
                                @Override
                                public void onResponse(final AlbumResponse albumResponse) {
                                    // Closing only after the response arrives keeps the picker on
                                    // screen if the request fails.
                                    finish();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(final VolleyError volleyError) {
                                    // BaseActivity.from may give null, in which case the error is
                                    // not shown anywhere.
                                    BaseActivity baseActivity = BaseActivity.from(context);
                                    if (null != baseActivity) {
                                        baseActivity.showException(volleyError);
                                    }
                                }
                            });
                } catch (UserNotAuthenticatedException e) {
                    BaseActivity baseActivity = BaseActivity.from(context);
                    if (null != baseActivity) {
                        baseActivity.showException(e);
                    }
                }
            }
        }
    }

    @Override
    protected Fragment buildFragmentForIntent(final Intent intent) {
        Class<SetCoverArtForAlbumPhotoPickerFragment> c = SetCoverArtForAlbumPhotoPickerFragment.class;
        Fragment retVal = super.buildFragmentForIntent(intent);
        // Only a cover-art picker fragment (or a subclass) gets the album id; any other fragment
        // is returned untouched.
        if (c.isAssignableFrom(retVal.getClass())) {
            SetCoverArtForAlbumPhotoPickerFragment pickerFragment = (SetCoverArtForAlbumPhotoPickerFragment) retVal;

            // Retrieve the albumId from the intent.
            final int albumId = getAlbumIdFromIntent(intent);
            pickerFragment.setAlbumId(albumId);
        }
        return retVal;
    }

    /**
     * Yields the first pass-through id, so ids {42, 7} give album 42; with a null or empty array
     * it falls back to 0.
     */
    private int getAlbumIdFromIntent(final Intent intent) {
        PhotosPickerIntentBuilder photosPickerIntentBuilder = new PhotosPickerIntentBuilder();
        final AbstractPickerActivity.Config config = photosPickerIntentBuilder.getConfig(intent);
        final int[] passThroughIds = config.getPassThroughIds();
        if (null != passThroughIds && passThroughIds.length > 0) {
            return passThroughIds[0];
        }
        return 0;
    }

    //-----------------------------------------------
    // Internal classes

    public static class SetCoverArtForAlbumPhotoPickerIntentBuilder extends PhotosPickerIntentBuilder {
        /**
         * Points the base builder at this activity and the cover-art fragment, so intents built
         * here route picks back to onIntentPhotosPicked above.
         */
        @Override
        protected Class<? extends ActionBarActivity> getActivityClass() {
            return SetCoverArtForAlbumPhotoPickerActivity.class;
        }

        @Override
        protected Class<? extends Fragment> getFragmentClass() {
            return SetCoverArtForAlbumPhotoPickerFragment.class;
        }
    }
}
