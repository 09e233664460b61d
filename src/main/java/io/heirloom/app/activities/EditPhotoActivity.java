/*
 * Hosts a photo editor screen. onCreate reads a photo id and a full-size bitmap from the launching
 * Intent, where the bitmap travels through the big-bitmap cache rather than the Intent, and primes
 * the image interface with that bitmap. The base class then builds an AcceptFragment, which is
 * handed the photo, the bitmap and this activity as its edit controller. The fragment's button and
 * filter actions come back through the IEditController methods, most of which forward to an
 * EditController created alongside the fragment and do nothing when none exists. On accept, the
 * recipe is stored on the photo and sent to the server, a new thumbnail and the edited bitmap are
 * saved locally, and the photo id is returned as the result.
 */
package io.heirloom.app.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.EditSession;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserPhoto;
import io.heirloom.app.fragments.AcceptFragment;
import io.heirloom.app.images.EditController;
import io.heirloom.app.images.IEditController;
import io.heirloom.app.imaging.ImageInterface;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PatchRecipeRequest;

import java.util.Date;

/**
 * The activity itself implements IEditController, so the fragment only ever talks to the activity,
 * which then delegates to mEditController.
 */
public class EditPhotoActivity extends FragmentContainerActivity implements IEditController {
    private static final String LOG_TAG = EditPhotoActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    //---------------------------------------------------------------------------------------

    private Photo mPhoto = null;
    /**
     * Full-size source bitmap read from the big-bitmap cache by photo id; it stays null when the
     * Intent has no non-negative id.
     */
    private Bitmap mBitmap = null;
    /**
     * Created lazily in buildFragmentForIntent and reused if the fragment is built again. It stays
     * null when the built fragment is not an AcceptFragment, which is why every delegating method
     * below checks it first.
     */
    private EditController mEditController = null;

    //---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fields are set before super.onCreate() because the base class builds the fragment there,
        // and buildFragmentForIntent reads mPhoto and mBitmap. On restore the editor starts again
        // from the Intent, as a restored fragment would have no photo, bitmap or controller.
        Intent intent = this.getIntent();
        if (intent != null) {
            // A new builder has no context, so mContext is set here before getPhotoBitmap, which
            // reads the cache through it.
            IntentBuilder intentBuilder = new IntentBuilder();
            intentBuilder.mContext = this;
            Integer photoId = intentBuilder.getPhotoId(intent);
            mBitmap = intentBuilder.getPhotoBitmap(intent);
            // getPhotoId returns -1 when the extra is missing, so the library lookup is skipped
            // and mPhoto stays null.
            if (photoId >= 0) {
                PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
                mPhoto = photoLibrary.queryPhotoForId(this, photoId);
            }

            // Gives the image interface the source bitmap and an empty filter stack before any
            // fragment or controller exists, so no earlier filter stack is applied to this photo.
            initImageInterface(this, mBitmap);
        }

