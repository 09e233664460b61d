/*
 * Draws a darkened overlay with a clear circular window ringed in orange, and later uses the same
 * circle to crop a captured photo. onDraw computes the circle radius and center from the current
 * canvas and stores them in fields. cropBitmapToCurrentMask reads those fields, so it returns null
 * until at least one draw has run. The crop scales the on-screen circle to the photo by the width
 * ratio alone, clears everything outside it, then copies the enclosing square onto a white
 * background.
 */
package io.heirloom.app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import io.heirloom.app.R;

/**
 * Responsible for drawing the Avatar Crop mask.
 */
public class AvatarModeMask
    extends View {

    /**
     * Radius and center are in view pixels and are written only by onDraw; a zero radius means no
     * draw has happened yet.
     */
    private float mCircleRadius;
    private Paint mOrangeCirclePaint;
    private int mCenterX;
    private int mCenterY;
    private Paint mPorterDuffPaint;

    public AvatarModeMask(Context context) {
        super(context);
        setupPaint();
    }

    public AvatarModeMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint();
    }

    public AvatarModeMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaint();
    }

    /**
     * Builds two paints: a solid orange fill for the ring, and a CLEAR transfer-mode paint that
     * turns whatever it draws on transparent.
     */
    private void setupPaint() {
        mOrangeCirclePaint = new Paint();
        mOrangeCirclePaint.setStyle(Paint.Style.FILL);
        mOrangeCirclePaint.setColor(getResources().getColor(R.color.heirloom_orange));
        mPorterDuffPaint = new Paint();
        mPorterDuffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * The original is drawn into and then recycled, so callers must not use it afterwards.
     * Example: a view width of 1080 and a photo width of 2160 give a ratio of 2. A 450 radius
     * centered at (540, 810) then becomes 900 at (1080, 1620), and the result is 1800 by 1800.
     */
    public Bitmap cropBitmapToCurrentMask(Bitmap original) {
        Bitmap retVal = null;
        if (original != null && mCircleRadius != 0){
            float widthRatio = (float) original.getWidth() / (float) getWidth();

            Canvas c = new Canvas(original);
            Path p = new Path();
            float radius = mCircleRadius * widthRatio;
            float centerX = mCenterX * widthRatio;
            float centerY = mCenterY * widthRatio;
            p.addCircle(centerX, centerY, radius, Path.Direction.CW);
            // Clipping to everything outside the circle makes the following CLEAR affect only
            // those pixels.
            c.clipPath(p, Region.Op.DIFFERENCE);
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // ...we have now cropped the bitmap to the mask circle.
            // Now we crop again to the final cropped size.

            int bitmapSize = (int) (2.0f * radius);
            retVal = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            c = new Canvas(retVal);

            Rect fromRect = new Rect();
            fromRect.left = (int) (centerX - radius);
            fromRect.top = (int) (centerY - radius);
            fromRect.right = (int) (centerX + radius);
            fromRect.bottom = (int) (centerY + radius);

            Rect toRect = new Rect();
            toRect.left = 0;
            toRect.top = 0;
            toRect.right = retVal.getWidth();
            toRect.bottom = retVal.getHeight();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // The white fill shows through wherever cleared pixels land, so the corners of the
            // square come out white.
            c.drawColor(getResources().getColor(R.color.heirloom_white));
            c.drawBitmap(original, fromRect, toRect, paint);
            original.recycle();

            // ...ok, now we've finally got our image.
        }

        return retVal;
    }

    /**
     * Draws the crop mask.
     */
    @Override
    protected void onDraw(Canvas origCanvas) {
        super.onDraw(origCanvas);

        try {
            // creates a new bitmap
            Bitmap bm = Bitmap.createBitmap(
                    origCanvas.getWidth(),
                    origCanvas.getHeight(), Bitmap.Config.ARGB_8888);

            // creates a canvas for rendering - and links it to the bitmap
            Canvas c = new Canvas(bm);

            int totalWidthAvailable = origCanvas.getWidth();

            // needs to stay above the camera controls
            int totalHeightAvailable = origCanvas.getHeight() -
                    getResources().getDimensionPixelSize(R.dimen.camera_control_container_size);

            // fill the entire thing with an opaque mask
            c.drawColor(getResources().getColor(R.color.profile_crop_outer_mask_color));

            // mCircleRadius is the (inner) radius of the non-masked
            // circle area.
            mCircleRadius = Math.min(totalWidthAvailable * 0.85f, totalHeightAvailable * 0.85f) / 2f;
            // Example: a 1080 by 1920 canvas with a 300 pixel control container leaves 1620 of
            // height, so the radius is min(918, 1377) / 2 = 459, centered at (540, 810).
            mCenterX = totalWidthAvailable/2;
            mCenterY = totalHeightAvailable/2;

            // draw the wrapping orange circle
            c.drawCircle(mCenterX, mCenterY, mCircleRadius, mOrangeCirclePaint);

            // Clearing a circle 2 dp smaller than the orange one leaves only a thin orange ring
            // and makes the inside transparent, so whatever lies beneath this view shows through.
            c.drawCircle(mCenterX, mCenterY, mCircleRadius - dipToPixel(2), mPorterDuffPaint);

            // draw the bitmap in the canvas that was passed in
            origCanvas.drawBitmap(bm, 0, 0, null);
            bm.recycle();

        } catch (OutOfMemoryError e) {
            // On out-of-memory this frame's mask is skipped, and the circle fields keep their
            // previous values.
            System.gc();
        }
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.625 gives 5.25 + 0.5 = 5.75, which truncates
     * to 5.
     */
    private int dipToPixel(int dip){
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int pixel = (int)((dip * displayMetrics.density) + 0.5);
        return pixel;
    }
}
