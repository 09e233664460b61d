/*
 * Opens a camera off the main thread through the app's shared CameraManager and reports the result
 * to a listener on the main thread. The activity is held only weakly. If it is gone before the
 * background step runs, no camera is opened and the listener receives a failure.
 */
package io.heirloom.app.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;

import io.heirloom.app.AppHandles;

import java.lang.ref.WeakReference;

public class OpenCameraAsyncTask
        extends AsyncTask<Void, Void, Void> {

    private Camera mCamera = null;
    private WeakReference<Activity> mActivityRef = null;
    private IListener mListener = null;
    private final boolean mAvatarMode;

    /**
     * Both activity and listener are required; a null one raises IllegalArgumentException.
     */
    public OpenCameraAsyncTask(Activity activity, IListener listener, boolean avatarMode) {

        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mActivityRef = new WeakReference<Activity>(activity);
        mListener = listener;
        mAvatarMode = avatarMode;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // A cleared reference leaves mCamera null, which onPostExecute reports as a failure.
        Activity activity = mActivityRef.get();
        if (activity != null) {
            CameraManager cameraManager = AppHandles.getCameraManager(activity);
            mCamera = cameraManager.safeCameraOpen(activity, mAvatarMode);
        }

        return null;
    }

    @Override
    public void onPostExecute(Void val) {

        if (mCamera == null) {
            notifyOpenFailure();
        } else {
            notifyOpenSuccess();
        }
    }

    private void notifyOpenSuccess() {

        if (mListener != null) {
            mListener.onCameraOpenSuccess(mCamera);
        }
    }


    /**
     * Reached only when mCamera is null, so the listener always receives null here.
     */
    private void notifyOpenFailure() {

        if (mListener != null) {
            mListener.onCameraOpenFailure(mCamera);
        }
    }

    public static interface IListener {

        void onCameraOpenSuccess(Camera camera);

        void onCameraOpenFailure(Camera camera);
    }
}
