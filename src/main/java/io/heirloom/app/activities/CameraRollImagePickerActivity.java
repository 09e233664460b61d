/*
 * Picker for a single camera-roll image. The fragment reports the choice with a picked broadcast
 * that carries the image ID as a long extra outside the Config. The receiver reads it with
 * getImageId. The action bar title is set in onCreate, and there is no home-up setup.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import io.heirloom.app.R;
import io.heirloom.app.fragments.CameraRollImagePickerFragment;

public class CameraRollImagePickerActivity extends AbstractPickerActivity {

    @Override
    public PickerIntentBuilder createPickerIntentBuilder() {
        return new CameraRollImagePickerIntentBuilder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.activity_camera_roll_image_picker);
    }

    public static class CameraRollImagePickerIntentBuilder extends PickerIntentBuilder {

        public interface IExtraColumns {
            /**
             * Extra key for the chosen image ID, kept separate from the Config keys.
             */
            static final String IMAGE_ID = CameraRollImagePickerIntentBuilder.class.getSimpleName() + "_IMAGE_ID";
        }

        /**
         * The action is made from the builder's simple name plus "_PICKED"; isIntentPicked and the
         * registered receiver both use it.
         */
        private static final String ACTION_PICKED = CameraRollImagePickerIntentBuilder.class.getSimpleName() + "_PICKED";


        public Intent buildIntentImagePicked(Context context, long imageId) {
            final Config config = new Config();
            // The broadcast carries a default Config, so pass-through and selected IDs are null,
            // and the image ID is added as its own extra.
            final Intent retVal = buildIntentPicked(context, new Config());
            retVal.putExtra(IExtraColumns.IMAGE_ID, imageId);
            return retVal;
        }

        public long getImageId(Intent intent) {
            // Returns 0 when the extra is missing, so a real image ID of 0 cannot be told apart
            // from no ID.
            return intent.getLongExtra(IExtraColumns.IMAGE_ID, 0);
        }

        @Override
        protected Class<? extends ActionBarActivity> getActivityClass() {
            return CameraRollImagePickerActivity.class;
        }

        @Override
        protected Class<? extends Fragment> getFragmentClass() {
            return CameraRollImagePickerFragment.class;
        }

        @Override
        protected String getPickedAction() {
            return ACTION_PICKED;
        }
    }
}
