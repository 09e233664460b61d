/*
 * Owns at most one open hardware camera for the app and configures it once when opening it.
 * safeCameraOpen prefers the front camera in avatar mode and the back one otherwise, falling back
 * to the other facing when the preferred one is missing. It then applies orientation, picture and
 * preview sizes, JPEG quality, flash, focus and shutter sound settings. Later calls return the
 * same instance until stopPreviewAndFreeCamera releases it.
 */
package io.heirloom.app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.util.List;

public class CameraManager {

    private static boolean DEBUG = false;
    private static String LOG_TAG = CameraManager.class.getSimpleName();

    /**
     * The caps are pixel counts, not bytes: 12,582,912 pixels for pictures and 2,097,152 for
     * previews.
     */
    private static final int MAX_PICTURE_SIZE = 12 * 1024 * 1024;
    private static final int MAX_PREVIEW_SIZE = 2 * 1024 * 1024;
    private static final int JPEG_QUALITY = 90;
    /**
     * This focus mode is applied only when the camera lists it as supported.
     */
    private static final String DESIRED_FOCUS = "continuous-picture";

    // The largest camera resolution (width/height aspect ratio) difference to
    // consider when choosing Picture and Preview sizes.
    private static final float ASPECT_TOLERANCE = 0.02f;

    private Camera mCamera = null;
    /**
     * Index of the last camera chosen; it keeps its value even when opening failed.
     */
    private int mCameraId = 0;

    public CameraManager() {
    };

    public boolean isCameraEnabled(Context context){
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * If a camera is already open, it is returned as is, without reconfiguring it for the
     * requested mode. A RuntimeException from opening or configuring is swallowed, and the result
     * is whatever mCamera holds afterwards. Null means no camera id was found or the open failed.
     */
    public Camera safeCameraOpen(Activity activity, boolean avatarMode) {

        Camera retVal = null;
        if (mCamera != null) {
            retVal = mCamera;
        } else {
            int primaryCameraId = avatarMode ? getFrontFacingCameraId() : getBackFacingCameraId();
            mCameraId = primaryCameraId;

            if (mCameraId < 0) {
                mCameraId = avatarMode ? getBackFacingCameraId() : getFrontFacingCameraId();
            }

            if (mCameraId < 0){
                retVal = null;
            }
            else{
                try {
                    mCamera = Camera.open(mCameraId); // attempt to get a Camera instance
                    initCameraParams(activity, mCameraId, mCamera);
                } catch (RuntimeException e) {
                }

                retVal = mCamera;
            }
        }


        return retVal;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    public void stopPreviewAndFreeCamera() {

        if (mCamera != null) {
            // Call stopPreview() to stop updating the preview surface.
            mCamera.stopPreview();

            // Important: Call release() to release the camera for use by other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();

            mCamera = null;
        }
    }

    /**
     * True only when the focus mode reads exactly auto, so a camera set to continuous-picture by
     * initCameraFocus gives false. Any exception while reading parameters also gives false.
     */
    public boolean shouldAutoFocus() {
        boolean retVal = false;

        if (mCamera != null) {
            try {
                retVal = Parameters.FOCUS_MODE_AUTO.equals(mCamera.getParameters().getFocusMode());
            } catch (Exception e) {
            }
        }

        return retVal;
    }

    /**
     * A null callback is rejected even when no camera is open; with no camera the call does
     * nothing else.
     */
    public void autoFocus(AutoFocusCallback cb) {
        if (cb == null) {
            throw new IllegalArgumentException("callback");
        }

        if (mCamera != null) {
            mCamera.autoFocus(cb);
        }
    }

    /**
     * Restarts the preview and cancels any autofocus in progress; does nothing without a camera.
     */
    public void restartCamera() {
        if (mCamera != null) {
            mCamera.startPreview();
            mCamera.cancelAutoFocus();
        }
    }

    private int getBackFacingCameraId() {
        return getFacingCameraId(CameraInfo.CAMERA_FACING_BACK);
    }

    private int getFrontFacingCameraId() {
        return getFacingCameraId(CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the lowest camera index with the given facing, or -1 when no camera has it; the loop
     * stops at the first match.
     */
    private int getFacingCameraId(int facing) {
        int retVal = -1;

        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                retVal = i;
                break;
            }
        }

        return retVal;
    }

    /**
     * Most settings go onto one Parameters object that takes effect only in the single
     * setParameters call at the end. Display orientation and shutter sound are set on the camera
     * directly.
     */
    private void initCameraParams(Activity activity, int cameraId, Camera camera) {

        Camera.Parameters params = camera.getParameters();

        initCameraDisplayOrientation(activity, cameraId, camera, params);
        initCameraPictureSize(params);
        initCameraPreviewSize(params);
        initCameraJpegQuality(params);
        initCameraFlash(activity, params);
        initCameraFocus(params);
        initCameraShutterSound(cameraId);

        camera.setParameters(params);
    }

    /**
     * Acts on mCamera rather than on a parameter, so it relies on safeCameraOpen storing the
     * camera before configuring it.
     */
    private void initCameraShutterSound(int cameraId) {

        // Disable the camera shutter sound where the device allows it.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            if (info.canDisableShutterSound) {
                mCamera.enableShutterSound(false);
            }
        }
    }

