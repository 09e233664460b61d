/*
 * Photo picker that adds the chosen photos to an album when the pick is broadcast. The album ID is
 * expected at index 0 of the Config's pass-through IDs. After a successful request the activity
 * shows a toast and closes; on an error it shows a toast and stays open.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.net.response.EmptyResponse;

public class AddPhotosForAlbumPhotoPickerActivity extends PhotosPickerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_add_photos_for_album);
    }

    @Override
    protected void onIntentPhotosPicked(final Context context, Intent intent) {
        final PhotosPickerActivity.PhotosPickerIntentBuilder intentBuilder = new PhotosPickerIntentBuilder();
        final AbstractPickerActivity.Config config = intentBuilder.getConfig(intent);
        // Precondition: the picked intent must carry pass-through IDs with the album at index 0;
        // if the array is null or empty this line throws.
        final int albumId = config.getPassThroughIds()[0];
        final int[] photoIds = intentBuilder.getPhotoIds(intent);

        final PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        library.addAlbumPhotos(context, albumId, photoIds, new Response.Listener<EmptyResponse>() {
            @Override
            public void onResponse(EmptyResponse response) {
                int messageResId = R.string.added_photos_to_albums;

                // With exactly one photo the singular message is used; any other count, zero
                // included, gets the plural one.
                if (photoIds.length == 1) {
                    messageResId = R.string.added_photos_to_album;
                }

                Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
                // The activity finishes only after the server confirms; the error path leaves it
                // open so the user can try again.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Could not add photos to the album", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // static
    //

    public static class AddPhotosForAlbumPhotoPickerIntentBuilder extends PhotosPickerIntentBuilder {
        @Override
        protected Class<? extends ActionBarActivity> getActivityClass() {
            return AddPhotosForAlbumPhotoPickerActivity.class;
        }
    }

}
