/*
 * Draws a row of page indicators inside a given container. bindView first adds or removes children
 * until their count equals itemCount, then gives the child at activeItemIndex the active
 * background and every other child the non-active one. New children are inflated from an optional
 * layout resource or created as bare Views. The three resource ids are set only through the
 * Builder and default to 0.
 */
package io.heirloom.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.common.AbstractBuilder;

public class ViewPagerIndicatorAdapter  {
    /**
     * With 0, setBackgroundResource clears the background, so an unset resource leaves that
     * indicator state with no drawable.
     */
    private int mActivePageResource = 0;
    private int mNonActivePageResource = 0;
    private int mIndicatorLayoutResource = 0;

    public void bindView(Context context, ViewGroup rootContainer, int itemCount, int activeItemIndex) {
        // Counts are matched before binding so that every indicator, new or reused, gets a
        // background in the same pass.
        createAndRemoveIndicatorViews(context, rootContainer, itemCount);
        bindIndicatorViews(context, rootContainer, activeItemIndex);
    }

    private void createAndRemoveIndicatorViews(Context context, ViewGroup containerViewGroup, int itemCount) {
        // Re-reads the child count on each pass and changes it by one child, e.g. itemCount 3 with
        // 5 children removes two, and itemCount 3 with 1 child adds two.
        while (true) {
            int childCount = containerViewGroup.getChildCount();
            if (itemCount == childCount) {
                break;
            }

            if (itemCount > childCount) {
                addIndicatorView(context, containerViewGroup);
            } else {
                removeIndicatorView(containerViewGroup);
            }

        }
    }

    private void addIndicatorView(Context context, ViewGroup containerViewGroup) {
        View createdView = null;

        // A positive id is inflated with attachToRoot true, so the inflater adds the result to the
        // container itself and createdView stays null on this path; otherwise a bare View is added
        // with no layout params set here.
        if (mIndicatorLayoutResource > 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(mIndicatorLayoutResource, containerViewGroup, true);

        } else {
            createdView = new View(context, null, 0);
            containerViewGroup.addView(createdView);
        }
    }

    private void removeIndicatorView(ViewGroup containerViewGroup) {
        // Surplus indicators are taken from the front; since bindIndicatorViews rebinds every
        // child afterwards, which ones go makes no visible difference.
        containerViewGroup.removeViewAt(0);
    }

    private void bindIndicatorViews(Context context, ViewGroup containerViewGroup, int itemIndex) {
        for (int index = 0; index < containerViewGroup.getChildCount(); index ++) {
            View childView = containerViewGroup.getChildAt(index);
            // An index outside 0..childCount-1, such as -1, leaves every indicator in the
            // non-active state.
            if (itemIndex == index) {
                bindIndicatorViewActive(context, childView);
            } else {
                bindIndicatorViewNonActive(context, childView);
            }
        }
    }

    private void bindIndicatorViewActive(Context context, View childView) {
        childView.setBackgroundResource(mActivePageResource);
    }

    private void bindIndicatorViewNonActive(Context context, View childView) {
        childView.setBackgroundResource(mNonActivePageResource);
    }

    /**
     * Each setter calls init() before writing to mBuilt, so the setters may be chained in any
     * order.
     */
    public static class Builder extends AbstractBuilder<ViewPagerIndicatorAdapter> {
        public Builder withActivePageResourceId(int activePageResourceId) {
            init();
            mBuilt.mActivePageResource = activePageResourceId;
            return  this;
        }

        public Builder withNonActivePageResourceId(int nonActivePageResourceId) {
            init();
            mBuilt.mNonActivePageResource = nonActivePageResourceId;
            return  this;
        }

        public Builder withIndicatorLayoutResourceId(int layoutResourceId) {
            init();
            mBuilt.mIndicatorLayoutResource = layoutResourceId;
            return  this;
        }

        @Override
        public ViewPagerIndicatorAdapter createInstance() {
            return new ViewPagerIndicatorAdapter();
        }
    }
}
