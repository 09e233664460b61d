/*
 * Base fragment for a paged list whose rows come from a content provider through a CursorLoader,
 * while network requests fill that provider page by page. onStart checks sign-in, registers
 * observers, requests page 1 and starts the loader; the scroll listener then asks for later pages
 * through onLoadContentForListView. When a page's request completes, a delayed forceLoad reloads
 * the cursor, and onLoadFinished swaps it into the adapter and toggles the empty view.
 * Pull-to-refresh requests page 1 again and, through the pre-commit hook, deletes the subclass's
 * refresh URI before new rows are written. Subclasses supply the layout ids, query config, request
 * builder and feature switches.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.android.volley.RequestQueue;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.common.IQueryConfigProvider;
import io.heirloom.app.common.PagingOnScrollListener;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousAdaptableView;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.INetworkRequestHooks;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.views.NestedAbsListSwipeRefreshLayout;

import java.lang.ref.WeakReference;

/**
 * Subclasses must return a non-null observer and a layout that holds an
 * IHeterogeneousAdaptableView under getHeteroAdaptableViewResourceId(), or onCreateView throws.
 */
public abstract class HeterogeneousListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        PagingOnScrollListener.IObserver,
        GenericContentObserver.IObserver,
        HeterogeneousListAdapter.IMultiSelectObserver,
        SwipeRefreshLayout.OnRefreshListener,
        IQueryConfigProvider,
        INetworkRequestHooks {
    private static final String LOG_TAG = HeterogeneousListFragment.class.getSimpleName();
    private final static boolean DEBUG = false;

    private HeterogeneousListAdapter mListAdapter = null;
    private ContentObserver mAuthenticationContentObserver = null;
    private ContentObserver mProviderContentObserver = null;
    /**
     * Stored from each completed fetch; a null value means the last page arrived without error.
     */
    private HeirloomError mErrorState;

    private Handler mHandler = new Handler();

    private NestedAbsListSwipeRefreshLayout mSwipeRefreshLayout  = null;
    /**
     * True from onRefresh until the next onContentFetchedForPage; while set, forceLoader does
     * nothing and the pre-commit hook deletes refresh content.
     */
    private boolean mPullingToRefresh = false;

    private PagingOnScrollListener mPagingOnScrollListener = null;

    /**
     * Passed to adaptViewEmpty so the empty view can tell "nothing fetched yet" apart from
     * "fetched and empty".
     */
    private boolean mHaveFetchedContent = false;

    private ForceLoaderRunnable mForceLoaderRunnable = null;

    private boolean mIsEmpty = true;

    /**
     * Last page number handed to fetchContentForPage; a repeat request for that page is dropped,
     * and 0 is the reset value that lets page 1 go out again.
     */
    private int mLastPageFetch = 0;

    /**
     * Delay in milliseconds between a fetch completing and the forced cursor reload.
     */
    private static final int FORCE_LOADER_RUNNABLE_DURATION = 500;

    /**
     * Holds the fragment weakly so an in-flight request does not keep it alive; a callback after
     * the fragment has been collected is dropped.
     */
    protected static class ContentFetchedListener {
        public WeakReference<HeterogeneousListFragment> mFragmentRef = null;

        public ContentFetchedListener(HeterogeneousListFragment fragment) {
            mFragmentRef = new WeakReference<HeterogeneousListFragment>(fragment);
        }

        public void onContentFetchedForPage(PaginationConfig page, HeirloomError error) {
            HeterogeneousListFragment fragment = mFragmentRef.get();
            if (fragment != null) {
                fragment.onContentFetchedForPage(page, error);
            }
        }
    }

    /**
     * Handed to PagingOnScrollListener in onCreateView; subclasses may override it to page sooner
     * or later.
     */
    protected int getVisibleThreshold() {
        return PaginationConfig.DEFAULT_VISIBLE_THRESHOLD;
    }

    /**
     * Posted to mHandler after each fetch; cancel() turns a pending post into a no-op, which is
     * how the previous run is superseded and how onDestroyView stops a reload after the view is
     * gone.
     */
    private static class ForceLoaderRunnable implements Runnable {
        private WeakReference<HeterogeneousListFragment> mFragmentRef = null;
        private boolean mCancelled = false;

        public ForceLoaderRunnable(HeterogeneousListFragment fragment) {
            mFragmentRef = new WeakReference<HeterogeneousListFragment>(fragment);
        }

        public void cancel() {
            mCancelled = true;
        }

        @Override
        public void run() {
            if (!mCancelled) {
                HeterogeneousListFragment fragment = mFragmentRef.get();
                if (fragment != null) {
                    fragment.onForceLoader();
                }
            }
        }
    };

    /**
     * The scroll listener is built here but only attached to the list in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int contentViewResourceId = getContentViewResourceId();

        View retVal = inflater.inflate(contentViewResourceId, container, false);

        IHeterogeneousListObserver observer = createHeterogeneousListObserver();
        if (observer == null) {
            throw new IllegalStateException("invalid observer");
        }

        // cursor is null, one is attached in onLoadFinished()
        mListAdapter = new HeterogeneousListAdapter(getActivity(), null, 0, observer);
        if (mListAdapter.supportsMultiClick()) {
            mListAdapter.addMultiSelectObserver(this);
        }

        int listResId = getHeteroAdaptableViewResourceId();
        IHeterogeneousAdaptableView adaptableView =
                (IHeterogeneousAdaptableView) retVal.findViewById(listResId);
        if (adaptableView == null) {
            throw new IllegalStateException("invalid IHeterogeneousAdaptable");
        }

        adaptableView.setHeterogeneousAdapter(mListAdapter);
        adaptableView.setHeteroOnItemClickListener(mListAdapter);

        // Uses this fragment as observer, so its page requests arrive in onLoadContentForListView.
        mPagingOnScrollListener = new PagingOnScrollListener(this, getVisibleThreshold());

        setHasOptionsMenu(supportsOptionsMenu());
        if (mListAdapter.supportsContextMenu()) {
            registerForContextMenu(adaptableView.asView());
        }

        registerOnClickListenerForEmptyView(retVal);

        return retVal;
    }

    /**
     * Cancelling the pending runnable keeps a completed fetch from forcing a reload after the view
     * is torn down.
     */
    @Override
    public void onDestroyView() {
        if (mListAdapter != null) {
            mListAdapter.removeMultiSelectObserver(this);
        }

        if (mForceLoaderRunnable != null) {
            mForceLoaderRunnable.cancel();
            mForceLoaderRunnable = null;
        }

        super.onDestroyView();
    }

    /**
     * The auth observer lives until onDestroy, unlike the provider observer, which onStop removes.
     */
    @Override
    public void onDestroy() {
        unregisterAuthenticatedContentObserver();

        super.onDestroy();
    }

    /**
     * Pull-to-refresh setup needs getView(), which is only available after onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initPullToRefresh();
    }

    /**
     * Without a signed-in user on a screen that needs one, no observer is registered and nothing
     * is fetched; the auth observer later calls onAuthenticationChanged. The loader is started
     * either way, so cached rows can still show.
     */
    @Override
    public void onStart() {
        super.onStart();

        boolean shouldFetchContent = true;

        if (isUserAuthenticationRequired()) {
            registerAuthenticatedContentObserver();
            if (!isUserAuthenticated()) {
                shouldFetchContent = false;
                UserNotAuthenticatedException exp = new UserNotAuthenticatedException();
                showException(exp);
            }
        }

        if (shouldFetchContent) {
            registerProviderContentObserver();
            fetchContentForPage(1);
        }

        initActionBarTitle();

        initLoader();

        // getView() is non-null here because onCreateView always returns the inflated root.
        int listResId = getHeteroAdaptableViewResourceId();
        IHeterogeneousAdaptableView adaptableView =
                (IHeterogeneousAdaptableView) getView().findViewById(listResId);
        adaptableView.setHeteroOnScrollListener(mPagingOnScrollListener);
    }

    @Override
    public void onStop() {
        unregisterProviderContentObserver();
        super.onStop();
    }

    /**
     * Context menu handling is delegated to the adaptable view, and only when the adapter enables
     * it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (mListAdapter.supportsContextMenu()) {
            int heterogeneousViewResId = getHeteroAdaptableViewResourceId();

            IHeterogeneousAdaptableView heteroView =
                    (IHeterogeneousAdaptableView) getView().findViewById(heterogeneousViewResId);

            heteroView.onHeteroCreateContextMenu(getActivity(), menu, view, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean retVal = false;

        if (mListAdapter.supportsContextMenu()) {
            int heterogeneousViewResId = getHeteroAdaptableViewResourceId();

            IHeterogeneousAdaptableView heteroView =
                    (IHeterogeneousAdaptableView) getView().findViewById(heterogeneousViewResId);

            retVal = heteroView.onHeteroContextItemSelected(getActivity(), menuItem);
        }

        return retVal;
    }

    /**
     * Multi-select changes can alter the menu, so the activity is asked to rebuild it.
     */
    @Override
    public void onMultiSelectionChanged() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * totalItemCount is ignored; duplicate requests for the same page are filtered in
     * fetchContentForPage.
     */
    @Override
    public void onLoadContentForListView(int pageToLoad, int totalItemCount) {
        fetchContentForPage(pageToLoad);
    }

    @Override
    public void onScrollStateChanged(int position) {
    }

    /**
     * Returns null when the id does not match the config's loader id or the config has no URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = null;
        QueryConfig config = getQueryConfig();
        if (config == null) {
            throw new IllegalStateException("Invalid CursorLoaderConfig");
        }

        if (config.mLoaderId == id && config.mUri != null) {
            loader = new CursorLoader(getActivity(),
                    config.mUri,
                    config.mProjection,
                    config.mSelection,
                    config.mSelectionArgs,
                    config.mSortOrder);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        refreshCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Passing null detaches the old cursor from the adapter and marks the list empty.
        refreshCursor(null);
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * Self-triggered changes are ignored. A change to the users URI first runs the sign-in
     * handling; then, outside a refresh, the cursor is reloaded at once, while during a refresh it
     * waits for the delayed reload scheduled in onContentFetchedForPage.
     */
    @Override
    public void onContentChange(boolean selfChange, Uri uri) {
        if (!selfChange) {
            if (uri != null && uri.equals(AuthenticationContentProvider.buildContentUriUsers())) {
                onAuthenticationChanged();
            }

            if (mPullingToRefresh) {
                if (supportsPullToRefresh()) {
                    // during pull to refresh, the loader is not forced till the responses
                    // come back from the server
                } else {
                    throw new IllegalStateException("Does not support pull to refresh");
                }
            } else {
                forceLoader();
            }
        }
    }

    /**
     * Clears paging state so page 1 is requested again and restarts the loader, but unlike
     * onRefresh it leaves mPullingToRefresh false, so no refresh content is deleted.
     */
    protected void forceRefresh() {
        mHaveFetchedContent = false;
        mPagingOnScrollListener.reset();
        mLastPageFetch = 0;
        fetchContentForPage(1);
        restartLoader();
    }

    protected void setMultiClickEnabled(boolean enabled) {
        HeterogeneousListAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.setMultiSelect(enabled);
        }
    }

    protected HeterogeneousListAdapter getAdapter() {
        return mListAdapter;
    }

    /**
     * No-op during pull-to-refresh or when the activity's LoaderManager holds no loader for the
     * config's id.
     */
    protected void forceLoader() {
        if (!mPullingToRefresh) {
            if (haveLoader()) {
                QueryConfig config = getQueryConfig();
                if (config == null) {
                    throw new IllegalStateException("invalid CursorLoaderConfig");
                }

                BaseActivity baseActivity = BaseActivity.from(getActivity());
                if (baseActivity != null) {
                    baseActivity.getSupportLoaderManager()
                            .<Cursor>getLoader(config.mLoaderId).forceLoad();
                }
            }
        }
    }

    /**
     * Unlike forceLoad, restarting discards the loader and builds a new one through
     * onCreateLoader, so a changed QueryConfig takes effect.
     */
    private void restartLoader() {
        if (haveLoader()) {
            QueryConfig config = getQueryConfig();
            if (config == null) {
                throw new IllegalStateException("invalid CursorLoaderConfig");
            }

            BaseActivity baseActivity = BaseActivity.from(getActivity());
            if (baseActivity != null) {
                baseActivity.getSupportLoaderManager()
                        .restartLoader(config.mLoaderId, null, this);
            }
        }
    }

    protected abstract GsonRequest buildFetchRequestForPage(PaginationConfig page,
                                                            ContentFetchedListener listener);
    protected abstract IHeterogeneousListObserver createHeterogeneousListObserver();
    protected abstract int getContentViewResourceId();
    protected abstract int[] getPullToRefreshChildrenResourceIds();
    protected abstract int getPullToRefreshContainerResourceId();
    protected abstract int getHeteroAdaptableViewResourceId();
    protected abstract int getEmptyViewResourceId();
    protected abstract Uri[] getUrisForProviderContentObserver();
    protected abstract Uri getPullToRefreshDeleteUri();
    protected abstract boolean isUserAuthenticationRequired();
    protected abstract boolean supportsOptionsMenu();
    protected abstract boolean supportsPullToRefresh();

    @Override
    public abstract QueryConfig getQueryConfig();

    protected void onEmptyViewClicked() {
        // no-op
    }

    /**
     * Clearing the refresh flag here is what lets the delayed forceLoader actually run.
     */
    protected void onContentFetchedForPage(PaginationConfig page, HeirloomError errorState) {
        mHaveFetchedContent = true;
        mPullingToRefresh = false;
        mErrorState = errorState;

        restartForceLoaderRunnable();
    }

    /**
     * Debounces reloads: each completion cancels the pending run and posts a new one. Example:
     * page 1 finishes at t=0 ms and page 2 at t=300 ms, giving one forceLoad at t=800 ms.
     */
    private void restartForceLoaderRunnable() {
        Activity activity = getActivity();
        if (activity != null) {
            if (mForceLoaderRunnable != null) {
                mForceLoaderRunnable.cancel();
            }
            mForceLoaderRunnable = new ForceLoaderRunnable(this);
            mHandler.postDelayed(mForceLoaderRunnable, HeterogeneousListFragment.FORCE_LOADER_RUNNABLE_DURATION);
        }
    }

    /**
     * Routed through runOnUiThread, which runs the reload at once when already on the UI thread;
     * it is skipped if the fragment has no activity.
     */
    protected void onForceLoader() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    forceLoader();
                }
            });
        }
    }

    /**
     * An id of 0 or below means the subclass has no empty view.
     */
    private void registerOnClickListenerForEmptyView(View rootView) {
        int emptyViewId = getEmptyViewResourceId();
        if (emptyViewId > 0) {
            View emptyView = rootView.findViewById(emptyViewId);
            if (emptyView != null) {
                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onEmptyViewClicked();
                    }
                });
            }
        }
    }

    /**
     * Only done when pull-to-refresh is supported; the list view found by the adaptable-view id
     * must be an AbsListView or the cast throws.
     */
    private void initPullToRefresh() {
        if (supportsPullToRefresh()) {
            View rootView = getView();
            ViewGroup viewGroup =
                    (ViewGroup)rootView.findViewById(getPullToRefreshContainerResourceId());
            mSwipeRefreshLayout = (NestedAbsListSwipeRefreshLayout)viewGroup;
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(this);

                mSwipeRefreshLayout.setColorScheme(R.color.heirloom_orange,
                        R.color.heirloom_gray,
                        R.color.heirloom_orange,
                        R.color.heirloom_gray);

                mSwipeRefreshLayout.setAbsListView((AbsListView)rootView.findViewById(
                        getHeteroAdaptableViewResourceId()));
            }
        }
    }

    /**
     * mLastPageFetch is updated even when the subclass returns a null request, so that page is not
     * retried until it is reset. Setting the pre-commit listener is what lets a refresh delete old
     * rows before the response is stored.
     */
    private void fetchContentForPage(int page) {
        if (page != mLastPageFetch) {
            mLastPageFetch = page;
            PaginationConfig config = new PaginationConfig().initPage(page);
            GsonRequest request = buildFetchRequestForPage(config,
                new ContentFetchedListener(this));
            if (request != null) {
                request.setPreContentProviderCommitListener(this);
                RequestQueue queue = AppHandles.getRequestQueue(getActivity());
                queue.add(request);
            }
        }
    }

    /**
     * A null cursor or one with zero rows counts as empty.
     */
    private void refreshCursor(Cursor cursor) {
        mIsEmpty = cursor == null || cursor.getCount() <= 0;

        mListAdapter.swapCursor(cursor);

        // The view can already be gone, for example when the loader resets after onDestroyView, so
        // only the adapter is updated then.
        if (getView() != null) {
            int emptyResId = getEmptyViewResourceId();
            int listViewResId = getHeteroAdaptableViewResourceId();

            adaptViewEmpty(mHaveFetchedContent,
                    haveLoader(),
                    cursor,
                    getView(),
                    emptyResId,
                    listViewResId);

            // Any cursor delivery ends the refresh spinner.
            if (supportsPullToRefresh()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Checks the activity-level LoaderManager, through the base class, for the config's loader id.
     */
    private boolean haveLoader() {
        QueryConfig config = getQueryConfig();
        return (config != null) ? super.haveLoader(config.mLoaderId) : false;
    }

    /**
     * A CursorLoader already registered under this id is restarted so it uses this fragment's
     * current config and callbacks; otherwise initLoader creates one.
     */
    private void initLoader() {
        QueryConfig config = getQueryConfig();
        if (config != null) {
            BaseActivity baseActivity = BaseActivity.from(getActivity());

            // an existing cursor loader for this id is restarted rather than reused
            Loader<Cursor> loader = baseActivity.getSupportLoaderManager()
                    .getLoader(config.mLoaderId);
            boolean restartLoader = false;
            if (loader != null) {
                if (loader instanceof CursorLoader) {
                    CursorLoader cursorLoader = (CursorLoader)loader;
                    cursorLoader.getUri();

                    restartLoader = true;
                }
            }

            if (restartLoader) {
                baseActivity.getSupportLoaderManager()
                        .restartLoader(config.mLoaderId, null, this);
            } else {
                baseActivity.getSupportLoaderManager()
                        .initLoader(config.mLoaderId, null, this);
            }
        }
    }

    /**
     * One observer covers every URI, including descendants; the null check keeps repeated onStart
     * calls from registering twice.
     */
    private void registerProviderContentObserver() {
        if (mProviderContentObserver == null) {
            mProviderContentObserver = new GenericContentObserver(mHandler, this);
            ContentResolver cr = getActivity().getContentResolver();

            Uri[] contentUris = getUrisForProviderContentObserver();
            for (Uri contentUri : contentUris) {
                cr.registerContentObserver(contentUri, true, mProviderContentObserver);
            }
        }
    }

    /**
     * Called from onStop and on sign-in changes; nulling the field allows a later registration.
     */
    private void unregisterProviderContentObserver() {
        if (mProviderContentObserver != null) {
            ContentResolver cr = getActivity().getContentResolver();
            cr.unregisterContentObserver(mProviderContentObserver);
            mProviderContentObserver = null;
        }
    }

    /**
     * Watches only the users URI, so changes to it reach onContentChange and then
     * onAuthenticationChanged.
     */
    private void registerAuthenticatedContentObserver() {
        if (mAuthenticationContentObserver == null) {
            ContentResolver cr = getActivity().getContentResolver();

            mAuthenticationContentObserver = new GenericContentObserver(mHandler, this);
            cr.registerContentObserver(AuthenticationContentProvider.buildContentUriUsers(),
                    true,
                    mAuthenticationContentObserver);
        }
    }

    private void unregisterAuthenticatedContentObserver() {
        if (mAuthenticationContentObserver != null) {
            ContentResolver cr = getActivity().getContentResolver();
            cr.unregisterContentObserver(mAuthenticationContentObserver);
        }
    }

    /**
     * Signed in means the login manager returns a user.
     */
    private boolean isUserAuthenticated() {
        Context context = getActivity();
        User authUser = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);

        return (authUser != null);
    }

    /**
     * The provider observer is dropped first and added back only if a user is now signed in, so
     * after sign-out this fragment stops following provider changes. Resetting mLastPageFetch
     * makes page 1 go out again.
     */
    private void onAuthenticationChanged() {
        boolean isUserAuthenticationRequired = isUserAuthenticationRequired();
        if (isUserAuthenticationRequired) {
            unregisterProviderContentObserver();
            boolean isUserAuthenticated = isUserAuthenticated();
            if (isUserAuthenticated) {
                // a user got authenticated, so register for
                // content and force loader restart
                registerProviderContentObserver();

                // clear out and restart
                mLastPageFetch = 0;
                fetchContentForPage(1);
                restartLoader();
            }
        }
    }

    /**
     * The title is set only when the config provides a non-empty one.
     */
    private void initActionBarTitle() {
        QueryConfig config = getQueryConfig();
        if (config != null) {
            if (!TextUtils.isEmpty(config.mTitle)) {
                setActionBarTitle(config.mTitle);
            }
        }
    }

    /**
     * The flag is set before the fetch so the pre-commit hook sees it and deletes refresh content.
     * Throws if a subclass without pull-to-refresh still gets this callback.
     */
    @Override
    public void onRefresh() {
        if (supportsPullToRefresh()) {
            mPullingToRefresh = true;
            mHaveFetchedContent = false;
            mSwipeRefreshLayout.setRefreshing(true);
            mPagingOnScrollListener.reset();

            mLastPageFetch = 0;
            fetchContentForPage(1);
        } else {
            throw new IllegalStateException("Does not support pull to refresh");
        }
    }

    /**
     * A null URI means the subclass keeps its old rows on refresh.
     */
    private void deletePullToRefreshContent() {
        Uri uri = getPullToRefreshDeleteUri();
        if (uri != null) {
            ContentResolver cr = getActivity().getContentResolver();
            cr.delete(uri, null, null);
        }
    }

    /**
     * Runs through the listener that fetchContentForPage sets on each request; outside a refresh
     * it does nothing.
     */
    @Override
    public void preNetworkContentProviderCommit() {
        if (mPullingToRefresh) {
            deletePullToRefreshContent();
        }
    }
}
