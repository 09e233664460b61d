/*
 * Hosts a single SurfaceView child that shows a camera preview, sized to keep the preview's aspect
 * ratio and centered. setCamera swaps in a camera, records its preview size and forces a layout.
 * The preview starts at once when the surface is valid; otherwise surfaceCreated starts it once
 * the holder reports a surface. When the surface is destroyed, the camera is freed through the
 * shared CameraManager and the holder is dropped, so the next setCamera registers the callback
 * again.
 */
package io.heirloom.app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.AppHandles;

import java.io.IOException;

public class CameraCaptureView
    extends ViewGroup
    implements SurfaceHolder.Callback {

    private static final boolean DEBUG = false;
    private final static String LOG_TAG = CameraCaptureView.class.getSimpleName();

    private Camera.Size mPreviewSize;
    private SurfaceHolder mHolder;
    /**
     * Camera currently previewed here, or null when none is attached.
     */
    private Camera mCamera = null;
    private CameraManager mCameraManager = null;
    /**
     * Set when a new camera arrives, so the next onLayout repositions the child even when the
     * bounds did not change.
     */
    private boolean mForceLayout;


    public CameraCaptureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCameraManager = AppHandles.getCameraManager(context);

        // The only child; getSurfaceView and onLayout both take child 0 as this SurfaceView.
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public CameraCaptureView(Context context) {
        this(context, null);
    }

    public CameraCaptureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Passing the camera already set does nothing. Any previous camera is stopped and released
     * first. If the holder has no valid surface yet, the preview starts once surfaceCreated is
     * called.
     */
    public void setCamera(Camera camera)
        throws IOException {
        if (mCamera != camera) {
            stopPreviewAndFreeCamera();
            mCamera = camera;

            if (mCamera != null) {
                Camera.Parameters cameraParameters = mCamera.getParameters();
                if (cameraParameters != null) {
                    mPreviewSize = cameraParameters.getPreviewSize();
                }
                // The preview size just read may differ from the one used in the last layout, so a
                // layout is forced.
                mForceLayout = true;
                requestLayout();

                initCameraParams();
                initHolder();
                // Without a valid surface the preview cannot be attached yet; surfaceCreated
                // attaches it later through the callback registered by initHolder.
                if(mHolder.getSurface() == null || !mHolder.getSurface().isValid()){
                    return;
                }

                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if ((changed && getChildCount() > 0) || mForceLayout) {
            mForceLayout = false;

            final View child = getChildAt(0);
            Rect hostRect = new Rect();
            hostRect.left = l;
            hostRect.top = t;
            hostRect.right = r;
            hostRect.bottom = b;
            final int width = hostRect.width();
            final int height = hostRect.height();

            if (mPreviewSize != null) {
                // Need to swap width/height. This has to do with rotation
                int previewWidth = mPreviewSize.height;
                int previewHeight = mPreviewSize.width;
                // The smaller ratio fits the whole preview inside the host. Example: host 1080 by
                // 1600 and preview 1920 by 1080 become 1080 wide and 1920 tall, with ratios 1.0
                // and about 0.833. The child is then 900 by 1600 at left 90.
                float xRatio = (float) width / previewWidth;
                float yRatio = (float) height / previewHeight;
                float ratio = (xRatio < yRatio) ? xRatio : yRatio;

                int insetRectWidth = (int) ((previewWidth * ratio) + 0.5f);
                int insetRectHeight = (int) ((previewHeight * ratio) + 0.5f);
                int insetRectLeft = (width - insetRectWidth) / 2;
                int insetRectTop = (height - insetRectHeight) / 2;

                // Center the child SurfaceView within the parent.
                child.layout(insetRectLeft, insetRectTop,
                        insetRectLeft + insetRectWidth, insetRectTop + insetRectHeight);
            } else {
                // With no preview size known, the child fills the host.
                child.layout(0, 0, width, height);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
            // A surface change re-runs layout so the child is re-fitted, then restarts the
            // preview.
            requestLayout();
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                // the preview stays without a surface
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Unregistering stops callbacks for the old holder, and nulling it makes initHolder fetch
        // and register the holder again on the next setCamera.
        stopPreviewAndFreeCamera();
        mHolder.removeCallback(this);
        mHolder = null;
    }

    private void initHolder() {
        if (mHolder == null) {
            SurfaceView surfaceView = getSurfaceView();

            if (surfaceView != null) {
                mHolder = surfaceView.getHolder();
                mHolder.addCallback(this);
                mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }

    private SurfaceView getSurfaceView() {
        SurfaceView retVal = null;
        if (getChildCount() > 0) {
            retVal = (SurfaceView) getChildAt(0);
        }

        return retVal;
    }

    private void initCameraParams() {
    }

    /**
     * Asks CameraManager to stop and release the camera it holds, then forgets the local
     * reference, so a later setCamera with any camera counts as a change.
     */
    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            mCameraManager.stopPreviewAndFreeCamera();
            mCamera = null;
        }
    }
}
