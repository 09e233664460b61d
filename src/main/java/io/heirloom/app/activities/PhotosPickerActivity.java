/*
 * Photo picker built on AbstractPickerActivity: it supplies a builder naming this activity,
 * PhotoPickerFragment and its own picked action, and sets the screen title. The builder also packs
 * the selected photo ids with the pass-through ids into a picked intent and reads the selected ids
 * back out.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import io.heirloom.app.R;
import io.heirloom.app.fragments.PhotoPickerFragment;

public class PhotosPickerActivity  extends AbstractPickerActivity {

  @Override
  public AbstractPickerActivity.PickerIntentBuilder createPickerIntentBuilder() {
    return new PhotosPickerIntentBuilder();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setActionBarTitle(R.string.activity_photos_picker);
  }

  public static class PhotosPickerIntentBuilder extends AbstractPickerActivity.PickerIntentBuilder {

    /**
     * The action string is this builder's canonical class name, so it is specific to this builder
     * class.
     */
    private static final String ACTION_PHOTOS_PICKED =
        PhotosPickerIntentBuilder.class.getCanonicalName();

    public int[] getPhotoIds(Intent intent) {
      Config c = getConfig(intent);

      return c.getSelectedIds();
    }

    @Override
    protected Class<? extends ActionBarActivity> getActivityClass() {
      return PhotosPickerActivity.class;
    }

    @Override
    protected Class<? extends Fragment> getFragmentClass() {
      return PhotoPickerFragment.class;
    }

    @Override
    protected String getPickedAction() {
      return ACTION_PHOTOS_PICKED;
    }

    public Intent buildIntentPhotosPicked(Context context, int[] passThroughIds, int[] photoIds) {
      // Both id arrays go into one Config, which buildIntentPicked turns into the result intent.
      Config c = (new Config()).withPassThroughIds(passThroughIds).withSelectedIds(photoIds);

      return buildIntentPicked(context, c);
    }
  }
}
