/*
 * Asks an observer to load the next page when a list is scrolled near the end of its items. It
 * tracks the current page, the item count seen after the last load and whether a load is pending.
 * It returns to the start page when the list shrinks. The same page number is never requested
 * twice in a row. Scroll-state changes are passed to the observer unchanged.
 */
package io.heirloom.app.common;

import android.widget.AbsListView;

import io.heirloom.app.net.PaginationConfig;

/**
 * AbsListView based paging loader.
 */
public class PagingOnScrollListener implements AbsListView.OnScrollListener
{
    private int mCurrentPage = 1;
    private int mPreviousTotalItemCount = 0;
    private int mStartPageIndex = mCurrentPage;
    private boolean mLoading = false;
    /**
     * Both constructors overwrite this; the one-argument constructor uses 20.
     */
    private int mVisibleThreshold = PaginationConfig.DEFAULT_VISIBLE_THRESHOLD;
    /**
     * Starts at 0, so the first scroll near the end can request page 2.
     */
    private int mLastPageLoaded;
    private IObserver mObserver = null;

    @SuppressWarnings("unused")
    private static final String LOG_TAG = PagingOnScrollListener.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    static public interface IObserver
    {
        void onLoadContentForListView(int page, int totalItemCount);
        void onScrollStateChanged(int scrollState);
    }

    public PagingOnScrollListener(IObserver observer, int visibleThreshold)
    {
        mObserver = observer;
        mVisibleThreshold = visibleThreshold;
    }

    public PagingOnScrollListener(IObserver observer)
    {
        this(observer, 20);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // The observer is called without a null check, so it must be supplied at construction.
        mObserver.onScrollStateChanged(scrollState);
    }

    @Override
    public void onScroll(AbsListView absListView,
            int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        int adjustedTotalItemCount = totalItemCount - 0;
        // A shrinking list, such as a cleared adapter, restarts the page count. An empty list is
        // marked as loading so that its next growth counts as a page arriving.
        if (adjustedTotalItemCount < mPreviousTotalItemCount)
        {
            mCurrentPage = mStartPageIndex;
            mPreviousTotalItemCount = totalItemCount;

            if (adjustedTotalItemCount == 0)
            {
                mLoading = true;
            }
        }

        // Growth while a load is pending means the requested page arrived, so the page counter
        // advances.
        if (mLoading && (totalItemCount > mPreviousTotalItemCount))
        {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
            mCurrentPage++;
        }

        // Example: total 100, visible 10, first visible 75, threshold 20. Then 90 <= 95, so page
        // mCurrentPage + 1 is requested.
        if ((totalItemCount - visibleItemCount)
                <= (firstVisibleItem + mVisibleThreshold))
        {
            int pageToLoad = mCurrentPage + 1;
            // Without this check, every scroll callback near the end would request the same page
            // again while it loads.
            if (pageToLoad != mLastPageLoaded)
            {
                mLastPageLoaded = pageToLoad;
                notifyObserverInitiateLoadContent(pageToLoad, totalItemCount);
                mLoading = true;
            }
        }
    }

    private void notifyObserverInitiateLoadContent(int pageToLoad, int totalItemCount)
    {
        mObserver.onLoadContentForListView(pageToLoad, totalItemCount);
    }

    /**
     * Setting mLastPageLoaded to 1 lets the next trigger request page 2 again.
     */
    public void reset()
    {
        mCurrentPage = 1;
        mLastPageLoaded = 1;
        mLoading = false;
        mPreviousTotalItemCount = 0;
    }
}
