package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.heirloom.app.common.NotImplementedYetException;

/**
 * An ImageView implementation that center crops and rounds a bitmap.
 *
 */
public class CenterCroppedRoundImageView extends ImageView {

    /**
     * A copy of the bitmap that is displayed.
     */
    private Bitmap mCenterCroppedBitmap = null;

    /**
     * A flag that indicates that a dimension has changed and therefore, we need to recompute
     * the cropped bitmap.
     */
    private boolean mDirty = false; //false when we first come in.

    /**
     * Last seen width and height that we drew. It's possible to call draw with identical width
     * and height and in that case we should not drop the underlying cropped bitmap.
     */
    private int mLastDrawnWidth = 0;
    private int mLastDrawnHeight = 0;

    public CenterCroppedRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CenterCroppedRoundImageView(Context context) {
        this(context, null, 0);
    }

    public CenterCroppedRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        BitmapDrawable bitmapDrawable = getBitmapDrawable();
        if (bitmapDrawable != null) {
            int width = getWidth();
            if (width > 0) {
                int height = getHeight();
                if (height > 0) {
                    if (shouldDrawBitmap(width, height)) {
                        // State is recorded before drawing, so a later onDraw at the same size
                        // with no dirty flag finds shouldDrawBitmap false and keeps the cached
                        // bitmap.
                        mDirty =  false;
                        mLastDrawnWidth = width;
                        mLastDrawnHeight = height;

                        Bitmap originalBitmap = bitmapDrawable.getBitmap();
                        // The view width is used for both sides of the square, so the height only
                        // gates drawing and does not size the output.
                        mCenterCroppedBitmap = createAndCenterCropBitmap(originalBitmap, width);
                    }
                    canvas.drawBitmap(mCenterCroppedBitmap, 0.0f, 0.0f, null);
                }
            }
        }
    }

    /**
     * Crops a bitmap to a square of the given size.
     *
     * The bitmap is first scaled so that its shortest side matches the view, then the
     * square is clipped based on the view's width and the new square bitmap is created
     * for final draw.
     *
     * @param originalBitmap unmodified original to clip
     * @param radius width of the view
     * @return a cropped bitmap
     */
    private Bitmap createAndCenterCropBitmap(Bitmap originalBitmap, int radius) {
        Bitmap retVal = null;

        Bitmap scaledBitmap = scaleBitmapToView(originalBitmap, radius);
        retVal = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(retVal);
        canvas.drawARGB(0, 0, 0, 0);
        // The source square is taken from the center of the scaled bitmap and maps one to one
        // into the radius x radius output.
        int left = (scaledBitmap.getWidth() - radius) / 2;
        int top = (scaledBitmap.getHeight() - radius) / 2;
        Rect srcRect = new Rect(left, top, left + radius, top + radius);
        Rect rect = new Rect(0, 0, radius, radius);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawCircle(radius / 2.0f, radius / 2.0f, radius / 2.0f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(scaledBitmap, srcRect, rect, paint);
        return retVal;
    }

    /**
     * Resize the bitmap based on the underlying view's width or height
     *
     * @param originalBitmap Original, unscaled bitmap
     * @param radius Width of the view in which to scale
     * @return resized bitmap to fit the view
     */
    private Bitmap scaleBitmapToView(Bitmap originalBitmap, int radius) {
        Bitmap retVal = null;

        int originalBitmapWidth = originalBitmap.getWidth();
        int originalBitmapHeight = originalBitmap.getHeight();

        // If the bitmap already matches the target square exactly, it is reused and no scaled copy
        // is allocated.
        if ((originalBitmapWidth == radius) && (originalBitmapHeight == radius)) {
            retVal = originalBitmap;
        } else {
            int smallSide = Math.min(originalBitmapWidth, originalBitmapHeight);
            // Example: a 400x300 bitmap with radius 150 gives smallSide 300 and scale 2.0, so it
            // scales to 200x150.
            float scale = (float) smallSide/radius;

            // Dividing by the scale makes the shorter side come out at about radius. The int cast
            // truncates, so float error can leave it one pixel short.
            int scaledWidth = (int)(originalBitmapWidth/scale);
            int scaledHeight = (int)(originalBitmapHeight/scale);
            // Passing false for the filter argument picks nearest-neighbour sampling for this
            // resize.
            retVal = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false);
        }

        return retVal;
    }

    private BitmapDrawable getBitmapDrawable() {
        throw new NotImplementedYetException();
    }


    /**
     * A redraw is needed when the view is marked dirty, when either dimension differs from the
     * last drawn size, or when nothing has been cropped yet.
     */
    private boolean shouldDrawBitmap(int width, int height) {
        return mDirty || (width != mLastDrawnWidth) || (height != mLastDrawnHeight) || (mCenterCroppedBitmap == null);
    }
}
