/*
 * Hosts the album creation fragment on top of the photos picker activity and sends the create
 * request when asked by broadcast. A launching intent may carry preselected photo ids, which
 * buildFragmentForIntent hands to the fragment. Between onStart and onStop a receiver filtered on
 * the create-album action is registered; a matching intent supplies the album name and photo ids,
 * and the photo library sends the request. On success an analytics event is tracked and the
 * activity finishes; request errors go through an error processor and on to the fragment.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.error.HeirloomErrorProcessor;
import io.heirloom.app.fragments.CreateAlbumFragment;
import io.heirloom.app.net.response.AlbumResponse;

public class CreateAlbumActivity extends PhotosPickerActivity {

    /**
     * Non-null only between onStart and onStop.
     */
    private GenericBroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle(R.string.activity_create_album);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed in onStop, so create-album broadcasts are handled only
        // while the activity is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, the reverse of the order used in onStart.
        unregisterBroadcastReceiver();

        super.onStop();
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {

        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null) {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        int[] photoIds = intentBuilder.getPhotoIds(intent);

        // When no photo ids were supplied, for example via buildIntent(context), the fragment is
        // left without preset ids.
        if ((photoIds != null) && CreateAlbumFragment.class.isAssignableFrom(retVal.getClass())) {
            final CreateAlbumFragment createAlbumFragment = (CreateAlbumFragment) retVal;
            createAlbumFragment.setPhotoIds(photoIds);
        }

        return retVal;
    }

    private void registerBroadcastReceiver() {

        if (mBroadcastReceiver == null) {
            // GenericBroadcastReceiver reports each received intent to this activity's onIntent.
            mBroadcastReceiver = new GenericBroadcastReceiver(this);

            IntentBuilder intentBuilder = new IntentBuilder();
            final IntentFilter createAlbumFilter = intentBuilder.buildIntentFilter();
            GenericBroadcastReceiver.register(this, mBroadcastReceiver, createAlbumFilter);
        }
    }

    private void unregisterBroadcastReceiver() {

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void onIntent(Context context, Intent intent) {
        IntentBuilder intentBuilder = new IntentBuilder();

        // Intents with any other action are ignored.
        if (intentBuilder.isIntentCreateAlbum(intent)) {
            onIntentCreateAlbum(context, intent);
        }
    }

    private void onIntentCreateAlbum(Context context, Intent intent) {
        IntentBuilder intentBuilder = new IntentBuilder();
        String name = intentBuilder.getAlbumName(intent);
        int[] photoIds = intentBuilder.getPhotoIds(intent);

        // Runs the processor's default error handling first, then forwards the error to the
        // fragment.
        HeirloomErrorProcessor errorProcessor = new HeirloomErrorProcessor(context) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);

                onCreateAlbumError(error);
            }
        };

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        try {
            photoLibrary.createAlbum(context, name, photoIds,
                new Response.Listener<AlbumResponse>() {

                    @Override
                    public void onResponse(AlbumResponse response) {
                        onCreateAlbumSuccess(response);
                    }
                },
                errorProcessor
            );
        } catch (UserNotAuthenticatedException e) {
            // This exception is raised by createAlbum itself; it goes to processException, so the
            // fragment's onError is not called for it.
            errorProcessor.processException(context, e);
        }
    }

    private void onCreateAlbumSuccess(AlbumResponse albumResponse) {
        trackEventAlbumCreateDone();

        // The event is tracked before finish so it is recorded while the activity is still active.
        finish();
    }

    private void trackEventAlbumCreateDone() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Albums.Create.done")
                .build();
        trackAnalyticsEvent(event);
    }

    private void onCreateAlbumError(VolleyError error) {
        adaptViewError(error);
    }

    private void adaptViewError(VolleyError error) {
        // Looked up by the fragment's canonical class name as tag; if none is found the error is
        // not forwarded.
        final CreateAlbumFragment fragment = (CreateAlbumFragment) getSupportFragmentManager()
                .findFragmentByTag(CreateAlbumFragment.class.getCanonicalName());

        if (fragment != null) {
            fragment.onError(this, error);
        }
    }

    public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {

        /**
         * A plain, un-namespaced action; it must match the one added to the filter in
         * buildIntentFilter.
         */
        private static final String ACTION_CREATE_ALBUM = "CREATE_ALBUM";
        private static final String EXTRA_ALBUM_NAME = "ALBUM_NAME";
        private static final String EXTRA_PHOTO_IDS = "PHOTO_IDS";

        public Intent buildIntent(Context context, int[] photoIds) {

            Intent retVal = buildIntentForFragment(context, CreateAlbumActivity.class, CreateAlbumFragment.class);

            retVal.putExtra(EXTRA_PHOTO_IDS, photoIds);

            return retVal;
        }

        public Intent buildIntent(Context context) {
            // Passes null ids, so getPhotoIds later returns null and the fragment gets no preset
            // ids.
            return buildIntent(context, null);
        }

        public Intent buildIntentCreateAlbum(Album album, int[] photoIds) {
            // The intent names no component; it is matched only by the create-album action, and
            // only the album's name is copied from the album.
            Intent retVal = new Intent();
            retVal.setAction(ACTION_CREATE_ALBUM);
            retVal.putExtra(EXTRA_ALBUM_NAME, album.mName);
            retVal.putExtra(EXTRA_PHOTO_IDS, photoIds);

            return retVal;
        }

        public boolean isIntentCreateAlbum(Intent intent) {
            return ACTION_CREATE_ALBUM.equals(intent.getAction());
        }

        public IntentFilter buildIntentFilter() {

            IntentFilter retVal = new IntentFilter();
            retVal.addAction(ACTION_CREATE_ALBUM);

            return retVal;
        }

        public String getAlbumName(Intent intent) {
            return intent.getStringExtra(EXTRA_ALBUM_NAME);
        }

        public int[] getPhotoIds(Intent intent) {
            // Returns null when the intent has no photo-ids extra.
            return intent.getIntArrayExtra(EXTRA_PHOTO_IDS);
        }
    }
}
