/*
 * Hosts the album photos fragment and hands it the album id taken from the launching intent. The
 * id is read before super.onCreate runs, so it is already set whenever buildFragmentForIntent is
 * called after that point.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.heirloom.app.R;
import io.heirloom.app.content.Album;
import io.heirloom.app.fragments.PhotosForAlbumFragment;

public class PhotosForAlbumActivity extends FragmentContainerActivity {

  /**
   * Stays 0 when the intent carries no id or when the activity is recreated from saved state.
   */
  private int mAlbumId = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      Intent intent = getIntent();
      if (intent != null) {
        IntentBuilder intentBuilder = new IntentBuilder();
        mAlbumId = intentBuilder.getAlbumId(intent);
      }
    }

    super.onCreate(savedInstanceState);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setActionBarTitle(R.string.activity_photos_for_album);
  }

  @Override
  protected Fragment buildFragmentForIntent(Intent intent) {
    Fragment retVal = super.buildFragmentForIntent(intent);
    if (retVal == null) {
      throw new IllegalStateException("Could not build fragment for intent");
    }

    // Only PhotosForAlbumFragment instances receive the id; other fragment types pass through
    // unchanged.
    if (PhotosForAlbumFragment.class.isAssignableFrom(retVal.getClass())) {
      PhotosForAlbumFragment frag = (PhotosForAlbumFragment)retVal;

      frag.setAlbumId(mAlbumId);
    }

    return retVal;
  }

  public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {

    private static final String EXTRA_ALBUM_ID = "ALBUM_ID";

    public Intent buildIntent(Context context, Album album) {
      Intent retVal =
          buildIntentForFragment(context, PhotosForAlbumActivity.class, PhotosForAlbumFragment.class);

      retVal.putExtra(EXTRA_ALBUM_ID, album.mAlbumId);

      return retVal;
    }

    public int getAlbumId(Intent intent) {
      // Returns 0 when the extra is missing.
      return intent.getIntExtra(EXTRA_ALBUM_ID, 0);
    }

  }
}
