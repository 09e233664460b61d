/*
 * Lets a SwipeRefreshLayout start a pull-to-refresh only when a list registered through
 * setAbsListView is scrolled to its very top, even if that list is not the layout's direct child.
 * SwipeRefreshLayout consults canChildScrollUp before treating a downward drag as a refresh, and
 * the override checks the registered list instead. With no list set, or once the weakly held list
 * has been collected, it falls back to the default check.
 */
package io.heirloom.app.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;

/**
 * Subclass of SwipeRefreshLayout for use with AbsListViews that are not its direct scrolling child.
 */
public class NestedAbsListSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Held weakly so the layout does not keep the list alive; null means no list has been set.
     */
    WeakReference<AbsListView> mAbsListViewWeakReference;

    public NestedAbsListSwipeRefreshLayout(final Context context) {
        super(context);
    }

    public NestedAbsListSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        boolean retVal = false;

        if (mAbsListViewWeakReference != null) {
            final AbsListView absListView = mAbsListViewWeakReference.get();

            if (absListView != null) {
                int childCount = absListView.getChildCount();

                // An empty list has nothing to scroll, so a pull may start.
                if (childCount == 0) {
                    retVal = false;
                } else {
                    final View childAtFirstPosition = absListView.getChildAt(0);

                    // The list can scroll up unless its first item is fully shown at the top
                    retVal = (childAtFirstPosition.getTop() != 0 || absListView.getFirstVisiblePosition() != 0);
                }
            } else {
                retVal = super.canChildScrollUp();
            }
        } else {
            retVal = super.canChildScrollUp();
        }

        return retVal;
    }

    public void setAbsListView(final AbsListView absListView) {
        this.mAbsListViewWeakReference = absListView == null ? null : new WeakReference<AbsListView>(absListView);
    }
}