        super.onCreate(null);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null)
            throw new IllegalStateException("Could not build fragment for intent");

        // Only an AcceptFragment is wired up; any other fragment class named by the Intent is
        // returned unchanged and leaves mEditController null.
        if (AcceptFragment.class.isAssignableFrom(retVal.getClass())) {
            AcceptFragment fragment = (AcceptFragment) retVal;
            fragment.setEditController(this); // fragment gets edit controller to pass button actions to
            fragment.setPhoto(mPhoto);
            fragment.setPreviewBitmap(mBitmap);
            fragment.setHeaderMode(AcceptFragment.IHeaderModes.EDIT);

            // An existing controller is kept and pointed at the new fragment, so a second build
            // does not replace it.
            if (mEditController == null)
                mEditController = new EditController(this);

            mEditController.setEditFragment(fragment);
        }

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start opens the edit session again; it pairs with saveEditSession in onStop.
        initEditSession();
    }

    @Override
    public void onStop() {
        // The session is saved every time the activity stops, before the base class stops, and
        // onStart initialises it again.
        saveEditSession();
        super.onStop();
    }

    @Override
    public void onCancelButtonClicked() {
        // Frees the editor's image memory before finishing, and the caller gets RESULT_CANCELED
        // with no data.
        if (mEditController != null)
            mEditController.releaseImageMemory();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAcceptButtonClicked(Bitmap editedBitmap) {
        // With no controller there is no recipe to store, so the activity just finishes with
        // whatever result is already set.
        if (mEditController == null) {
            finish();
            return;
        }

        mPhoto.mRecipe = mEditController.getImageRecipe();  // store the edit session recipe with the photo
        mEditController.releaseImageMemory();   // release editor memory

        // The request is only queued here and its callbacks arrive later; the local saves below do
        // not wait for the server.
        patchRecipe(this, mPhoto);

        PhotoLibrary.scaleBitmapToThumbnailAndSave(this, mPhoto, editedBitmap);                             // save new thumbnail
        mPhoto.mProcessingState = "processing";                                                             // flag for upload
        // The modified date records the time of this local edit and is written with the photo in
        // updatePhoto.
        mPhoto.mModifiedDate = new Date();
        PhotoLibrary.updatePhoto(this, mPhoto);                                                             // update photo w/ recipe and flag for upload

        // The edited bitmap is stored under the same key buildIntent used, the photo id as a
        // decimal string (id 42 becomes "42"), so later cache reads for that photo return the
        // edited image.
        ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(this);
        bigBitmapImageCache.putBitmap(new Integer(mPhoto.mPhotoId).toString(), editedBitmap);                // save full edit image

        // The result uses the "photoId" extra key, which is separate from the PHOTO_ID extra used
        // to launch the activity.
        Intent resultData = new Intent();
        resultData.putExtra("photoId", mPhoto.mPhotoId);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    public void onShareButtonClicked(Bitmap bitmap) {
        // Share frees image memory and finishes without calling setResult, so the caller sees the
        // result already set, RESULT_CANCELED by default.
        if (mEditController != null)
            mEditController.releaseImageMemory();

        finish();
    }

    @Override
    public void onFilterClicked(String filterUri) {
        // Filter and drawer actions reach the editor only when a controller exists; otherwise they
        // are ignored.
        if (mEditController != null)
            mEditController.onFilterClicked(filterUri);
    }

    @Override
    public void onToggleFiltersDrawerClicked() {
        if (mEditController != null)
            mEditController.onToggleFiltersDrawerClicked();
    }

    @Override
    public void initEditSession() {
        if (mEditController != null)
            mEditController.initEditSession();
    }

    @Override
    public void reset() {
        if (mEditController != null)
            mEditController.reset();
    }

    @Override
    public EditSession getEditSession() {
        // Returns null rather than throwing when no controller exists, as getImageRecipe also
        // does.
        return (mEditController != null) ? mEditController.getEditSession() : null;
    }

    @Override
    public void saveEditSession() {
        if (mEditController != null)
            mEditController.saveEditSession();
    }

    @Override
    public void onEditButtonClicked() {
        if (mEditController != null)
            mEditController.onEditButtonClicked();
    }

    @Override
    public String getImageRecipe() {
        return (mEditController != null) ? mEditController.getImageRecipe() : null;
    }

    @Override
    public void releaseImageMemory() {
        if (mEditController != null)
            mEditController.releaseImageMemory();
    }

    //---------------------------------------------------------------------------------------

    /**
     * Initialize the image interface for use by the controller and various filter controls
     * @param context
     */
    private ImageInterface initImageInterface(Context context, Bitmap originalBitmap) {
        // A null handle from AppHandles is treated as unrecoverable and thrown as
        // IllegalStateException.
        ImageInterface imageInterface = AppHandles.getImageInterface(context);
        if (imageInterface == null)
            throw new IllegalStateException("Cannot find ImageInterface");

        imageInterface.setInputImage(originalBitmap);
        imageInterface.clearFilterStack();

        return imageInterface;
    }

    private void patchRecipe(Context context, Photo photo) {
        // Builds the recipe request with success and error listeners plus a
        // ContentProviderOperationsListener, then adds it to the request queue.
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        PatchRecipeRequest request = null;
        try {
            request = requestBuilder.buildRequestPatchRecipe(context, photo, new Response.Listener<Photo>() {
                @Override
                public void onResponse(Photo response) {
                    onPatchRecipeResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onPatchRecipeErrorResponse(error);
                }
            }, new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            // not logged in: the recipe is not sent to the server
        }

        // request is still null when the builder threw UserNotAuthenticatedException; in that case
        // nothing is queued and neither callback runs.
        if (request != null) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    /**
     * Runs on success. The toast and delayedFinish go through runOnUiThread, while the content
     * provider writes below run right away on the calling thread.
     */
    private void onPatchRecipeResponse(Photo photoResponse) {
        final Context activity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.edit_toast_success, Toast.LENGTH_SHORT).show();
                delayedFinish();
            }
        });

        // A null response skips the local update, so only the toast and delayedFinish happen.
        if (photoResponse != null) {
            // The server's photo id and remote thumbnail URI are copied onto mPhoto, which is then
            // written back under its local row id mId.
            mPhoto.mPhotoId = photoResponse.mPhotoId;
            mPhoto.mUriThumbnailRemote = photoResponse.getUriThumbnailRemote();

            // Update Content Provider with Photo
            ContentResolver cr = this.getContentResolver();
            Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mPhoto.mId);
            cr.update(photoUri, mPhoto.toContentValues(), null, null);

            // Update Content Provider with User Photo
            LoginManager loginManager = AppHandles.getLoginManager(this);
            User user = loginManager.queryForAuthenticatedUser(this);
            // The user-photo link row is inserted only when an authenticated user is found.
            if (user != null) {
                Uri userPhotos = PhotosContentProvider.buildContentUriUserPhotosInsertOrReplace(user.mUserId);
                UserPhoto userPhoto = new UserPhoto();
                userPhoto.mUserId = user.mUserId;
                userPhoto.mPhotoId = mPhoto.mPhotoId;
                cr.insert(userPhotos, userPhoto.toContentValues());
            }
        }
    }

    /**
     * Failure shows a different toast but also ends in delayedFinish; the local saves made in
     * onAcceptButtonClicked are left in place.
     */
    private void onPatchRecipeErrorResponse(VolleyError error) {
        final Context activity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.edit_toast_fail, Toast.LENGTH_SHORT).show();
                delayedFinish();
            }
        });
    }

    //---------------------------------------------------------------------------------------
    // IntentBuilder
    //---------------------------------------------------------------------------------------

    public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {
        /**
         * Used only for matching, by isIntentEditPhoto and buildIntentFilter; buildIntent does not
         * set an action on the Intent.
         */
        private static final String ACTION_EDIT_PHOTO = "EDIT_PHOTO";

        /**
         * Only the id goes into the Intent; the bitmap itself is put in the big-bitmap cache under
         * that id.
         */
        private static final String EXTRA_PHOTO_ID = "PHOTO_ID";

        /**
         * Set by buildIntent or by the hosting activity, and read by getPhotoBitmap, so it must be
         * set on the instance that getPhotoBitmap is called on.
         */
        private Context mContext = null;    // keep around for callbacks

        //---------------------------------------------------------------------------------------

        public Intent buildIntent(Context context, Photo photo, Bitmap bitmap) {
            mContext = context;
            Intent retVal = buildIntentForFragment(context, EditPhotoActivity.class, AcceptFragment.class);
            retVal.putExtra(EXTRA_PHOTO_ID, photo.mPhotoId);

            // ensure bitmap is ARGB_8888
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // Any other config, such as RGB_565, is copied into an immutable ARGB_8888 bitmap, and
            // that copy is what gets cached; the caller's bitmap is not changed.
            if (bitmapConfig != Bitmap.Config.ARGB_8888) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
                bitmap = bitmap.copy(bitmapConfig, false);
            }

            ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(context);
            // The key is the photo id in decimal, the same key that getPhotoBitmap and
            // onAcceptButtonClicked use.
            bigBitmapImageCache.putBitmap(new Integer(photo.mPhotoId).toString(), bitmap);

            return retVal;
        }

        public boolean isIntentEditPhoto(Intent intent) {
            return ACTION_EDIT_PHOTO.equals(intent.getAction());
        }

        public IntentFilter buildIntentFilter() {
            IntentFilter retVal = new IntentFilter();
            retVal.addAction(ACTION_EDIT_PHOTO);
            return retVal;
        }

        public Integer getPhotoId(Intent intent) {
            // Returns -1 when the extra is absent, which callers treat as no photo.
            return intent.getIntExtra(EXTRA_PHOTO_ID, -1);
        }

        public Bitmap getPhotoBitmap(Intent intent) {
            Bitmap retVal = null;

            int photoId = intent.getIntExtra(EXTRA_PHOTO_ID, -1);
            // A missing or negative id skips the cache and returns null; otherwise mContext must
            // already be set for the lookup.
            if (photoId >= 0) {
                ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(mContext);
                retVal = bigBitmapImageCache.getBitmap(new Integer(photoId).toString());
            }

            return retVal;
        }
    }
}
