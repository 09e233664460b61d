package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.avatars.AvatarTaskBuilder;
import io.heirloom.app.camera.CameraManager;
import io.heirloom.app.camera.CameraShutterCallback;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.IPhotoProcessing;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.CaptureSession;
import io.heirloom.app.content.EditSession;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.Upload;
import io.heirloom.app.fragments.AcceptAvatarFragment;
import io.heirloom.app.fragments.AcceptFragment;
import io.heirloom.app.fragments.CameraRollImagePickerFragment;
import io.heirloom.app.fragments.CaptureFragment;
import io.heirloom.app.fragments.ReviewPromptDialogFragment;
import io.heirloom.app.fragments.ShareCapturedPictureFragment;
import io.heirloom.app.fragments.UploadErrorDialogFragment;
import io.heirloom.app.images.AbstractImageInterfaceAsyncTask;
import io.heirloom.app.images.CacheBitmapUtils;
import io.heirloom.app.images.EditController;
import io.heirloom.app.images.IEditController;
import io.heirloom.app.images.ImportPhotoBytesAsyncTask;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksManager;
import io.heirloom.app.uploads.ChunkedUploadUtils;
import io.heirloom.app.uploads.UploadTaskBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles Camera Roll import and Capture from camera
 */
public class CaptureActivity extends FragmentContainerActivity
                             implements Camera.PictureCallback,
                                        ImportPhotoBytesAsyncTask.IListener,
                                        GenericBroadcastReceiver.IListener,
                                        IEditController,
                                        TasksManager.IObserver {
    public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {
        public Intent buildIntent(final Context context) {
            return super.buildIntentForFragment(context, CaptureActivity.class, CaptureFragment.class);
        }
    }

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_PERF = false;
    private static final String  LOG_TAG = CaptureActivity.class.getSimpleName();

    /**
     * A positive long id imports that media-store image on resume; 0 or a missing extra imports
     * nothing.
     */
    public static final String BUNDLED_EXTRA_CONTENT_IMAGE_ID  = "bundled_extra_content_image_id";
    public static final String BUNDLED_EXTRA_CONTENT_AVATAR_MODE  = "bundled_extra_avatar_mode";

    private static final boolean PASS_THROUGH_DISABLED = false; // recipe process the canonical bitmap

    private static final boolean PASS_THROUGH_ENABLED = true; // do not recipe process canonical bitmap

    private static final int    SHARE_PREVIEW_QUALITY = 95;
    private static final int    SHARE_PREVIEW_ACTION = 1;
    private static final String SHARE_INTENT_EXTRA_FILE_PATH = "io.heirloom.app.SHARE_INTENT_EXTRA_FILE_PATH";

    /**
     * External storage is queried first, so an id that exists in both tables resolves to the
     * external image.
     */
    private static final Uri[]  IMAGES_CONTENT_URIS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
    };

    private Photo      mCurrentPhoto = null;
    private Upload     mCurrentUpload = null;
    private CaptureSession mCaptureSession = null;

    private CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder mCameraRollImagePickerIntentBuilder = new CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder();
    private BroadcastReceiver mCameraRollImagePickerReceiver = null;
    private boolean mTakingPicture = false;
    private CameraShutterCallback mShutterCallback = new CameraShutterCallback(this);
    private boolean mTakePictureClicked = false;
    /**
     * 0 means no timeline post is open.
     */
    private long mImageProcessingPostId = 0;
    private Uri mSharePreviewUri;
    private EditController mEditController = null;
    private int mAcceptMode = AcceptFragment.IHeaderModes.CAPTURE_ACCEPT;
    private OrientationEventListener mOrientationListener = null;
    private boolean mHandlingExternalRequest;

    /**
     * Returns null for null or for any object that is not a CaptureActivity or a subclass of it.
     */
    public static CaptureActivity from(final Object object) {
        return object != null
                && CaptureActivity.class.isAssignableFrom(object.getClass())
                ? (CaptureActivity)object
                : null;
    }

	@Override
	protected int getContentViewLayout() {
		return R.layout.activity_capture;
	}

	@Override
    public boolean onKeyDown(
            final int keyCode,
            final KeyEvent event) {
	    // Back is only tracked when the capture fragment is present; the key is always passed on
	    // to super.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        CaptureFragment captureFragment = getCaptureFragment();
	        if (captureFragment != null) {
	            // Track the analytics event
	            trackCaptureCancelled();
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // camera roll picker intent listener
        mCameraRollImagePickerReceiver = mCameraRollImagePickerIntentBuilder.registerBroadcastReceiver(this, this);

        mEditController = new EditController(this);

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                CaptureActivity.this.onOrientationChanged(orientation);
            }
        };
    }

    @Override
    public void onDestroy() {
        // unregister broadcast receivers
        if (mCameraRollImagePickerReceiver != null) {
            // Pairs with the registration in onCreate.
            unregisterReceiver(mCameraRollImagePickerReceiver);
            mCameraRollImagePickerReceiver = null;
        }

        if (mEditController != null) {
            mEditController.releaseImageMemory();
        }

        mOrientationListener = null;
	    super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // initialize our data
        initCaptureSession();
        initEditSession();

        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }
    }

    /**
     * Save our state
     */
    @Override
    public void onStop() {
        // save the current state
        saveCaptureSession();
        saveEditSession();

        // Matches the enable call in onStart, so orientation events only arrive while the activity
        // is visible.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        super.onStop();
    }

    /**
     * When the activity resumes, a pending camera roll image is processed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // restore from persistent storage
        initCaptureSession();
        initEditSession();

        // process the pending camera roll image, if any
        mHandlingExternalRequest = checkForExternalImageToProcess();
        // Imports whenever the session holds a positive id. That id comes either from the picker
        // broadcast received while this activity was paused or from the launch intent.
        onProcessCameraRollImageId();
    }

    public void onTakePictureButtonClicked() {
        // track this
        trackTakePicture();

        // take the picture
        mAcceptMode = AcceptFragment.IHeaderModes.CAPTURE_ACCEPT;

        CameraManager cameraManager = AppHandles.getCameraManager(this);
        boolean shouldAutoFocus = cameraManager.shouldAutoFocus();
        if (shouldAutoFocus) {
            // The shot is taken from the autofocus callback, and only while this flag is still
            // set.
            mTakePictureClicked = true;
            cameraManager.autoFocus(new CaptureAutoFocusCallback(this));
        } else {
            takePicture();
        }
    }

    public void onImportFromCameraRollClicked() {
        mAcceptMode = AcceptFragment.IHeaderModes.CAMERAROLL_ACCEPT;
        CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder intentBuilder = new CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder();
        Intent intent = intentBuilder.buildIntent(this, new AbstractPickerActivity.Config());
        startActivity(intent);
    }

    /**
     * Only the in-memory session changes here; it is written out in onStop.
     */
    synchronized public void onToggleBypassClicked() {
        // update our session for persitent storage
        mCaptureSession.mBypassEnabled = !mCaptureSession.mBypassEnabled;
    }

    /**
     * Get the current capture session
     * @return the capture session
     */
    public CaptureSession getCaptureSession() {
        // init our data
        initCaptureSession();

        return mCaptureSession;
    }

    /**
     * Reset our state
     */
    synchronized public void resetCaptureSession() {
        // reset our capture session data
        CaptureSession captureSession = new CaptureSession.Builder()
                .withDefault()
                .withSession(mCaptureSession)
                .build();

        // keep track of it
        mCaptureSession = captureSession;
    }

    @Override
    public void onCancelButtonClicked() {
        // release the edit image memory
        if (mEditController != null) {
            mEditController.releaseImageMemory();
        }

        // get the camera manager
        AppHandles.getCameraManager(this).restartCamera();

        // blow away the current photo
        deleteCurrentPhoto();

        // tell the activity that we have ended a photo
        onPhotoEnded();

        // pop the back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();

        // nothing more to do here.
    }

    @Override
    public void onAcceptButtonClicked(final Bitmap previewBitmap) {
        // set the image recipe
        if (mEditController == null) {
            throw new IllegalStateException("EditController is null");
        }
    	// The recipe must be read before releaseImageMemory below. mCurrentPhoto must already have
    	// been reserved by an import.
    	mCurrentPhoto.mRecipe = mEditController.getImageRecipe();

        // now that we have acquired the image recipe, blow away any reference to the image
        mEditController.releaseImageMemory();

        // blow away the files marked for blowing away 
        PhotoLibrary.deleteFilesForPhotosThatHaveBeenUploaded(this);
    	
    	// now use this recipe and this canonical bitmap to generate a
    	// small bitmap to use for show and to send to the server.
    	PhotoLibrary.scaleBitmapToThumbnailAndSave(this, mCurrentPhoto, previewBitmap);
    	
    	// update the photo in the database
       	Uri photoUri = PhotosContentProvider.buildContentUriPhoto(
               mCurrentPhoto.mId);
       	// The photo is stored as "processing" before the upload is queued.
       	mCurrentPhoto.mProcessingState = "processing";
        ContentProviderModelUtils.update(
        		this,
        		photoUri,
        		mCurrentPhoto);

        // start the upload
    	try {
	    	startUploadAsync();
    	} catch (UserNotAuthenticatedException e) {
    	    // log this out
	    	showException(e);
	    	// Returns before any navigation, so the photo stays saved in the processing state and
	    	// the screen is left unchanged.
	    	return;
    	}

        // the lifetime of the activity depends upon if the user wants to share
        if (shouldShowShareAfterAccept()) {
            // go ahead and show the share options
            showShareAfterAccept();
        } else {
            // if this is coming from external - finish now since we are done.
            if (isHandlingExternalRequest()) {
                // finish() does not return, so execution continues to the alert check and the
                // switch back to capture.
                finish();
            }

            // give the MylestonedAlertActivity a chance to intercept
            // if so, nothing else to do here.
            if (MylestonedAlertActivity.gotoMylestonedAlertActivity(this)) {
                return;
            }
            
            // now show the capture after accept
            showCaptureAfterAccept();
        }
    }

    public void onAcceptAvatarClicked(final Bitmap resultBitmap) {
    	// first, update the disk file
        updateDiskFile(resultBitmap);

    	// set the image recipe
    	mCurrentPhoto.mRecipe = "";
    	
    	// update the photo in the database
       	mCurrentAvatarPhotoUri = PhotosContentProvider.buildContentUriPhoto(mCurrentPhoto.mId);
        ContentProviderModelUtils.update(
        		this,
        		mCurrentAvatarPhotoUri,
        		mCurrentPhoto);

        // start the upload
    	try {
	    	startAvatarUploadAsync();
    	} catch (UserNotAuthenticatedException e) {
    	    // log this out
	    	showException(e);
	    	return;
    	}
        
    	// construct the result
        if (!TextUtils.isEmpty(mCurrentPhoto.mUriOriginalLocal)) {
        	Intent resultData = new Intent();
            resultData.putExtra("result_image_url", mCurrentPhoto.mUriOriginalLocal);
        	setResult(RESULT_OK, resultData);
        }
        
    	// and done.
        finish();
    }


    private Uri                  mCurrentAvatarPhotoUri = null;
    private void updateDiskFile(final Bitmap resultBitmap) {

        try {
            // append is false, so the existing file is truncated. Write failures are ignored, and
            // the upload proceeds with the file as it stands.
            FileOutputStream out = new FileOutputStream(
                    new File(Uri.parse(mCurrentPhoto.mUriOriginalLocal).getPath()), false);

            try {
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);

                out.flush();
            } finally {
                out.close();
            }
        } catch (final FileNotFoundException e) {
            // do nothing
        } catch (final IOException e) {
            // do nothing
        }
    }


    @Override
    public void onShareButtonClicked(final Bitmap previewBitmap) {
       // Kept in a field because onActivityResult deletes this media row once the chooser returns.
       mSharePreviewUri = saveBitmapToMediaStore(previewBitmap);

        // share the preview
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, mSharePreviewUri);
        intent.putExtra(Intent.EXTRA_TEXT, "#heirloom");

        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, "Share Image");
        startActivityForResult(chooser, SHARE_PREVIEW_ACTION);
    }

    @Override
    public void onFilterClicked(final String urlToPreview) {
        if (mEditController != null) {
            mEditController.onFilterClicked(urlToPreview);
        }
    }

    @Override
    public void onToggleFiltersDrawerClicked() {
        if (mEditController != null) {
            mEditController.onToggleFiltersDrawerClicked();
        }
    }

    /**
     * Initialize the edit session
     */
    @Override
    public void initEditSession() {
        if (mEditController != null) {
            mEditController.initEditSession();
        }
    }

    /**
     * Reset our edit state
     */
    @Override
    public void reset() {
        if (mEditController != null) {
            mEditController.reset();
        }

        // reset the capture session
        resetCaptureSession();

    }

    /**
     * Get the current edit session
     * @return the edit session
     */
    @Override
    public EditSession getEditSession() {
        return mEditController != null ? mEditController.getEditSession() : null;
    }

    /**
     * Save our state
     */
    @Override
    public void saveEditSession() {
        if (mEditController != null) {
            mEditController.saveEditSession();
        }
    }

    /**
     * Forward the edit button click to the edit controller
     */
    @Override
    public void onEditButtonClicked() {
        if (mEditController != null) {
            mEditController.onEditButtonClicked();
        }
    }

    @Override
    public String getImageRecipe() {
        return mEditController != null ? mEditController.getImageRecipe() : null;
    }

    /**
     * Call this when we need to release the in memory data.
     */
    @Override
    public void releaseImageMemory() {
        if (mEditController != null) {
            mEditController.releaseImageMemory();
        }
    }

    @Override
    public void onIntent(final Context context, final Intent intent) {
        // the camera roll image picker has picked a photo
        if (mCameraRollImagePickerIntentBuilder.isIntentPicked(intent)) {
            // Only the id is stored here. The import itself starts in onResume when the picker
            // closes.
            onIntentCameraRollImagePicked(context, intent);
        }
    }

    @Override
    public void onPictureTaken(final byte[] bytes, final Camera camera) {
        // Camera shots skip recipe processing when bypass is on or the activity was opened in
        // avatar mode.
        reserveAndImportBytes(bytes, mCaptureSession.mBypassEnabled || checkAvatarMode());

        // reset the fact that we are currently taking a picture
        mTakingPicture = false;
    }

    private boolean checkAvatarMode() {
        return getIntent().getBooleanExtra(BUNDLED_EXTRA_CONTENT_AVATAR_MODE, false);
    }

    @Override
    public void onPhotoImportStarted(Context context,
                                     final ImportPhotoBytesAsyncTask task,
                                     final Photo photo) {
        // create a timeline based post that will be used to track image processing times
        mImageProcessingPostId = AppHandles.getTimeLine(context).startPost("CaptureActivity.mImageProcessingPostId");

        // Import callbacks may come from a worker thread, so fragment work is moved to the UI
        // thread. The timeline post id is set on the calling thread before that hop.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onImageProcessingStarted(photo);
            }
        });
    }

    @Override
    public void onPhotoImportEnded(final Context context,
                                   final ImportPhotoBytesAsyncTask task,
                                   final Photo photo,
                                   final Bitmap developedBitmap) {

       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onImageProcessingEnded(photo, developedBitmap);
            }
        });
    }

    /**
     * When the task is enqueued
     *
     * @param task
     */
    @Override
    public void onTaskEnqueued(final Task task) {
    }

    /**
     * When the task has started.
     *
     * @param task
     */
    @Override
    public void onTaskStarted(final Task task) {
    }

    /**
     * When the task has completed.
     *
     * @param task
     */
    @Override
    public void onTaskCompleted(final Task task) {
    	// delete the avatar if it was uploaded
    	if (mCurrentAvatarPhotoUri != null) {
    		// Any completed task, not only the avatar's, deletes the pending avatar photo row
    		// while one is recorded.
    		onAvatarUploaded();
    	}
    	
    	// if the task has failed, handle this case
    	if (task.mError) {
    		showNetworkErrorDialog();
    	}

    	// stop observing the tasks
    	TasksManager tasksManager = AppHandles.getTasksManager(this);
    	if (tasksManager != null) {
    		// After the first completed task this activity stops observing, so later uploads in
    		// the same session are not seen here.
    		tasksManager.removeObserver(this);
    	}
    }

    /**
     * When the task reports progress
     *
     * @param task
     */
    @Override
    public void onTaskProgress(final Task task) {
    }

    @Override
    public void onTaskCancelled(Task task) {
    }

    private String saveBitmapForShare(final Bitmap bitmap) {
        String retVal = null;

        File storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tempFile = null;
        try {
            tempFile = File.createTempFile("heirloom", ".jpg", storageRoot);
        } catch (final IOException e) {
            return retVal;
        }

        try {
            FileOutputStream out = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (final Exception e) {
            return retVal;
        }

        retVal = tempFile.getAbsolutePath();
        return retVal;
    }

    private Uri saveBitmapToMediaStore(final Bitmap bitmap) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "title");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row exists before any bytes are written. Write failures are only printed, and the
        // URI is returned anyway.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream outstream = null;
        try {
            outstream = getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outstream);
            outstream.close();
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return uri;
        }


    /**
     * An IntentListener for CameraRollPickerActivity callbacks
     */
    private void onIntentCameraRollImagePicked(
            final Context context,
            final Intent intent) {
        // keep track of this
        mCaptureSession.mCameraRollImageId = mCameraRollImagePickerIntentBuilder.getImageId(intent);
    }

    /**
     * Check if there is an external image to process
     */
    private boolean checkForExternalImageToProcess() {
        boolean retVal = false;

        // make sure there is a request that is not currently in progress
        if (mCaptureSession.mCameraRollImageId <= 0) {
            // get the intent values
            Intent intent = getIntent();
            mCaptureSession.mCameraRollImageId = intent.getLongExtra(BUNDLED_EXTRA_CONTENT_IMAGE_ID, 0);

            // do we have an ID?
            if (mCaptureSession.mCameraRollImageId > 0) {
                retVal = true;
            }
        }

        // done
        return retVal;
    }

    /**
     * Call this when you need to process the images
     */
    private void onProcessCameraRollImageId() {
        if (mCaptureSession.mCameraRollImageId > 0) {
            // tell the processing interface to process the bitmap
            reserveAndImportCameraRollImage(mCaptureSession.mCameraRollImageId);
        }
    }

    /**
     * Get the content uri for the image with the specified id from the media store
     * @param imageId
     * @return
     */
    private Uri getContentUriForImageId(final long imageId) {
        Uri retVal = null;
        for (Uri imagesContentUri : IMAGES_CONTENT_URIS) {
            retVal = getContentUriForImageId(imageId, imagesContentUri);
            if (retVal != null) {
                break;
            }
        }

        return retVal;
    }

    /**
     * Get the content uri for the image with the specified id from the media store
     * @param imageId
     * @param imagesContentUri
     * @return
     */
    private Uri getContentUriForImageId(final long imageId,
                                        final Uri imagesContentUri) {
        Uri retVal = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(imagesContentUri, null, MediaStore.Images.Media._ID + "=" + imageId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // DATA holds a plain file path, so Uri.parse yields a URI whose getPath() returns
                // that same path, which decodeBitmap relies on.
                String dataStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                retVal = Uri.parse(dataStr);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    private boolean shouldShowShareAfterAccept() {
    	return false;
    }

    private void showShareAfterAccept() {
        // switch backed stack to show the final share picture
        showShareCapturePicture(mCurrentPhoto);
    }

    /**
     * Go back to capture mode
     */
    private void showCaptureAfterAccept() {
        // start the camera again
        AppHandles.getCameraManager(this).restartCamera();

        // tell the activity that we have ended a photo
        onPhotoEnded();

        // pop the back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();

        // let the review prompt know that a photo was saved
        ReviewPromptDialogFragment reviewFragment = new ReviewPromptDialogFragment();
        reviewFragment.userPerformedSaveAction(this);
 }

    /**
     * Programmatically take a picture
     */
    private void takePicture() {
        // Cleared first so that a late autofocus callback does not fire another shot.
        mTakePictureClicked = false;
        // Prevents a second takePicture call while one is still pending. The flag is reset in
        // onPictureTaken.
        if (!mTakingPicture) {
            // remember that we are taking a picture
            mTakingPicture = true;

            // take the picture
            try {
                Camera camera = AppHandles.getCameraManager(this).getCamera();
                camera.takePicture(mShutterCallback, null, this);
            } catch (final Exception e) {
                // don't do anything
            }
        }
    }

    private void onAutoFocused(boolean success, Camera camera) {
        // Acts only while a shutter click is pending. A failed focus retries with no limit,
        // because the pending flag stays set until a shot is taken.
        if (mTakePictureClicked) {
            if (success) {
                // take the picture
                takePicture();
            } else {
                // CONSIDER: may n autofocus tries, then bail?
                CameraManager cameraManager = AppHandles.getCameraManager(this);
                if (cameraManager.shouldAutoFocus()) {
                    cameraManager.autoFocus(new CaptureAutoFocusCallback(this));
                }
            }
        }
    }
    /**
     * Reserve and import the bytes
     * @param bytes
     * @param passThrough
     */
    private void reserveAndImportBytes(
            final byte[] bytes,
            final boolean passThrough) {

        // make sure we have bytes
        if (bytes == null) {
            throw new IllegalArgumentException("bytes");
        }

        // reserve the photo
        mCurrentPhoto = reservePhoto();
        if (mCurrentPhoto == null) {
            throw new IllegalStateException("Could not reserve photo");
        }

        // tell the activity that we have started a photo
        onPhotoStarted();

        // kick of an async task to produce the corrected photo
        int orientation = getResources().getConfiguration().orientation;

        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config = new AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder()
    .withBytes(bytes)
                .withOrientation(orientation)
                .withPhoto(mCurrentPhoto)
                .withPassThrough(passThrough)
                .withSkipImageProcess(checkAvatarMode())
                .build();
        importPhotoAsync(config);
    }

    /**
     * Reserve a photo for the imports
     */
    private Photo reservePhoto() {
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        Photo photo = photoLibrary.reservePhoto(this);
        return photo;
    }

    /**
     * Decode the file behind the uri, scaled down to a maximum pixel count and rotated upright
     * @param dataUri
     * @return
     */
    private Bitmap decodeBitmap(final Uri dataUri) {
        Bitmap retVal = null;

        int maxPixels;
        if (checkAvatarMode()) {
            // 1024 * 1024 = 1,048,576 pixels for avatars, against 2048 * 2048 = 4,194,304
            // otherwise.
            maxPixels = 1024 * 1024;
        } else {
            maxPixels = 2048 * 2048;
        }

        // var to hold the pixel count
        int pixelCount;

        //insure we can load the original image on some of the crappier devices
        BitmapFactory.Options opts = new BitmapFactory.Options();

        //////////////////////////////////////////////////////////////////////////////////
        // First pass - the decoder can just query the raw dimensions without having to
        // load it into memory
        //////////////////////////////////////////////////////////////////////////////////
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        BitmapFactory.decodeFile(dataUri.getPath(), opts);
        // If the bounds pass cannot read the file, BitmapFactory sets outWidth and outHeight to
        // -1. The product is then 1, no scaling is applied, and the second decode returns null,
        // which sends the caller to the cached thumbnail.
        pixelCount = opts.outWidth * opts.outHeight;

        // make sure that pixels is not greater than the target
        if (pixelCount > maxPixels) {
            // scale down the image, by the power of two that the decoder honours
            int sampleSize = 1;
            while (sampleSize < Math.ceil(Math.sqrt((double)pixelCount / (double)maxPixels))) {
                sampleSize *= 2;
            }
            opts.inSampleSize = sampleSize;
        }

        //////////////////////////////////////////////////////////////////////////////
        // Second pass - now that we have a good sample size, re-decode the file
        //////////////////////////////////////////////////////////////////////////////
        opts.inJustDecodeBounds = false;
        retVal = BitmapFactory.decodeFile(dataUri.getPath(), opts);

        // re-corrrect the photo
        int rotation = PhotoLibrary.getImageRotationFromFile(dataUri.getPath());
        if (rotation != 0) {
            retVal = PhotoLibrary.rotateBitmap(retVal, rotation);
        }

        return retVal;
    }

    /**
     * Uses the same key the picker used when caching its thumbnail, so the picker's copy is found.
     */
    private Bitmap getCachedBitmap(long cameraRollImageId) {
        String cacheKey = CameraRollImagePickerFragment.LoadCameraRollThumbnailImageAsyncTask.createCacheKey(cameraRollImageId);
        CacheBitmapUtils cacheBitmapUtils = new CacheBitmapUtils();
        return cacheBitmapUtils.getBitmap(this, cacheKey);
    }

    /**
     * Import the bitmap from the content provider's cameraRollImageId
     *
     * @param cameraRollImageId the id of the photo
     */
    private void reserveAndImportCameraRollImage(final long cameraRollImageId) {
        // tell the activity that we have started a photo
        onPhotoStarted();

        Uri selectedImageUri = getContentUriForImageId(cameraRollImageId);
        if (selectedImageUri == null) {
            // This runs from onResume, so an id with no media row ends the resume with an
            // exception.
            throw new IllegalStateException("Could not get image uri for cameraRollImageId [" + cameraRollImageId + "]");
        }

        // now get a bitmap for the uri
        Bitmap bitmap = decodeBitmap(selectedImageUri);      // null if cannot decode i.e. image at sd card
        if (bitmap == null) {
            bitmap = getCachedBitmap(cameraRollImageId);    // scaled down version of image
        }

        if (bitmap == null) {
            throw new IllegalStateException("Could not get bitmap for  [" + selectedImageUri + "]");
        }

        // reserve the photo
        mCurrentPhoto = reservePhoto();
        if (mCurrentPhoto == null) {
            throw new IllegalStateException("Could not reserve photo");
        }

        // kick of an async task to produce the corrected photo
        int orientation = getResources().getConfiguration().orientation;

        // Camera roll images always use pass-through. Camera shots follow the session's bypass
        // flag instead (see onPictureTaken).
        AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config = new AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder()
                .withOrientation(orientation)
                .withPhoto(mCurrentPhoto)
                .withBitmap(bitmap)
                .withSkipImageProcess(checkAvatarMode())
                .withPassThrough(PASS_THROUGH_ENABLED)
                .withCameraRollImageId(cameraRollImageId)
                .build();

        importPhotoAsync(config);
    }

    /**
     * Initialize the data
     */
    synchronized private void initCaptureSession() {
        // Loaded at most once per instance, so the repeated calls from onStart, onResume and
        // getCaptureSession are cheap. When nothing is stored, a default row is inserted so that
        // saveCaptureSession always has a row to update.
        if (mCaptureSession == null) {
            // try to restore the session
            Uri uri = PhotosContentProvider.buildContentUriCaptureSession();
            mCaptureSession = ContentProviderModelUtils.query(
    this,
                    uri,
                    CaptureSession.class);

            // if we do not have one, build one from scratch
            if (mCaptureSession == null) {
                mCaptureSession = new CaptureSession.Builder()
                        .withDefault()
                        .build();

                // now insert the new one
                getContentResolver().insert(
                        uri,
                        mCaptureSession.toContentValues());
            }
        }
    }

    /**
     * Save our state
     */
    private void saveCaptureSession() {
        // reset the capture session
        resetCaptureSession();

        // now save it
        ContentResolver cr = getContentResolver();
        Uri uri = PhotosContentProvider.buildContentUriCaptureSession();
        cr.update(
                uri,
                mCaptureSession.toContentValues(),
                null,
                null);
    }

    /**
     * Get the AcceptFragment
     * @return
     */
    private AcceptFragment getAcceptFragment() {
        return (AcceptFragment)getFragmentForClass(AcceptFragment.class);
    }

    /**
     * Get the CaptureFragment
     * @return
     */
    private CaptureFragment getCaptureFragment() {
        return (CaptureFragment)getFragmentForClass(CaptureFragment.class);
    }

    /**
     * Get the photo processings that should be notified of photo events
     * @return
     */
    private Collection<IPhotoProcessing> getPhotoProcessings() {
        // Only fragments currently attached are included, with the accept fragment before the
        // capture fragment.
        ArrayList<IPhotoProcessing> retVal = new ArrayList<IPhotoProcessing>();

        // add all the fragments
        AcceptFragment acceptFragment = getAcceptFragment();
        if (acceptFragment != null) {
            retVal.add(acceptFragment);
        }

        CaptureFragment captureFragment = getCaptureFragment();
        if (captureFragment != null) {
            retVal.add(captureFragment);
        }

        return retVal;
    }

    /**
     * Notify the processings that a photo activity has started
     * Update all photo processings
     */
    private void onPhotoStarted() {
        // notify subscribers
        Collection<IPhotoProcessing> processings = getPhotoProcessings();
        for (IPhotoProcessing processing : processings) {
            processing.onPhotoStarted(mCurrentPhoto);
        }
    }

    /**
     * Notify the processings that a photo activity has ended
     * Update all photo processings
     */
    private void onPhotoEnded() {
        // notify subscribers one last time that we are cleaning up
        Collection<IPhotoProcessing> processings = getPhotoProcessings();
        for (IPhotoProcessing processing : processings) {
            processing.onPhotoEnded(mCurrentPhoto);
        }

        // now reset ourselves
        reset();
    }

    /**
     * Notify the processings that image processing has started
     * @param photo
     */
    private void onImageProcessingStarted(final Photo photo) {

        // notify subscribers
        Collection<IPhotoProcessing> processings = getPhotoProcessings();
        for (IPhotoProcessing processing : processings) {
            processing.onImageProcessingStarted(photo);
        }
    }

    /**
     * Complete processing of the image
     * @param photo
     */
    private void onImageProcessingEnded(final Photo photo, final Bitmap developedBitmap) {

        // collect the subscribers to notify
        ArrayList<IPhotoProcessing> processings = new ArrayList<IPhotoProcessing>();

        // always send to the capture fragment
        CaptureFragment captureFragment = getCaptureFragment();
        if (captureFragment != null) {
            processings.add(captureFragment);
        }

        // In avatar mode only the capture fragment is told that processing ended; the avatar
        // fragment receives its bitmap directly.
        if (!checkAvatarMode())
            {
            AcceptFragment acceptFragment = showAccept(photo, developedBitmap);   // fully loaded accept fragment
            if (acceptFragment != null) {
                processings.add(acceptFragment);
            }
            }
        else
            {
            showAcceptAvatar(photo, developedBitmap);
            }

        // notify all the subscribers
        for (IPhotoProcessing processing : processings) {
            processing.onImageProcessingEnded(photo);
        }

        // the photo should be released from the timeline
        AppHandles.getTimeLine(this).endPost(mImageProcessingPostId);
        // 0 means no timeline post is open.
        mImageProcessingPostId = 0;

        // tell the shutter callback that the import is complete
        mShutterCallback.importComplete();
    }
    
    /**
     * Start the upload
     * @throws UserNotAuthenticatedException 
     */
    private void startAvatarUploadAsync() throws UserNotAuthenticatedException {
        // insert the upload
        Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mCurrentPhoto.mId);
        // Avatar uploads always go through S3, regardless of the uploader setting.
        mCurrentUpload = Upload.S3Upload(photoUri);

        ContentResolver cr = getContentResolver();
        Uri uploadUri = cr.insert(
                PhotosContentProvider.buildContentUriUploads(),
                mCurrentUpload.toContentValues());

        // build the upload task
        Task uploadTask = new AvatarTaskBuilder().
                build(this, uploadUri);

        // queue it up
        TasksManager tasksManager = AppHandles.getTasksManager(this);
        tasksManager.enqueue(this, uploadTask);
        tasksManager.addObserver(this);

        // start the task manager
        tasksManager.startProcessing(this);
    }

    /**
     * Start the upload
     * @throws UserNotAuthenticatedException 
     */
    private void startUploadAsync() throws UserNotAuthenticatedException {
        // check the config to see if we should use http or S3 upload
        String uploaderEnabledStr = AppHandles.getAppConfigManager(this)
                .getAppConfigValueAsString(this, "Settings.Uploader.Enabled", "false");
        // Only the exact string "true" selects the chunked HTTP path. Any other value, including a
        // missing key, uploads via S3.
        boolean uploaderEnabled = uploaderEnabledStr.equals("true");

        if (!uploaderEnabled) {
            // upload via S3
            trackStartUpload("S3");

            // S3 upload
            // insert the upload
            Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mCurrentPhoto.mId);
            mCurrentUpload = Upload.S3Upload(photoUri);
            enqueueUploadTask(); // upload is ready
        } else {
            // upload via HTTP
            // request a chunked upload; fall back to S3 if the request fails
            RequestBuilder requestBuilder = AppHandles.getRequestBuilder(this);

            // get the internal path
            AppHandles.getPhotoLibrary(this);
            File photoFile = PhotoLibrary.fileFromUriString(mCurrentPhoto.mUriOriginalLocal);
            int numChunks = ChunkedUploadUtils.numberOfChunks(this, photoFile);

            // parse out the mStorageKey
            String[] keyParts = mCurrentPhoto.mStorageKey.split("\\.");
            if (keyParts.length != 2) {
                throw new IllegalStateException("Invalid storage key");
            }

            // this is a chunked upload
            trackStartUpload("Chunked");

            // make the request
            Request uploaderRequest = requestBuilder.buildRequestPostUpload(
                    this,
                    keyParts[0],
                    numChunks,
                    new Response.Listener<Upload>() {
                        @Override
                        public void onResponse(final Upload uploadResponse) {
                            // create the chunked upload task
                            try {
                                // this is a http style chunked upload
                                Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mCurrentPhoto.mId);
                                // The response arrives later on the request queue's callback
                                // thread. mCurrentPhoto is read at that moment, not when the
                                // request was built.
                                uploadResponse.mPhotoUri = photoUri.toString();
                                mCurrentUpload = uploadResponse;

                                // queue up the task
                                enqueueUploadTask();

                            } catch (final UserNotAuthenticatedException e) {
                                // don't do anything
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(final VolleyError error) {
                            // chunk upload failed, fallback to S3
                            trackStartUpload("S3-Fallback");

                            try {
                                Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mCurrentPhoto.mId);
                                mCurrentUpload = Upload.S3Upload(photoUri);

                                enqueueUploadTask();
                            } catch (UserNotAuthenticatedException e) {
                                trackUploadFailure();
                            }
                        }
                    });

            // queue up the request
            RequestQueue requestQueue = AppHandles.getRequestQueue(this);
            requestQueue.add(uploaderRequest);
        }
    }

    /**
     * Insert the current upload into the db and queue up its upload task
     * @throws UserNotAuthenticatedException
     */
    private void enqueueUploadTask() throws UserNotAuthenticatedException {
        // insert the upload into the db
        ContentResolver cr = this.getContentResolver();
        Uri uploadUri = cr.insert(
                PhotosContentProvider.buildContentUriUploads(),
                mCurrentUpload.toContentValues());

        // build and queue up the upload task
        Task uploadTask = new UploadTaskBuilder().
                build(this, uploadUri);

        // enqueue the upload task
        TasksManager tasksManager = AppHandles.getTasksManager(this);
        // The observer is registered before enqueueing. onTaskCompleted removes it again after the
        // first completed task.
        tasksManager.addObserver(this);
        tasksManager.enqueue(this, uploadTask);

        // start the task manager
        tasksManager.startProcessing(this);
    }

    /**
     * @param config  the configuration of the photo that needs to be imported in the user's photo folder.
     */
    private void importPhotoAsync(
            final AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config) {
        ImportPhotoBytesAsyncTask asyncTask = new ImportPhotoBytesAsyncTask(this, config, this);
        // Uses the thread pool rather than the default serial executor, so this import does not
        // wait behind other AsyncTasks.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Delete the current photo
     */
    private void deleteCurrentPhoto() {
        // Does nothing when no photo is reserved. Otherwise the local copy is deleted and the
        // field cleared.
        if (mCurrentPhoto != null) {
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
            photoLibrary.deleteLocalPhoto(
    this,
                    mCurrentPhoto);
            mCurrentPhoto = null;
        }
    }

    /**
     * Show the accept fragment
     * @param photo
     * @param developedBitmap
     * @return
     */
    private AcceptFragment showAccept(
            final Photo photo,
            final Bitmap developedBitmap) {
        AcceptFragment acceptFragment = new AcceptFragment();
        acceptFragment.setEditController(this);
        acceptFragment.setPhoto(photo);
        acceptFragment.setPreviewBitmap(developedBitmap);
        // 0 when the shutter started the flow, 1 when the camera roll button did. An import
        // started from onResume keeps whatever value was set last.
        acceptFragment.setHeaderMode(mAcceptMode);

        // make sure we replace with a named fragment to profit from on the fly
        // lookups for fragment objects by their tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(getFragmentContainerId(), acceptFragment, acceptFragment.getClass().getCanonicalName())
                .addToBackStack(null)
                .commit();

        // Force exection of all the pending transactions on execute pending transactions
        // in order to make sure that the fragment views are fully initialized.
        fragmentManager.executePendingTransactions();

        // provide a reference to the edit fragment. we treat it as an interface.
        if (mEditController != null) {
            // Handed over only after executePendingTransactions, so the fragment's views already
            // exist.
            mEditController.setEditFragment(acceptFragment);
        }

        return acceptFragment;
    }

    /**
     * Show the accept avatar fragment
     *
     * @return
     */
    private AcceptAvatarFragment showAcceptAvatar(
            final Photo photo,
            final Bitmap bitmap) {
        AcceptAvatarFragment acceptFragment = new AcceptAvatarFragment();
        acceptFragment.setPhoto(photo, bitmap);

        // make sure we replace with a named fragment to profit from on the fly
        // lookups for fragment objects by their tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(getFragmentContainerId(), acceptFragment, acceptFragment.getClass().getCanonicalName())
                .addToBackStack(null)
                .commit();

        // Force exection of all the pending transactions on execute pending transactions
        // in order to make sure that the fragment views are fully initialized.
        fragmentManager.executePendingTransactions();

        return acceptFragment;
    }

    /**
     * Show the share captured picture fragment
     * @param photo
     * @return
     */
    private ShareCapturedPictureFragment showShareCapturePicture(final Photo photo) {
        ShareCapturedPictureFragment shareCapturedPictureFragment = new ShareCapturedPictureFragment();
        shareCapturedPictureFragment.setPhoto(photo);

        // make sure we replace with a named fragment to profit from on the fly
        // lookups for fragment objects by their tag.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(getFragmentContainerId(),
                         shareCapturedPictureFragment,
                         shareCapturedPictureFragment.getClass().getCanonicalName())
                .addToBackStack(null)
                .commit();

        // Force exection of all the pending transactions on execute pending transactions
        // in order to make sure that the fragment views are fully initialized.
        fragmentManager.executePendingTransactions();

        return shareCapturedPictureFragment;
    }

    /**
     * Track the taking of a picture
     */
    private void trackTakePicture() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Capture.Actions.shutter")
                .build();
        trackAnalyticsEvent(event);
    }

    public boolean isHandlingExternalRequest() {
    	return mHandlingExternalRequest;
    }
    
    /**
     * Track the cancellaion of a capture session
     */
    private void trackCaptureCancelled() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Capture.Actions.close")
                .build();
        trackAnalyticsEvent(event);
    }

    /**
     * Track the start of an upload
     * @param uploadType
     */
    private void trackStartUpload(String uploadType) {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("StartUpload")
                .withParamValue("UploadType", uploadType)
                .build();
        trackAnalyticsEvent(event);
    }

    /**
     * Track an error in the upload phase
     */
    private void trackUploadFailure() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("UploadFailure")
                .build();
        trackAnalyticsEvent(event);
    }


    /**
     * When an intent is started for result.
     * @param requestCode the request code.
     * @param resultCode the result code.
     * @param data the intent data.
     */
    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        // filter based on request code
        if (requestCode == SHARE_PREVIEW_ACTION) {
            // just remove the previous image.
            getContentResolver().delete(mSharePreviewUri, null, null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onOrientationChanged(final int orientationDegrees) {
        // make sure we have a valid orientation
        if (orientationDegrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            // The listener reports ORIENTATION_UNKNOWN when the device lies close to flat. In that
            // case the last rotation set on the camera is kept.
            return;
        }

        // set the parameter
        try {
            CameraManager cameraManager = AppHandles.getCameraManager(this);
            int cameraId = cameraManager.getCameraId();
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(cameraId, info);

            // round ot the closest 90
            int roundedDegrees = (orientationDegrees + 45) / 90 * 90;
            int rotation;

            // reverse for the front facing camera
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front camera is mirrored, so the device angle is subtracted instead of
                // added. Adding 360 keeps the value non-negative before the modulo. For example, a
                // sensor orientation of 270 with the device at 90 gives (270 - 90 + 360) % 360 =
                // 180.
                rotation = (info.orientation - roundedDegrees + 360) % 360;
            } else {  // back-facing
                // For example, a back camera with a sensor orientation of 90 and the device at 270
                // gives (90 + 270) % 360 = 0.
                rotation = (info.orientation + roundedDegrees) % 360;
            }

            // now update the camera
            Camera camera = cameraManager.getCamera();
            android.hardware.Camera.Parameters parameters = camera.getParameters();
            parameters.setRotation(rotation);
            camera.setParameters(parameters);
        } catch (final Exception e) {
            // do nothing - cannot access camera.
        }
    }
    
    private void onAvatarUploaded() {
    	// delete the uri
        ContentResolver cr = getContentResolver();
        cr.delete(mCurrentAvatarPhotoUri, null, null);
        // Cleared so that later task completions do not delete the row again.
        mCurrentAvatarPhotoUri = null;
    }

    private void showNetworkErrorDialog() {
        UploadErrorDialogFragment fragment = new UploadErrorDialogFragment();
        // Uses the platform fragment manager, unlike the support manager used for the other
        // fragments.
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Holds the activity weakly so that a pending focus callback does not keep it alive. If the
     * activity has been collected, the result is dropped.
     */
    private static class CaptureAutoFocusCallback implements android.hardware.Camera.AutoFocusCallback {
        private WeakReference<CaptureActivity> mActivityRef = null;

        public CaptureAutoFocusCallback(final CaptureActivity activity) {
            mActivityRef = new WeakReference<CaptureActivity>(activity);
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            CaptureActivity activity = mActivityRef.get();
            if (activity != null) {
                activity.onAutoFocused(success, camera);
            }
        }
    }
}
