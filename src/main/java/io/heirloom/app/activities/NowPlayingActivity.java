/*
 * Shows a swipeable pager of photo pages whose rows come from a cursor query described by a
 * QueryConfig carried in the launching intent. onCreate decodes that config, attaches an adapter
 * with no cursor yet and starts a loader. Each finished load swaps the cursor into the adapter,
 * and only the first non-null cursor moves the pager to the configured start offset. Between
 * onStart and onStop a content observer watches the photos URIs and forces the loader to re-query
 * when they change. Results from the edit and info screens are routed back to the matching live
 * page, and the current page index survives recreation through the saved state.
 */
package io.heirloom.app.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.adapters.PhotoUserInput;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.CursorFragmentStatePagerAdapter;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.PhotoFragment;
import io.heirloom.app.images.NetworkOrLocalImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NowPlayingActivity extends BaseActivity
                                implements LoaderManager.LoaderCallbacks<Cursor>, GenericContentObserver.IObserver
{

  private static final boolean DEBUG = false;
  private static final String LOG_TAG = NowPlayingActivity.class.getSimpleName();

  private static final String INSTANCE_START_ITEM = "START_ITEM";

  /**
   * Created in onCreate with a null cursor; it also keeps a weak reference to every PhotoFragment
   * it builds, which the result handlers and toggleInfoVisibility walk.
   */
  private NowPlayingPagerAdapter mAdapter = null;
  private IntentBuilder mIntentBuilder = new IntentBuilder();
  private Handler mHandler = new Handler();
  /**
   * Non-null exactly while registered; the null checks in register and unregister keep one
   * registration per start/stop cycle.
   */
  private ContentObserver mContentObserver = null;
  /**
   * Decoded from the launching intent in onCreate and needed by the loader, the observers and the
   * title setup, so nothing may use it before onCreate runs.
   */
  private QueryConfig mQueryConfig = null;

  /**
   * Cleared by the first non-null cursor so later reloads keep the page the user is on instead of
   * jumping back to the start offset.
   */
  private boolean firstCursor = true;
  private boolean mInfoVisible = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_now_playing);

    // Must come before initLoader, because onCreateLoader throws when the config is missing.
    mQueryConfig = mIntentBuilder.getQueryConfig(getIntent());

    // No cursor yet, so the pager starts empty and pages appear once the loader delivers a cursor
    // to onLoadFinished.
    mAdapter = new NowPlayingPagerAdapter(this, getSupportFragmentManager(), null);

    ViewPager pager = (ViewPager)findViewById(R.id.activity_now_playing_pager);
    pager.setAdapter(mAdapter);

    getSupportLoaderManager().initLoader(ILoaderIds.NOW_PLAYING, null, this);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    hideActionBar();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Title and icon are applied again on every start.
    initFromQueryConfig();
    registerContentObservers();
  }

  @Override
  public void onStop() {
    unregisterContentObservers();

    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();

    MylestonedAlertActivity.gotoMylestonedAlertActivity(this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only edit results are checked for RESULT_OK, inside their handler; info results are applied
    // whatever the result code.
    if (requestCode == PhotoUserInput.EDIT_REQUEST_CODE) {
      onEditActivityResult(resultCode, data);
    }
    else if (requestCode == PhotoUserInput.INFO_REQUEST_CODE) {
      onMetadataActivityResult(resultCode, data);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Flips the shared flag, then asks each still-reachable fragment to update its action bar;
   * references whose fragment has been collected return null and are skipped.
   */
  public void toggleInfoVisibility() {
    mInfoVisible = !mInfoVisible;

    if (mAdapter != null) {
      ArrayList<WeakReference<PhotoFragment>> frags = mAdapter.getFragmentRefList();
      for (int i = 0; i < frags.size(); i++) {
        PhotoFragment frag = frags.get(i).get();
        if (frag != null) {
          frag.updateActionBarVisibility();
        }
      }
    }
  }

  public boolean getInfoVisibility() {
    return mInfoVisible;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Get the current item
    int currentItem = getCurrentItem();

    // Stores the pager's page index, e.g. 3 when the fourth photo is showing, for
    // onRestoreInstanceState to feed back as the start offset.
    outState.putInt(INSTANCE_START_ITEM, currentItem);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      // Overwrites the offset decoded from the intent, defaulting to page 0 if the key is absent;
      // refreshCursor applies it only when the first non-null cursor arrives.
      mQueryConfig.mStartOffset = savedInstanceState.getInt(INSTANCE_START_ITEM, 0);
    }
  }

  /**
   * Shows the edited bitmap on the page for the returned photo without reloading it. Each missing
   * piece, from a null intent to an absent view, throws into the catch below, which drops it, so
   * the method simply returns with nothing changed.
   */
  private void onEditActivityResult(int resultCode, Intent data) {
    try {
      if (resultCode != Activity.RESULT_OK) {
        return;
      }

      if (data == null) {
        throw new Exception("Data returned from edit photo activity is null");
      }

      final int photoId = data.getIntExtra("photoId", -1);
      if (photoId < 0) {
        throw new Exception("No photo id found in data returned from edit photo activity");
      }

      ImageLoader.ImageCache cache = AppHandles.getBigBitmapImageCache(this);
      // The cache key is the photo id in decimal, e.g. id 42 reads the key "42".
      Bitmap bmp = cache.getBitmap(new Integer(photoId).toString());
      if (bmp == null) {
        throw new Exception("Cannot find bitmap from edit photo activity");
      }

      ViewPager pager = (ViewPager)findViewById(R.id.activity_now_playing_pager);
      if (pager == null) {
        throw new Exception("Cannot find view pager for update");
      }

      // Finds the page view tagged with the Integer photo id; only pages the pager currently holds
      // can match.
      View frag = pager.findViewWithTag(new Integer(photoId));
      if (frag == null) {
        throw new Exception("Cannot find photo fragment for update");
      }

      NetworkOrLocalImageView imageView =
          (NetworkOrLocalImageView)frag.findViewById(R.id.fragment_photo_details_image);
      if (imageView == null) {
        throw new Exception("Cannot find image view for update");
      }

      imageView.setImageBitmap(bmp);
      imageView.invalidate();
    }
    catch (Exception e) {
    }
  }

  /**
   * Reloads one photo from the library after its info screen returns and refreshes that page's
   * info views; a missing intent or id is dropped silently, as in the edit path.
   */
  private void onMetadataActivityResult(int resultCode, Intent data) {
    try {
      if (data == null) {
        throw new Exception("Data returned from metadata activity is null");
      }

      final int photoId = data.getIntExtra("photoId", -1);
      if (photoId < 0) {
        throw new Exception("No photo id found in data returned from metadata activity");
      }

      ArrayList<WeakReference<PhotoFragment>> frags = mAdapter.getFragmentRefList();
      int len = frags.size();
      // Stops at the first live fragment showing this photo id.
      for (int i = 0; i < len; i++) {
        PhotoFragment frag = frags.get(i).get();
        if (frag != null && (frag.getPhotoId() == photoId)) {
          // Find the photo in the database
          PhotoLibrary lib = AppHandles.getPhotoLibrary(this);
          Photo photo = lib.queryPhotoForId(this, photoId);

          // Set the photo on the fragment
          frag.setPhoto(photo);

          // Adapt the view to show the new info
          frag.adaptInfoViews();

          break;
        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Listens on all photos and, when a user is found, on that user's photos too, both with
   * descendant URIs included; one observer serves both registrations.
   */
  private void registerContentObservers() {
    if (mContentObserver == null) {
      final ContentResolver cr = getContentResolver();

      mContentObserver = new GenericContentObserver(mHandler, this);
      cr.registerContentObserver(PhotosContentProvider.buildContentUriPhotos(), true,
          mContentObserver);

      // May be null: the required path shows the error and returns null, and then only the general
      // photos URI is watched.
      User authUser = getAuthenticatedUser();
      if (authUser != null) {
        cr.registerContentObserver(PhotosContentProvider.buildContentUriUserPhotos(authUser.mUserId),
            true, mContentObserver);
      }
    }
  }

  private void unregisterContentObservers() {
    if (mContentObserver != null) {
      if (mContentObserver != null) {
        final ContentResolver cr = getContentResolver();

        cr.unregisterContentObserver(mContentObserver);
        mContentObserver = null;
      }
    }
  }

  private User getAuthenticatedUser() {
    // The config flag decides whether a missing login is reported through showException or just
    // yields null.
    return ((mQueryConfig.mRequiresAuthentication) ? getAuthenticatedUserRequired() : getAuthenticatedUserNotRequired());
  }

  private User getAuthenticatedUserRequired() {
    User authUser = null;

    try {
      authUser = AppHandles.getLoginManager(this).queryForAuthenticatedUserOrThrow(this);
    }
    catch (UserNotAuthenticatedException e) {
      showException(e);
    }

    return authUser;
  }

  private User getAuthenticatedUserNotRequired() {
    return AppHandles.getLoginManager(this).queryForAuthenticatedUser(this);
  }

  private void initFromQueryConfig() {
    setTitleFromQueryConfig();
    setIconFromQueryConfig();
  }

  private void setTitleFromQueryConfig() {
    // A non-empty string title wins over the resource id; an id of 0 or less means no title,
    // leaving the current one in place.
    if (!TextUtils.isEmpty(mQueryConfig.mTitle)) {
      setActionBarTitle(mQueryConfig.mTitle);
    }
    else if (mQueryConfig.mTitleId > 0) {
      setActionBarTitle(mQueryConfig.mTitleId);
    }
  }

  private void setIconFromQueryConfig() {
    if (!TextUtils.isEmpty(mQueryConfig.mIconUri)) {
      setActionBarIconUri(mQueryConfig.mIconUri);
    }
  }

  private int getCurrentItem() {
    ViewPager pager = (ViewPager)findViewById(R.id.activity_now_playing_pager);
    return pager.getCurrentItem();
  }

  /**
   * Called for each loader result and with null on reset, when the adapter drops its cursor.
   */
  private void refreshCursor(Cursor c) {
    mAdapter.swapCursor(c);
    mAdapter.notifyDataSetChanged();

    // Only change to the start item if this is the first cursor received
    if ((c != null) && firstCursor) {
      firstCursor = false;

      int startItem = mQueryConfig.mStartOffset;

      // Offset 0 is skipped since the pager already shows page 0; e.g. offset 5 jumps straight to
      // the sixth page without animation.
      if (mQueryConfig.mStartOffset != 0) {
        ViewPager pager = (ViewPager)findViewById(R.id.activity_now_playing_pager);
        pager.setCurrentItem(startItem, false);
      }
    }
  }

  /**
   * Builds a PhotoFragment for each page from the Photo read from the given cursor and records a
   * weak reference to it, so the activity can reach live pages without keeping released ones
   * alive.
   */
  private static class NowPlayingPagerAdapter
      extends CursorFragmentStatePagerAdapter
  {

    private ArrayList<WeakReference<PhotoFragment>> mFragmentList = new ArrayList<WeakReference<PhotoFragment>>();

    public NowPlayingPagerAdapter(Context context, FragmentManager fragmentManager, Cursor cursor) {
      super(context, fragmentManager, cursor);
    }

    @Override
    public Fragment getItem(Context context, Cursor c) {
      final Photo photo = ContentProviderModelUtils.fromCursor(c, Photo.class);

      PhotoFragment retVal = new PhotoFragment();
      retVal.setPhoto(photo);

      mFragmentList.add(new WeakReference<PhotoFragment>(retVal));

      return retVal;
    }

    public ArrayList<WeakReference<PhotoFragment>> getFragmentRefList() {
      return mFragmentList;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    QueryConfig config = mQueryConfig;
    if (config == null) {
      throw new IllegalStateException("no QueryConfig");
    }

    // Every query parameter comes from the intent's config; the null projection returns all
    // columns.
    return new CursorLoader(this, config.mUri, null, config.mSelection,
        config.mSelectionArgs, config.mSortOrder);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    refreshCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    refreshCursor(null);
  }

  @Override
  public void onContentChange(boolean selfChange, Uri uri) {
    // Re-queries the existing loader, whose result comes back through onLoadFinished; if the
    // loader does not exist yet, nothing happens.
    Loader<Cursor> loader = getSupportLoaderManager().getLoader(ILoaderIds.NOW_PLAYING);
    if (loader != null) {
      loader.forceLoad();
    }
  }

  /**
   * Pairs serialize and deserialize of a QueryConfig through the intent: callers launch with
   * buildIntent and onCreate reads the config back with getQueryConfig.
   */
  public static class IntentBuilder {

    public Intent buildIntent(Context context, QueryConfig config) {
      // A null context or config is rejected with an exception naming the argument.
      if (context == null) {
        throw new IllegalArgumentException("context");
      }
      if (config == null) {
        throw new IllegalArgumentException("config");
      }

      Intent retVal = new Intent(context, NowPlayingActivity.class);
      config.serialize(retVal);

      return retVal;
    }

    public QueryConfig getQueryConfig(Intent intent) {
      QueryConfig retVal = new QueryConfig();
      retVal.deserialize(intent);

      return retVal;
    }

  }
}
