/*
 * Album picker whose fragment reports the chosen album by broadcast. buildIntentAlbumPicked puts
 * the album ID as the only selected ID and keeps the caller's pass-through IDs. The receiver reads
 * the album back with getAlbumId.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import io.heirloom.app.R;
import io.heirloom.app.fragments.AlbumPickerFragment;

public class AlbumPickerActivity extends AbstractPickerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_album_picker);
    }

    @Override
    public PickerIntentBuilder createPickerIntentBuilder() {
        return new AlbumPickerActivity.AlbumPickerIntentBuilder();
    }

    // static classes
    //

    public static class AlbumPickerIntentBuilder extends PickerIntentBuilder {

        /**
         * The fully qualified class name is used as the broadcast action, so it differs from the
         * actions of the other pickers.
         */
        private static final String ACTION_ALBUM_PICKED = AlbumPickerIntentBuilder.class.getCanonicalName();

        public int getAlbumId(Intent intent) {
            final Config config = getConfig(intent);
            // Requires selected IDs in the intent; if none were stored, the null array makes this
            // line throw. Only the first ID counts.
            return config.getSelectedIds()[0];
        }

        @Override
        protected Class<? extends ActionBarActivity> getActivityClass() {
            return AlbumPickerActivity.class;
        }

        @Override
        protected Class<? extends Fragment> getFragmentClass() {
            return AlbumPickerFragment.class;
        }

        @Override
        protected String getPickedAction() {
            return ACTION_ALBUM_PICKED;
        }

        public Intent buildIntentAlbumPicked(Context context, int[] passThroughIds, int albumId) {
            // For example, passThroughIds {5} and albumId 12 give a Config with pass-through {5}
            // and selected {12}.
            Config config = new Config().withPassThroughIds(passThroughIds).withSelectedIds(new int[]{albumId});
            return buildIntentPicked(context, config);
        }
    }
}