    private void initCameraFocus(Camera.Parameters params) {

        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(DESIRED_FOCUS)) {
            params.setFocusMode(DESIRED_FOCUS);
        }
    }

    /**
     * Flash is forced off only when the device reports a flash and the camera lists flash modes.
     */
    private void initCameraFlash(Context context, Camera.Parameters params) {

        boolean hasFlash = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (hasFlash) {
            List<String> flashModes = params.getSupportedFlashModes();
            if (flashModes != null) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    }

    /**
     * Example: a back camera with sensor orientation 90 and display rotation 0 gives (90 - 0 +
     * 360) % 360 = 90. A front camera with orientation 270 and rotation 0 gives (270 + 0) % 360 =
     * 270, then (360 - 270) % 360 = 90, compensating for the mirrored preview.
     */
    private void initCameraDisplayOrientation(Activity activity, int cameraId,
                                              Camera camera, Camera.Parameters params) {

        int result = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        android.view.Display display = activity.getWindowManager().getDefaultDisplay();

        int degrees = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
        // The JPEG rotation undoes the front-camera flip: a display orientation of 90 gives (360 -
        // 90) % 360 = 270. The back camera uses the display value as is.
        params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - result) % 360 : result);
    }

    private void initCameraPictureSize(Camera.Parameters params) {
        if (DEBUG){
            Log.d(LOG_TAG, "Selecting best picture size...");
        }
        Size defaultPictureSize = params.getPictureSize();
        List<Size> supportedPictureSizes = params.getSupportedPictureSizes();
        Size picSize = optimalCameraSize(defaultPictureSize, supportedPictureSizes, MAX_PICTURE_SIZE);
        params.setPictureSize(picSize.width, picSize.height);
    }

    private void initCameraPreviewSize(Camera.Parameters params) {
        if (DEBUG){
            Log.d(LOG_TAG, "Selecting best preview size...");
        }
        Size defaultPreviewSize = params.getPreviewSize();
        List<Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        Size previewSize = optimalCameraSize(defaultPreviewSize, supportedPreviewSizes, MAX_PREVIEW_SIZE);
        params.setPreviewSize(previewSize.width, previewSize.height);
    }

    private void initCameraJpegQuality(Camera.Parameters params) {
        params.setJpegQuality(JPEG_QUALITY);
    }

    /**
     * Starts from the default size and replaces it only with a strictly larger candidate that fits
     * the cap and whose aspect ratio is within 0.02 of the default's. Ties keep the earlier size,
     * and the default stays even when it exceeds the cap. Example with a 2,097,152 cap and default
     * 640x480: 1280x960 (1,228,800 pixels, aspect 1.333) is taken. 1920x1080 is skipped for its
     * 1.778 aspect, and 2048x1536 for its 3,145,728 pixels.
     */
    private Size optimalCameraSize(Size defaultSize, List<Size> supportedSizes, int maxSizeInPixels) {

        Size retVal = defaultSize;

        int pixels = defaultSize.width * defaultSize.height;
        // Holds the width of the current choice and is used only for logging.
        int size = defaultSize.width;
        int height = defaultSize.height;
        float aspect = (float) size / height;

        if (DEBUG){
            Log.d(LOG_TAG, "Default size: " + size + "x" + height + " (aspect=" + aspect + ")");
            Log.d(LOG_TAG, "Other supported sizes:");
        }

        for (Size candidateSize : supportedSizes) {

            int candidateWidth = candidateSize.width;
            int candidateHeight = candidateSize.height;
            float candidateAspect = (float) candidateWidth / candidateHeight;
            int candidatePixels = candidateWidth * candidateHeight;
            if (DEBUG){
                Log.d(LOG_TAG, "  " + candidateWidth + "x" + candidateHeight + " (aspect=" + candidateAspect + ")");
            }

            // try to stay under the max size and take the largest options...

            boolean withinMaxSize = candidatePixels <= maxSizeInPixels;
            boolean matchesDefaultAspect = Math.abs(candidateAspect - aspect) < ASPECT_TOLERANCE;
            boolean largerThanSelected = candidatePixels > pixels;

            if (largerThanSelected && withinMaxSize && matchesDefaultAspect) {
                pixels = candidatePixels;
                size = candidateWidth;
                height = candidateHeight;
                retVal = candidateSize;
            }
        }

        if (DEBUG){
            Log.d(LOG_TAG, "Selected size: " + size + "x" + height + " (aspect=" + (float)size/height + ")");
        }

        return retVal;
    }
}
