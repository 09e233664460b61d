package io.heirloom.app.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.MetadataFragment;
import io.heirloom.app.images.AbstractImageInterfaceAsyncTask;
import io.heirloom.app.images.BlurImageInterfaceAsyncTask;
import io.heirloom.app.imaging.ImageInterface;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PatchMetadataRequest;

/** A Container for the metadata that is associated with a Photo instance. */
public class MetadataActivity
        extends BaseActivity
        implements MetadataFragment.IListener,
                   BlurImageInterfaceAsyncTask.IListener {

    private static final boolean DEBUG = false;
    private static String LOG_TAG = MetadataActivity.class.getSimpleName();

    private static final int BLURRED_BG_RES = 80;

    private static final String PHOTO_ID_KEY = "photoId";
    private static final String METADATA_FRAGMENT_KEY = "metadataFragment";

    private Photo mPhoto = null;
    private MetadataFragment mFragment = null;
    private Bitmap mPhotoBitmap = null;

    /**
     * On first launch the photo id comes from the Intent. On re-create it comes from the saved
     * Bundle, and the fragment stored there is reused.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both branches leave mFragment set, so the listener can be attached afterwards. It is
        // attached on every create, including after re-creation.
        if (savedInstanceState == null) {
            // Create from an Intent.
            Intent extras = getIntent();
            initWithIntent(extras);
        } else {
            // Already created - restore from the bundle.
            initWithBundle(savedInstanceState);
        }

        // add yourself as listener to fragment callbacks.
        mFragment.setListener(this);
    }

    /**
     * No photo id is saved while mPhoto is null. putFragment stores a reference so initWithBundle
     * gets back this same fragment instead of a new one.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);

        if (outstate != null) {
            if (mPhoto != null) {
                // save off the photoId - will be used to restore a Photo instance on re-create.
                outstate.putInt(PHOTO_ID_KEY, mPhoto.mPhotoId);
            }

            // save off the current fragment.
            getFragmentManager().putFragment(outstate, METADATA_FRAGMENT_KEY, mFragment);
        }
    }

    /**
     * Runs on every start, so the fragment is refilled from mPhoto each time the activity becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mPhoto != null) {
            // initialize the fragment
            initializeFragment();
        }
    }

    @Override
    public void onDescriptionUpdated(MetadataFragment fragment) {
        // update Photo
        if (mPhoto != null) {
            mPhoto.mDescription = fragment.getDescription();
            updatePhoto();
        }
    }

    @Override
    public void onDateUpdated(MetadataFragment fragment) {
        // update Photo
        if (mPhoto != null) {
            mPhoto.mTakenDate = fragment.getDate();
            updatePhoto();
        }
    }

    /**
     * Only an existing location object is updated and sent. When the photo has no location, the
     * change is dropped and no request is made.
     */
    @Override
    public void onLocationUpdated(MetadataFragment fragment) {
        // update Photo
        if ((fragment != null) && (mPhoto != null)) {
            // already created location object?
            if (mPhoto.mLocation != null) {
                mPhoto.mLocation.mLatitude = fragment.getLatitude();
                mPhoto.mLocation.mLongitude = fragment.getLongitude();
                mPhoto.mLocation.mName = fragment.getLocationName();
                updatePhoto();
            }
        }
    }

    @Override
    public void onTagsUpdated(MetadataFragment fragment) {
        // update Photo
        if (mPhoto != null) {
            mPhoto.mTags = fragment.getTags();
            updatePhoto();
        }
    }

    /**
     * A missing Intent leaves mPhoto null but still adds a fresh fragment to the content view.
     */
    private void initWithIntent(Intent extras) {
        if (extras != null) {
            // create Photo instance from Intent
            int photoId = MetadataActivity.IntentBuilder.getPhotoId(extras);
            initWithPhotoId(photoId);
        } else {
            Log.e(LOG_TAG, "Intent is null!");
        }

        mFragment = new MetadataFragment();
        getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
    }

    /**
     * Negative ids, including the -1 returned when the extra is absent, skip the lookup and leave
     * mPhoto and mPhotoBitmap null. The bitmap is null when the cache holds no entry for this id.
     */
    private void initWithPhotoId(int photoId) {
        if (photoId >= 0) {
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
            mPhoto = photoLibrary.queryPhotoForId(this, photoId);

            // attempt to get the Photo Bitmap that was added to the ImageCache.
            mPhotoBitmap = IntentBuilder.getPhotoBitmap(this, photoId);
        }
    }

    private void initWithBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // the photoId is in the Bundle when there was a photo; -1 otherwise.
            int photoId = savedInstanceState.getInt(PHOTO_ID_KEY, -1);
            // Reuses the fragment stored by onSaveInstanceState, so no second fragment is added to
            // the content view.
            mFragment = (MetadataFragment)getFragmentManager().
                        getFragment(savedInstanceState, METADATA_FRAGMENT_KEY);

            initWithPhotoId(photoId);
        }
    }

    /**
     * The blur starts before the fragment is filled. The blurred result replaces the bitmap only
     * when the task reports back through onBlurImageInterfaceAsyncTask.
     */
    private void initializeFragment() {
        // async blur photo bitmap
        blurPhotoBackground();

        // initialize the fragment with the Photo values
        mFragment.setPhotoBitmap(mPhotoBitmap);
        mFragment.setDescription(mPhoto.mDescription);
        mFragment.setDate(mPhoto.mTakenDate);
        mFragment.setLocation(
                mPhoto.mLocation.mLatitude, mPhoto.mLocation.mLongitude, mPhoto.mLocation.mName);
        mFragment.setTags(mPhoto.mTags);
    }

    /**
     * If the user is not authenticated, the request stays null and nothing is queued. Neither
     * listener then runs and no toast appears.
     */
    private void updatePhoto() {
        // send the photo data back to the server here.
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(this);

        PatchMetadataRequest request = null;

        try {
            request = requestBuilder.buildRequestPatchMetadata(
                    this,
                    mPhoto,
                    new Response.Listener<Photo>() {
                        @Override
                        public void onResponse(Photo response) {
                            onPatchMetadataResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onPatchMetadataErrorResponse(volleyError);
                        }
                    },
                    new ContentProviderOperationsListener(this)
            );
        } catch (UserNotAuthenticatedException e) {
            // squelch..
        }

        if (request != null) {
            // add request to the queue
            RequestQueue requestQueue = AppHandles.getRequestQueue(this);
            requestQueue.add(request);
        }
    }

    /**
     * runOnUiThread runs the toast at once when already on the UI thread and posts it otherwise.
     * The success toast shows even when the response carries no photo.
     */
    private void onPatchMetadataResponse(Photo photoResponse) {
        final MetadataActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        activity,
                        io.heirloom.app.R.string.metadata_edit_success_toast,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });

        // The server's photo id replaces the local one before it goes into the result Intent and
        // the content provider, so the caller receives the id the server returned.
        if (photoResponse != null) {
            // save off the "new" photoId.
            mPhoto.mPhotoId = photoResponse.mPhotoId;

            // something was changed so push it into the content provider
            ContentResolver cr = getContentResolver();

            // The row is addressed by mId, which the response does not change.
            Uri contentUri = PhotosContentProvider.buildContentUriPhotoInsertOrReplace(mPhoto.mId);

            // let the caller (parent) know that something has been changed.
            // stuff the photoId into the extras of the result intent.
            Intent resultData = new Intent();
            resultData.putExtra(IntentBuilder.EXTRA_PHOTO_ID, mPhoto.mPhotoId);
            // RESULT_OK is set only when a photo came back. Otherwise the caller sees the default
            // result.
            setResult(RESULT_OK, resultData);

            // update the photo...
            cr.update(contentUri, mPhoto.toContentValues(), null, null);
        }
    }

    private void onPatchMetadataErrorResponse(VolleyError error) {
        // toast an error message
        final MetadataActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        activity,
                        R.string.metadata_edit_fail_toast,
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder createDefaultAsyncTaskConfigBuilder() {
        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder builder =
                new AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder();

        return builder;
    }

    /**
     * Without a registered ImageInterface no blur runs, and the fragment keeps the original
     * bitmap. The input image is set on the interface before execute is called.
     */
    private void blurPhotoBackground() {
        // kick off an BlurImageInterfaceAsyncTask to blur the photo -
        //  utilizing the ImageInterface. The resulting blurred image
        //  is expected in our implementation of
        //  onBlurImageInterfaceAsyncTask(...)

        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config = createDefaultAsyncTaskConfigBuilder()
                .withBlur(1.0f) // max blur factor or maximum blur radius.
                .build();

        // BlurImageInterfaceAsyncTask is created with an instance of the IListener interface (this)
        //  because this BlurImageInterfaceAsyncTask is utilized within an Activity that supports
        //  the IListener interface.
        BlurImageInterfaceAsyncTask blurImageInterfaceAsyncTask =
                new BlurImageInterfaceAsyncTask(this, config, this);

        // use default ImageInterface implementation that is registered
        //  with the AppHandles...
        ImageInterface imageInterface = AppHandles.getImageInterface(this);

        if (imageInterface != null) {
            // pass the developed bitmap to the ImageInterface
            imageInterface.setInputImage(mPhotoBitmap, BLURRED_BG_RES);

            // kick off the async task to blur the image using the registered image interface...
            blurImageInterfaceAsyncTask.execute();
        }
    }

    /**
     * mPhotoBitmap now holds the blurred image, so a later onStart hands this bitmap to the
     * fragment and to the next blur.
     */
    @Override
    public void onBlurImageInterfaceAsyncTask(BlurImageInterfaceAsyncTask task,
                                              float amount,
                                              Photo photo,
                                              Bitmap developedBitmap,
                                              Bitmap thumbNailBitmap) {
        // conversion is complete - the blurred BG image is available...
        mPhotoBitmap = developedBitmap;

        if (mFragment != null) {
            if (mPhotoBitmap != null) {
                updateFragmentBackground();
            }
        }
    }

    /**
     * The Runnable reads mPhotoBitmap when it runs, not when it is posted, so the newest result is
     * the one shown.
     */
    private void updateFragmentBackground() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        mFragment.setPhotoBitmap(mPhotoBitmap);
                    }
                }
        );
    }

    /**
     * Builder class for the MetadataActivity class - facilitates constructing
     * an intent appropriate for launching an instance of the MetadataActivity.
     */
    public static class IntentBuilder {
        // constants...
        static final String EXTRA_PHOTO_ID = "photoId";

        public IntentBuilder() {
        }

        /**
         * Builds an Intent instance to use to launch a new instance of this
         * Activity.
         *
         * @param context
         * @param photo
         * @return
         */
        public Intent buildIntent(Context context, Photo photo, Bitmap photoBitmap) {
            Intent retVal = new Intent();
            retVal.setClass(context, MetadataActivity.class);

            // Only the id goes into the Intent. The bitmap travels through the big-bitmap cache,
            // keyed by the photo id in decimal; for example 42 becomes "42". getPhotoBitmap must
            // build the same key.
            retVal.putExtra(EXTRA_PHOTO_ID, photo.mPhotoId);

            Bitmap.Config bitmapConfig = photoBitmap.getConfig();

            // A bitmap in any other config, or with none, is copied to an immutable ARGB_8888
            // bitmap. One already in ARGB_8888 is cached as passed.
            if (bitmapConfig != Bitmap.Config.ARGB_8888) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
                photoBitmap = photoBitmap.copy(bitmapConfig, false);
            }

            // add the bitmap to the BigBitmap ImageCache - photoId is the key.
            ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(context);
            bigBitmapImageCache.putBitmap(new Integer(photo.mPhotoId).toString(), photoBitmap);

            return retVal;
        }

        public static Integer getPhotoId(Intent intent) {
            // Returns -1 when the extra is absent, which initWithPhotoId treats as no photo.
            return intent.getIntExtra(EXTRA_PHOTO_ID, -1);
        }

        public static Bitmap getPhotoBitmap(Context context, int photoId) {
            Bitmap retVal = null;

            // Negative ids never reach the cache and yield null.
            if (photoId >= 0) {
                // use BigBitmap image cache - see buildIntent() for details...
                ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(context);
                retVal = bigBitmapImageCache.getBitmap(new Integer(photoId).toString());
            }

            return retVal;
        }
    }
}
