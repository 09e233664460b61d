/*
 * Scales an ImageView's drawable so it covers the padded view area, anchored at the top-left, with
 * any overflow cut off at the bottom or right. init must run first so the view uses MATRIX scaling
 * and draws with the matrix that crop sets. crop reads the view's size, so it only gives a
 * sensible scale once the view is laid out.
 */
package io.heirloom.app.views;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class TopImageViewCropper implements IViewCropper {

    @Override
    public void init(final ImageView viewToCrop) {
        viewToCrop.setScaleType(ImageView.ScaleType.MATRIX);
    }

    @Override
    public void crop(final ImageView viewToCrop) {
        final Matrix matrix = viewToCrop.getImageMatrix();

        int viewWidth = viewToCrop.getWidth() - viewToCrop.getPaddingLeft() - viewToCrop.getPaddingRight();
        int viewHeight = viewToCrop.getHeight() - viewToCrop.getPaddingTop() - viewToCrop.getPaddingBottom();
        final Drawable drawable = viewToCrop.getDrawable();
        if (drawable == null) {
            return;
        }
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();

        float scale;

        // Any image taller relative to the containing view's height should be cropped. But, only the top of the image
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            scale = (float) viewWidth / (float) drawableWidth;
        }

        matrix.setScale(scale, scale);

        viewToCrop.setImageMatrix(matrix);
    }
}
