/*
 * Places its children in rows, starting a new row when the next child would pass the right
 * padding. onMeasure and onLayout apply the same wrapping rule, so the height that onMeasure
 * reports matches where onLayout places the rows.
 */
package io.heirloom.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit
 * the width. GONE children take no space.
 */
public class WrapLayout extends ViewGroup
{
    public WrapLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WrapLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * The width comes from the parent; the height is what the lines need.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // With an UNSPECIFIED width spec this is only the suggested minimum width, so children may
        // each wrap onto their own line.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
            {
                continue;
            }

            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Children are measured against the parent's specs with no padding subtracted and no
            // margins.
            child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));

            // A child that starts a line never wraps, even when wider than the space. Example:
            // width 100, no padding, widths 60, 30, 20: 60 at 0, 30 at 60 (ends at 90), 20 would
            // end at 110, so it starts a new line.
            if (childLeft > getPaddingLeft()
                    && childLeft + child.getMeasuredWidth() + getPaddingRight() > width)
            {
                childLeft = getPaddingLeft();
                childTop += lineHeight;
                lineHeight = 0;
            }
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }

        // Height is the last line's top plus its height plus the bottom padding, then limited by
        // the height spec.
        setMeasuredDimension(width,
                resolveSize(childTop + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Wraps exactly as onMeasure does.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Uses the laid-out width, so the wrap points match onMeasure only when that equals the
        // measured width.
        int width = r - l;
        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE)
            {
                continue;
            }

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (childLeft > getPaddingLeft()
                    && childLeft + childWidth + getPaddingRight() > width)
            {
                childLeft = getPaddingLeft();
                childTop += lineHeight;
                lineHeight = 0;
            }
            // Each child keeps its measured size; a line's children share its top edge and are not
            // centered vertically.
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            lineHeight = Math.max(lineHeight, childHeight);
            childLeft += childWidth;
        }
    }
}
