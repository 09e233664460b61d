/*
 * Hosts the camera capture screen. On each start it reads avatar mode from the activity intent,
 * puts the take-picture controls in place, sets the avatar mask, and shows the tutorial the first
 * time. It then checks permissions. A granted storage permission is forwarded to the controls
 * fragment, and a granted camera permission opens the camera on a background task whose callback
 * hands the camera to the capture view. Photo-processing callbacks hide the controls and move the
 * display state from camera to progress. The controls must be added before permissions are
 * handled, because the storage path finds them by tag.
 */
package io.heirloom.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.camera.CameraCaptureView;
import io.heirloom.app.camera.OpenCameraAsyncTask;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.IPhotoProcessing;
import io.heirloom.app.content.Photo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CaptureFragment extends BaseFragment implements OpenCameraAsyncTask.IListener, IPhotoProcessing {

    private static final String LOG_TAG = CaptureFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    // Private Static Properties ----------------------------------------------

    private static final String SHARED_PREFERENCES_NAME = "capture_preferences";
    /**
     * Holds true until the tutorial has been shown once; a missing value counts as the first time.
     */
    private static final String FIRST_PICTURE_KEY = "first_picture_key";

    // Permissions Request Code
    public static final int REQUEST_PERMISSIONS_CODE = 101;

    // Instance Properties

    /**
     * Keeps track of the current display state.
     */
    private int mDisplayState = IDisplayStates.CAMERA;
    /**
     * Read from the activity intent on each start, before the mask and tutorial use it.
     */
    private boolean mAvatarMode;

    /**
     * The task calls back through this fragment as its listener; the reference is dropped in
     * onDestroy.
     */
    private OpenCameraAsyncTask mOpenCameraAsyncTask = null;

    // Methods ----------------------------------------------------------------

    // Implementation: BaseFragment

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_capture;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View retVal = inflater.inflate(R.layout.fragment_capture, container, false);

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        mAvatarMode = checkForAvatarMode();

        // Must come before handlePermissions, since a granted storage permission looks up the
        // controls fragment by tag.
        showTakePictureControls();
        setupAvatarMask();

        showDisplayState(IDisplayStates.CAMERA);

        // The tutorial appears at most once and never in avatar mode; the preference is cleared
        // before the tutorial is added.
        if (!mAvatarMode && getIsFirstTimeTakingPicturePreference()) {
            setIsFirstTimeTakingPicturePreference(false);
            showTutorial();
        }

        // Runs on every start, so the camera task is started again each time the fragment starts
        // with camera permission granted.
        handlePermissions();
    }

    @Override
    public void onDestroy() {
        mOpenCameraAsyncTask = null;
        super.onDestroy();
    }

    // Private
    private void showTutorial() {

        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        // Added to the activity's container rather than as a child of this fragment, with a
        // back-stack entry so that Back removes it. commitAllowingStateLoss does not throw if the
        // activity state has already been saved.
        fragmentManager.beginTransaction()
                .add(R.id.activity_fragment_container_container, CaptureTutorialFragment.getInstance(), "capture_tutorial")
                .addToBackStack(null)
                .commitAllowingStateLoss();

    }

    // Implementation: OpenCameraAsyncTask.IListener

    @Override
    public void onCameraOpenSuccess(Camera camera) {
        // A null camera throws IllegalStateException, while open failures arrive through
        // onCameraOpenFailure instead.
        if (camera != null) {
            View rootView = getView();
            if (rootView != null) {
                CameraCaptureView cameraView = (CameraCaptureView) rootView.findViewById(R.id.fragment_capture_camera);
                try {
                    cameraView.setCamera(camera);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "onCameraOpenSuccess: [" + Log.getStackTraceString(e) + "]");
                }
            } else {
                // Without a view there is nothing to show the camera on, so it is released at once
                // through the camera manager.
                AppHandles.getCameraManager(getActivity()).stopPreviewAndFreeCamera();
            }
        } else {
            throw new IllegalStateException("camera is invalid");
        }
    }

    @Override
    public void onCameraOpenFailure(Camera camera) {
        Activity activity = getActivity();
        // The callback can arrive after the fragment has left its activity, in which case no toast
        // is shown.
        if (activity != null) {
            Toast.makeText(activity, R.string.fragment_capture_camera_open_error, Toast.LENGTH_LONG).show();
        }
    }

    // Implements IPhotoProcessing

    @Override
    public void onPhotoStarted(Photo photo) {
        // The controls are hidden, not removed, so they stay findable by tag.
        hideTakePictureControls();
    }

    @Override
    public void onImageProcessingStarted(Photo photo) {
        showDisplayState(IDisplayStates.PROGRESS);
    }

    @Override
    public void onImageProcessingEnded(Photo photo) {
    }

    @Override
    public void onPhotoEnded(Photo photo) {
    }

    // Private

    private void showTakePictureControls() {
        // create the fragment.
        CaptureTakePictureFragment takePictureFragment = new CaptureTakePictureFragment();

        // swap into the content view.
        FragmentManager fm = getChildFragmentManager();
        // Uses replace, so repeated starts leave a single controls fragment under its canonical
        // class-name tag.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.capture_controls_fade_in_from_bottom, R.anim.capture_controls_fade_out_to_bottom)
                .replace(R.id.fragment_capture_controls, takePictureFragment, CaptureTakePictureFragment.class.getCanonicalName())
                .commit();
        // Runs the transaction at once so that findFragmentByTag can see the controls in
        // handlePermissions and hideTakePictureControls.
        fm.executePendingTransactions();
    }

    private void setupAvatarMask() {

        View rootView = getView();

        // getView is null before the view is created or after it is destroyed, and the mask is
        // then left untouched.
        if (rootView != null) {
            View avatarModeView = rootView.findViewById(R.id.avatar_mode_mask);
            avatarModeView.setVisibility(mAvatarMode ? View.VISIBLE : View.GONE);
        }
    }

    private void hideTakePictureControls() {
        FragmentManager fm = getChildFragmentManager();
        Fragment originalFragment = fm.findFragmentByTag(CaptureTakePictureFragment.class.getCanonicalName());
        if (originalFragment != null) {
            // remove it from the views.
            fm.beginTransaction().hide(originalFragment).commit();
            fm.executePendingTransactions();
        } else {
            // Throws rather than silently doing nothing when the controls were never added.
            throw new IllegalStateException("cannot find fragment for [" + CaptureTakePictureFragment.class.getCanonicalName() + "]");
        }
    }

    private void showDisplayState(int displayState) {
        mDisplayState = displayState;

        adaptView();
    }

    // Permissions

    private void handlePermissions() {
        // Each permission is checked separately. Grants already held are acted on at once, and
        // only the missing permissions are requested, together in one call. For example, with
        // storage granted and camera denied, the controls are notified now and only CAMERA is
        // requested.
        List<String> permissionsNeeded = new ArrayList<>();

        //Read External Storage
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            permissionGrantedForReadExternalStorage();
        } else {
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        //Camera
        permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            permissionGrantedForCamera();
        } else {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (permissionsNeeded.size() > 0) {
            // Fragment.requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult with the same code.
            requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_PERMISSIONS_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                      @NonNull String permissions[],
                                                      @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERMISSIONS_CODE) {
            // permissions and grantResults are parallel arrays. Each granted entry triggers the
            // same handler as an up-front grant, denied entries are ignored, and an empty result
            // does nothing.
            for (int i = 0; i < permissions.length; i++) {

                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionGrantedForReadExternalStorage();
                    }
                } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionGrantedForCamera();
                    }
                }
            }
        }
    }

    private void permissionGrantedForReadExternalStorage() {
        FragmentManager fm = getChildFragmentManager();

        CaptureTakePictureFragment captureTakePictureFragment = (CaptureTakePictureFragment)
                fm.findFragmentByTag(CaptureTakePictureFragment.class.getCanonicalName());

        // If the controls are not present, the grant is not forwarded.
        if (captureTakePictureFragment != null) {
            captureTakePictureFragment.permissionsGranted();
        }
    }

    private void permissionGrantedForCamera() {
        startOpenCameraAsyncTask();
    }

    private void startOpenCameraAsyncTask() {

        Activity activity = getActivity();

        // Read again here because the task can also be started from a permission result, apart
        // from onStart.
        mAvatarMode = checkForAvatarMode();

        // The task receives the avatar flag, with this fragment as its listener.
        mOpenCameraAsyncTask = new OpenCameraAsyncTask(activity, this, mAvatarMode);

        AsyncTaskExecutor mExecutor = new AsyncTaskExecutor();
        mExecutor.executeTask(mOpenCameraAsyncTask);
    }

    /**
     * Adapts the visible and invisible elements for when the system is showing the camera.
     */
    private void adaptViewCamera() {

    }

    /**
     * Adapts the visible and invisible elements for when the system is showing results.
     */
    private void adaptViewProgress() {
    }

    /**
     * Adapts the view according to the current display state.
     */
    private void adaptView() {
        // Only CAMERA and PROGRESS are valid; any other value throws.
        switch (mDisplayState) {
            case IDisplayStates.CAMERA:
                adaptViewCamera();
                break;
            case IDisplayStates.PROGRESS:
                adaptViewProgress();
                break;
            default:
                throw new IllegalStateException("Unknown display state [" + mDisplayState + "]");
        }
    }

    /**
     * Checks the preference setting for whether the user is taking a picture for the first time, in which
     * case the tutorial is shown.
     *
     * @return If the user has not yet taken a picture.
     */
    private boolean getIsFirstTimeTakingPicturePreference() {

        SharedPreferences prefs = getSharedPreferences();

        // Defaults to true, so an unset preference reports the first time.
        return prefs.getBoolean(FIRST_PICTURE_KEY, true);

    }

    /**
     * This sets the preference shared value to determine if the user has taken the first picture yet.
     *
     * @param showAgain If this tutorial should show again
     */
    private void setIsFirstTimeTakingPicturePreference(boolean showAgain) {

        SharedPreferences prefs = getSharedPreferences();

        SharedPreferences.Editor edit = prefs.edit();

        edit.putBoolean(FIRST_PICTURE_KEY, showAgain);

        // apply writes to disk in the background, but the in-memory value changes at once, so the
        // next read already sees false.
        edit.apply();
    }

    // Private Methods --------------------------------------------------------

    private SharedPreferences getSharedPreferences() {
        // The MODE_PRIVATE file named capture_preferences is readable only by this app.
        return getActivity().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Avatar Mode
    private boolean checkForAvatarMode() {
        // When the extra is absent, normal capture mode is used.
        return getActivity().getIntent().getBooleanExtra("bundled_extra_avatar_mode", false);
    }

    // Int Def's --------------------------------------------------------------

    /**
     * States the fragment can be in.
     */
    private interface IDisplayStates {
        /**
         * The camera should be shown.
         */
        int CAMERA = 0;
        /**
         * A progress indicator should be shown.
         */
        int PROGRESS = 2;
    }

}
