/*
 * Rebuilds one reused path on each onDraw from the view's current size and draws the parent's
 * content clipped to it.
 */
package io.heirloom.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import io.heirloom.app.images.NetworkOrLocalImageView;

/**
 * Shows its image inside the largest circle centred in the view; the corners stay clear.
 */
public class CenterCircleImageView extends NetworkOrLocalImageView {

    private Path mCirclePath = new Path();

    public CenterCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2.0f;
        float centerY = getHeight() / 2.0f;
        mCirclePath.reset();
        // The radius is the smaller half-dimension: a 200 by 120 view gets radius 60, centred at
        // (100, 60).
        mCirclePath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);

        // Save and restore keep the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(mCirclePath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
