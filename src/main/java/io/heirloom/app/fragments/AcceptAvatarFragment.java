/*
 * Shows a still photo's preview in a draggable zoomable view and lets the user accept it as an
 * avatar or cancel. The caller hands in the photo and preview with setPhoto, and onStart later
 * puts that bitmap into the view. Accept crops the view's current framing, reshapes the result
 * through the avatar mask, and passes it to the hosting capture activity. Cancel and accept each
 * log an analytics event before delegating to that activity. Destroying the fragment resets the
 * activity's capture session, so that session's lifetime is tied to this screen.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.camera.AvatarModeMask;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.content.CaptureSession;
import io.heirloom.app.content.Photo;
import io.heirloom.app.images.AbstractImageInterfaceAsyncTask;
import io.heirloom.app.images.ZoomableImageView;

public class AcceptAvatarFragment
        extends BaseFragment {

    /**
     * Private Constants
     */
    private static final String LOG_TAG = AcceptAvatarFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Private Members
     */
    private Photo mCurrentPhoto = null;
    /**
     * Shown by adaptViewPreview on each onStart and replaced by setBitmapAndClearAnimation, so the
     * latest value is what reappears when the fragment restarts.
     */
    private Bitmap mPreviewBitmap;
    private AsyncTaskExecutor mExecutor = new AsyncTaskExecutor();


    /**
     * Call before onStart, because adaptViewPreview reads mPreviewBitmap at that point.
     * createDefaultAsyncTaskConfigBuilder dereferences mCurrentPhoto, so it needs a non-null
     * photo.
     */
    public void setPhoto(Photo photo, Bitmap previewBitmap) {
        mCurrentPhoto = photo;
        mPreviewBitmap = previewBitmap;
    }

    @Override
    public void onDestroy() {
        // The session is reset before the framework tears the fragment down, while getActivity can
        // still resolve the capture activity.
        resetCaptureSession();
        super.onDestroy();
    }

    /**
     * AbstractFragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View retVal = inflater.inflate(
                R.layout.fragment_avatar_accept,
                container, false);

        View cancelView = retVal.findViewById(R.id.fragment_avatar_accept_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        View acceptView = retVal.findViewById(R.id.fragment_avatar_accept_button);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preview is applied here rather than in onCreateView because adaptViewPreview goes
        // through getView, which is only set once onCreateView has returned.
        adaptView();
    }


    @Override
    public int getTitleResourceId() {
        return 0;
    }

    /**
     * UI Adaptation
     */
    private void adaptView() {
        adaptViewPreview();
    }

    private void adaptViewHeaderCaptureAccept() {
        setHeader(R.id.fragment_avatar_accept_actions_capture_accept);
        adaptViewHeaderCaptureAcceptCancelButtonText();
    }

    /**
     * Chooses the cancel label. The default is accept_action_cancel, and the camera-roll variant
     * is used when the session's mCameraRollImageId is non-zero. For example, an id of 0 or no
     * session keeps the default label.
     */
    private void adaptViewHeaderCaptureAcceptCancelButtonText() {
        Activity activity = getActivity();
        if (activity != null) {
            int textResId = R.string.accept_action_cancel;
            CaptureSession session = getCaptureSession();
            if (session != null) {
                if (session.mCameraRollImageId != 0) {
                    textResId = R.string.accept_action_camera_roll_cancel;
                }
            }
            // Set the cancel button text.
            TextView textView = (TextView) getView().findViewById(R.id.fragment_avatar_accept_cancel);
            textView.setText(textResId);
        }
    }

    /**
     * Hides every id in headerViewIds, then shows viewId. With the single entry listed, passing
     * that same id hides it and then shows it again. Does nothing if the view has not been
     * created.
     */
    private void setHeader(int viewId) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // Hide all of the header views.
        int[] headerViewIds = {
                R.id.fragment_avatar_accept_actions_capture_accept,
        };
        for (int headerViewId : headerViewIds) {
            rootView.findViewById(headerViewId).setVisibility(View.GONE);
        }

        // Show the view specific to this layout.
        View v = rootView.findViewById(viewId);
        v.setVisibility(View.VISIBLE);
    }

    private void adaptViewPreview() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // The null check lets a layout without the preview view skip this step instead of failing.
        ZoomableImageView imageView = (ZoomableImageView) getView().findViewById(R.id.fragment_avatar_accept_preview);
        if (imageView != null) {
            imageView.setDragEnabled(true);
            imageView.setImageBitmap(mPreviewBitmap);
        }
    }

    /**
     * Convenience methods
     */
    private CaptureSession getCaptureSession() {
        CaptureActivity captureActivity = CaptureActivity.from(getActivity());
        return captureActivity.getCaptureSession();
    }

    private void resetCaptureSession() {
        CaptureActivity captureActivity = CaptureActivity.from(getActivity());
        captureActivity.resetCaptureSession();
    }

    private CaptureActivity getCaptureActivity() {
        return CaptureActivity.from(getActivity());
    }

    /**
     * Button Handling
     */
    private void onCancelClicked() {
        trackCancel();

        CaptureActivity activity = getCaptureActivity();
        activity.onCancelButtonClicked();
    }

    /**
     * The analytics event is sent before any checks. The avatar is delivered only when both the
     * preview view and the mask view are found; otherwise the tap has no further effect.
     */
    private void onAcceptClicked() {
        trackAccept();

        CaptureActivity activity = getCaptureActivity();
        ZoomableImageView imageView = (ZoomableImageView) getView().findViewById(R.id.fragment_avatar_accept_preview);
        if (imageView != null) {
            AvatarModeMask modeMask = (AvatarModeMask) getView().findViewById(R.id.avatar_mode_mask);
            if (modeMask != null) {
                getAvatarBitmap(activity, imageView, modeMask);
            }
        }
    }

    /**
     * On OutOfMemoryError it requests garbage collection and retries the crop exactly once. If the
     * retry also runs out of memory, that error is caught too and onAcceptAvatarClicked is not
     * called.
     */
    private void getAvatarBitmap(CaptureActivity activity, ZoomableImageView imageView, AvatarModeMask modeMask) {
            try {
                Bitmap cropped = getAndCropBitmap(imageView, modeMask);
                activity.onAcceptAvatarClicked(cropped);
            } catch (OutOfMemoryError e) {
                System.gc();

                try {
                    Bitmap cropped = getAndCropBitmap(imageView, modeMask);
                    activity.onAcceptAvatarClicked(cropped);
                } catch (OutOfMemoryError thisTimeForReal) {

                }
            }
    }

    /**
     * Two crops in order: first the region currently framed in the zoomable view, then that region
     * trimmed to the shape of the mask's current mode.
     */
    private Bitmap getAndCropBitmap(ZoomableImageView imageView, AvatarModeMask modeMask) {
        Bitmap cropped = imageView.getCroppedBitmap();
        Bitmap circleBitmap = modeMask.cropBitmapToCurrentMask(cropped);
        return circleBitmap;
    }

    /**
     * Async Task
     */
    private AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder createDefaultAsyncTaskConfigBuilder() {
        return new AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig.Builder()
                .withPhoto(mCurrentPhoto)
                .withOrientation(mCurrentPhoto.mOrientation);
    }

    private void setBitmapAndClearAnimation(Bitmap developedBitmap) {
        ZoomableImageView imageView = (ZoomableImageView) getView().findViewById(R.id.fragment_avatar_accept_preview);

        // Updating the field as well as the view means a later onStart shows this bitmap rather
        // than the earlier preview.
        mPreviewBitmap = developedBitmap;
        imageView.setImageBitmap(developedBitmap);
        imageView.setDragEnabled(true);
        imageView.clearAnimation();
    }

    private void showTaskProgress() {
        setTaskProgressVisibility(View.VISIBLE);
    }

    private void hideTaskProgress() {
        setTaskProgressVisibility(View.GONE);
    }

    /**
     * Fails loudly with IllegalStateException if the layout lacks the progress view, rather than
     * silently leaving the spinner state unchanged.
     */
    private void setTaskProgressVisibility(int visibility) {
        View v = getView().findViewById(R.id.fragment_avatar_accept_task_progress);
        if (v == null) {
            throw new IllegalStateException("No task progress view");
        }
        v.setVisibility(visibility);
    }

    /**
     * Analytics
     */
    private void trackCancel() {
        // A cancel is logged under the retake action name, and an accept under save.
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Capture.Actions.retake")
                .build();
        trackAnalyticsEvent(event);
    }

    private void trackAccept() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Capture.Actions.save")
                .build();
        trackAnalyticsEvent(event);
    }

    /**
     * Can be called off the main thread; the view updates are posted with runOnUiThread. If the
     * fragment is no longer attached (getActivity is null), the result is dropped. Progress is
     * hidden before the new bitmap is set.
     */
    private void onAsyncTaskCompleted(final Bitmap developedBitmap) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideTaskProgress();
                    setBitmapAndClearAnimation(developedBitmap);
                }
            });
        }
    }
}
