/*
 * Shows the album-edit fragment for one album and carries out renames sent back from it. The album
 * id comes from the launch intent and is handed to the fragment when the base container builds it.
 * Between onStart and onStop a receiver listens for EDIT_ALBUM broadcasts carrying an album id and
 * a new name. Each broadcast first gives the fragment a null error, then looks up the album and
 * asks the photo library to rename it. Success closes the activity, and a Volley error is passed
 * to the fragment. A fresh IntentBuilder is created wherever intents are read or the filter is
 * built.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.fragments.EditAlbumFragment;
import io.heirloom.app.net.response.AlbumResponse;

public class EditAlbumActivity extends FragmentContainerActivity implements
        GenericBroadcastReceiver.IListener {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = EditAlbumActivity.class.getSimpleName();

    private BroadcastReceiver mBroadcastReceiver = null;
    private int mAlbumId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launch intent is read only on first creation; mAlbumId starts at 0.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                EditAlbumActivity.IntentBuilder intentBuilder =
                        new EditAlbumActivity.IntentBuilder();
                // If the intent has no album id extra, this is -1.
                mAlbumId = intentBuilder.getAlbumId(intent);
            }
        }
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_edit_album);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null) {
            // Every launch intent must map to a fragment; a null result is fatal.
            throw new IllegalStateException("Could not build fragment for intent");
        }

        // Only an EditAlbumFragment is given the album id; any other fragment is returned as
        // built.
        if (EditAlbumFragment.class.isAssignableFrom(retVal.getClass())) {
            EditAlbumFragment editAlbumFragment = (EditAlbumFragment) retVal;
            editAlbumFragment.setAlbumId(mAlbumId);
        }
        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so rename broadcasts are handled only while
        // the activity is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        // The receiver is removed before the base onStop runs.
        unregisterBroadcastReceiver();
        super.onStop();
    }

    private void registerBroadcastReceiver() {
        // The null check keeps a repeat onStart from registering a second receiver.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new GenericBroadcastReceiver(this);
            EditAlbumActivity.IntentBuilder intentBuilder =
                    new EditAlbumActivity.IntentBuilder();
            IntentFilter createAlbumFilter = intentBuilder.buildIntentFilter();
            GenericBroadcastReceiver.register(this, mBroadcastReceiver, createAlbumFilter);
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            // Clearing the field lets the next onStart register again.
            mBroadcastReceiver = null;
        }
    }

    @Override
    public void onIntent(Context context, Intent intent) {
        EditAlbumActivity.IntentBuilder intentBuilder =
                new EditAlbumActivity.IntentBuilder();
        if (intentBuilder.isIntentEditAlbumName(intent)) {
            onIntentEditAlbumName(context, intent);
        }
    }

    private void onIntentEditAlbumName(Context context, Intent intent) {
        // A null error is passed to the fragment before the new rename request starts.
        adaptViewError(null);

        EditAlbumActivity.IntentBuilder intentBuilder =
                new EditAlbumActivity.IntentBuilder();
        // The album id comes from the broadcast, not from mAlbumId.
        int albumId = intentBuilder.getAlbumId(intent);
        String name = intentBuilder.getAlbumName(intent);

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // The album is looked up in the photo library by that id before the rename is sent.
        Album album = photoLibrary.queryAlbumForId(context, albumId);

        // editAlbumName can throw UserNotAuthenticatedException before any request is sent; that
        // case is reported through showException.
        try {
            photoLibrary.editAlbumName(context, album, name,
                    new Response.Listener<AlbumResponse>() {
                        @Override
                        public void onResponse(AlbumResponse albumResponse) {
                            onEditAlbumSuccess(albumResponse);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onEditAlbumError(volleyError);
                        }
                    });
        } catch (UserNotAuthenticatedException e) {
            showException(e);
        }
    }

    private void onEditAlbumSuccess(AlbumResponse albumResponse) {
        finish();
    }

    private void onEditAlbumError(VolleyError volleyError) {
        adaptViewError(volleyError);
    }

    private void adaptViewError(VolleyError volleyError) {
        // Finds the fragment by a tag equal to its canonical class name. If there is none, the
        // error is dropped.
        EditAlbumFragment fragment = (EditAlbumFragment)
                getSupportFragmentManager().findFragmentByTag(
                        EditAlbumFragment.class.getCanonicalName());
        if (fragment != null) {
            fragment.onError(volleyError);
        }
    }

    public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {

        private static final String ACTION_EDIT_ALBUM = "EDIT_ALBUM";
        private static final String EXTRA_ALBUM_ID = "ALBUM_ID";
        private static final String EXTRA_ALBUM_NAME = "ALBUM_NAME";

        /**
         * The launch intent carries only the album id; the fragment is given the id, not the name.
         */
        public Intent buildIntent(Context context, Album album) {
            Intent retVal = buildIntentForFragment(context, EditAlbumActivity.class,
                    EditAlbumFragment.class);
            retVal.putExtra(EXTRA_ALBUM_ID, album.mAlbumId);
            return retVal;
        }

        /**
         * A bare action intent with no target; only receivers registered with buildIntentFilter
         * pick it up.
         */
        public Intent buildIntentEditAlbumName(Album album, String newAlbumName) {
            Intent retVal = new Intent();
            retVal.setAction(ACTION_EDIT_ALBUM);
            retVal.putExtra(EXTRA_ALBUM_ID, album.mAlbumId);
            retVal.putExtra(EXTRA_ALBUM_NAME, newAlbumName);
            return retVal;
        }

        public boolean isIntentEditAlbumName(Intent intent) {
            return ACTION_EDIT_ALBUM.equals(intent.getAction());
        }

        public IntentFilter buildIntentFilter() {
            IntentFilter retVal = new IntentFilter();
            retVal.addAction(ACTION_EDIT_ALBUM);
            return retVal;
        }

        public String getAlbumName(Intent intent) {
            return intent.getStringExtra(EXTRA_ALBUM_NAME);
        }

        public int getAlbumId(Intent intent) {
            // A missing extra reads as -1.
            return intent.getIntExtra(EXTRA_ALBUM_ID, -1);
        }

    }
}
