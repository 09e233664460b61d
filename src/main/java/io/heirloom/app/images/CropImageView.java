/*
 * Displays a bitmap and, when asked, draws a crop view port over it through a ViewPortController.
 * Each setImageBitmap call passes the bitmap's size to the controller, creating the controller on
 * first use; a null bitmap resets it to 0 by 0 and hides the port. The show, hide and toggle
 * methods only flip a flag and invalidate. Detaching from the window destroys the controller and
 * drops the bitmap, so getCropData needs a setImageBitmap call after the last detach.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * An ImageView that draws a crop view port over its bitmap.
 *
 */
public class CropImageView extends NetworkOrLocalImageView {
    //---------------------------------------------------------------------------------------------
    private static final boolean DRAW_VIEW_PORT_CONTROLLER = true;
    //---------------------------------------------------------------------------------------------
    private boolean mShouldShowViewPort = false;
    /**
     * Created lazily in resetViewController and set back to null on detach; getCropData
     * dereferences it directly.
     */
    private ViewPortController mViewPortController = null;
    private Bitmap mBitmap = null;
    //---------------------------------------------------------------------------------------------
    public CropImageView(Context context) {
        super(context, null, 0);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showViewPort() {
        mShouldShowViewPort = true;
        invalidate();
    }

    public void hideViewPort() {
        mShouldShowViewPort = false;
        invalidate();
    }

    public void toggleViewPortVisibility() {
        mShouldShowViewPort = !mShouldShowViewPort;
        invalidate();
    }

    public CropData getCropData() {
        return mViewPortController.getCropData();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mViewPortController != null) {
            mViewPortController.destroy();
            mViewPortController = null;
        }
        mBitmap = null;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap)  {
        super.setImageBitmap(bitmap);

        mBitmap = bitmap;
        resetViewController();
        if (mBitmap == null) {
            hideViewPort();
        }
    }
    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the port is painted over the image rather than under it.
        super.draw(canvas);
        drawViewPortController(canvas);
    }

    /**
     * Synchronized so two callers cannot both see a null controller and each create an instance.
     */
    private synchronized void resetViewController() {
        if (mViewPortController == null) {
            mViewPortController = new ViewPortController(this);
        }
        int bitmapWidth = 0;
        int bitmapHeight = 0;

        if (mBitmap != null) {
            bitmapWidth = mBitmap.getWidth();
            bitmapHeight = mBitmap.getHeight();
        }
        mViewPortController.reset(bitmapWidth, bitmapHeight);
    }

    private void drawViewPortController(Canvas canvas) {
        if (DRAW_VIEW_PORT_CONTROLLER) {
            if (mShouldShowViewPort && (mViewPortController != null)) {
                mViewPortController.draw(canvas);
            }
        }
    }
}
