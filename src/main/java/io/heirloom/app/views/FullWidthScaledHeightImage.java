/*
 * Measures an ImageView at the full available width and a height that keeps the drawable's aspect
 * ratio, falling back to the standard measurement when there is no drawable or its intrinsic width
 * is not positive. When the scaled height exceeds the parent's current height, the view is pinned
 * to the parent's top through a RelativeLayout rule.
 */
package io.heirloom.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * This class provides a handy ImageView subclass that scales the image to span the width
 * of the view and then computes the height according to the image's aspect ratio.
 */
public class FullWidthScaledHeightImage extends ImageView {

    public FullWidthScaledHeightImage(Context context) {
        super(context);
    }

    public FullWidthScaledHeightImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullWidthScaledHeightImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Integer math truncates; width 1080 with a 400x300 drawable gives 1080 * 300 / 400 = 810.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
        if(height > getParentHeight()) {
            // The cast requires RelativeLayout layout params whenever this branch runs; the rule
            // is added but never removed.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            setLayoutParams(layoutParams);
        }
    }

    private int getParentHeight() {
        ViewGroup parent = (ViewGroup)getParent();
        return parent.getHeight();
    }
}
