/*
 * Shows the registration-wall screens as a swipeable pager, one child fragment per row of the
 * visible-screens cursor, and keeps the sign-up/login buttons and the page indicator in step with
 * the page on screen. Data goes from a CursorLoader into the pager adapter, and then into
 * refreshCursor, which positions the pager and restyles the view. The page index in mCurrentPage
 * is the state these paths share: swipes, button clicks, scroll-back requests and saved state
 * write it, and each cursor refresh reads it. onActivityCreated must create the adapter before the
 * loader delivers, because refreshCursor uses the adapter without a null check.
 */
package io.heirloom.app.regwall;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.adapters.NoCacheCursorFragmentStatePagerAdapter;
import io.heirloom.app.adapters.ViewPagerIndicatorAdapter;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.fragments.BaseFragment;

public class RegWallOverviewFragment
        extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, IBundleModel {

    /**
     * Created in onActivityCreated and null before it; refreshCursor, onScrollBackToPage and
     * adaptViewIndicator all dereference it.
     */
    private OverviewPagerAdapter mPagerAdapter             = null;
    /**
     * Written by fromBundle, setStartPage, onPageSelected, onScrollBackToPage and the auth clicks;
     * refreshCursor moves the pager to it whenever it is nonzero.
     */
    private int                  mCurrentPage              = 0;
    /**
     * Set again in onStart and onResume, so the first cursor after either jumps to mCurrentPage
     * without animation; later cursors scroll there smoothly.
     */
    private boolean              mFirstCursor              = false;
    private ViewPagerIndicatorAdapter mIndicatorAdapter = null;

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    /**
     * Builds a new fragment for each cursor row. A row that can't be parsed, mapped to a class or
     * built throws IllegalStateException, so the pager is never handed a null page.
     */
    private static class OverviewPagerAdapter
            extends NoCacheCursorFragmentStatePagerAdapter {

        private RegWallScreenFragmentFactory mFactory = new RegWallScreenFragmentFactory();

        public OverviewPagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
            super(context, fm, cursor);
        }

        @Override
        public Fragment getItem(Context context, Cursor cursor) {
            // Reads the row at the cursor's current position.
            RegWallScreen screen = ContentProviderModelUtils.fromCursor(cursor, RegWallScreen.class);
            if (screen == null) {
                throw new IllegalStateException("invalid screen from cursor");
            }
            Class<? extends BaseFragment> clazz = mFactory.getFragmentClassForRegWallScreen(screen);
            if (clazz == null) {
                throw new IllegalStateException("Could not get class for screen");
            }
            BaseFragment fragment = mFactory.buildFragmentRegWallScreenFragment(screen);
            if (fragment == null) {
                throw new IllegalStateException("Could not create fragment for screen");
            }
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores mCurrentPage before any view exists; onActivityCreated restores it again from
        // the same key, so both calls yield the same value.
        if (savedInstanceState != null) {
            fromBundle(savedInstanceState);
        }

        mIndicatorAdapter = new ViewPagerIndicatorAdapter.Builder()
            .withIndicatorLayoutResourceId(R.layout.view_pager_indicator)
            .withActivePageResourceId(R.drawable.view_pager_indicator_active)
            .withNonActivePageResourceId(R.drawable.view_pager_indicator_nonactive)
            .build();

        View retVal = inflater.inflate(R.layout.fragment_reg_wall_overview, container, false);

        // setup auth buttons
        if (shouldHandleAuthButtonClicks()) {
            View signUpView = retVal.findViewById(R.id.fragment_reg_wall_overview_sign_up);
            signUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSignUpClicked();
                }
            });

            View loginView = retVal.findViewById(R.id.fragment_reg_wall_overview_login);
            loginView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onLoginClicked();
                }
            });
        }
        return retVal;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            fromBundle(savedInstanceState);
        }

        Activity activity = getActivity();
        if (activity != null) {
            View view = getView();
            if (view != null) {
                // Starts with a null cursor, so the pager shows no pages until onLoadFinished
                // swaps real data in.
                mPagerAdapter = new OverviewPagerAdapter(activity, getChildFragmentManager(), null);
                ViewPager viewPager = (ViewPager) getView().findViewById(R.id.fragment_reg_wall_overview_pager);
                viewPager.setAdapter(mPagerAdapter);
                // Routes page selections to onPageSelected, which keeps mCurrentPage and the
                // buttons in step with swipes.
                viewPager.setOnPageChangeListener(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // toBundle prefers the pager's live item over mCurrentPage when the view exists.
        toBundle(outState);
    }

    @Override
    public void onDestroy() {
        // The view may already be gone here; in that case nothing is detached.
        View rootView = getView();
        if (rootView != null) {
            ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.fragment_reg_wall_overview_pager);
            if (viewPager != null) {
                viewPager.setAdapter(null);
                viewPager.setOnPageChangeListener(null);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // initLoader reuses the loader when one with this id already exists; mFirstCursor is reset
        // first so that a cursor delivered after start jumps to the saved page without animating.
        mFirstCursor = true;
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mFirstCursor = true;
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    /**
     * Accepts pages 0 to count-1; with three screens, page 3 throws. It animates back, records the
     * page, resets screen visibility through the provider and forces a reload, whose cursor then
     * lands on that page again.
     */
    public void onScrollBackToPage(int page) {
        if (page < 0) {
            throw new IllegalArgumentException("page less than zero");
        }
        if (page >= mPagerAdapter.getCount()) {
            throw new IllegalArgumentException("page greater than count");
        }
        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.fragment_reg_wall_overview_pager);
        viewPager.setCurrentItem(page, true);
        mCurrentPage = page;
        RegWallContentProvider.resetRegWallScreensVisibility();
        forceLoad();
    }

    /**
     * No bounds check; the value only takes effect at the next cursor refresh, and only if it is
     * nonzero.
     */
    public void setStartPage(int startPage) {
        mCurrentPage = startPage;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when the fragment is detached from its activity.
        Loader<Cursor> retVal = null;
        Context        context = getActivity();
        if (context != null) {
            Uri uri = getContentUri();
            retVal = new CursorLoader(context, uri, null, null, null, null);
        }
        return retVal;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        refreshCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        refreshCursor(null);
    }

    /**
     * Protected hooks that let a subclass change the screen source, the button handling and the
     * loader id.
     */
    protected Uri getContentUri() {
        return RegWallContentProvider.buildContentUriScreensVisible();
    }

    protected boolean shouldHandleAuthButtonClicks() {
        return true;
    }

    protected int getLoaderId() {
        return ILoaderIds.REG_WALL;
    }

    /**
     * Swaps the cursor, then notifies the adapter so the pager recounts its pages. Only a non-null
     * cursor moves the pager and restyles the view. For example, after sign-up on page 1,
     * mCurrentPage is 2, so the reloaded cursor scrolls smoothly to 2 and adaptView(2) runs.
     */
    private void refreshCursor(Cursor cursor) {
        mPagerAdapter.swapCursor(cursor);
        mPagerAdapter.notifyDataSetChanged();
        if (cursor != null) {
            if (mCurrentPage != 0) {
                ViewPager viewPager = (ViewPager) getView().findViewById(R.id.fragment_reg_wall_overview_pager);
                viewPager.setCurrentItem(mCurrentPage, !mFirstCursor);
            }
            // Cleared after the first non-null cursor, so any later cursor animates the page
            // change.
            mFirstCursor = false;
            adaptView(mCurrentPage);
        }
    }

    /**
     * On page 0, the provider is called with 0 and the index becomes 1. The forced reload then
     * lets refreshCursor move to page 1, so the increment must come before forceLoad.
     */
    private void onSignUpClicked() {
        trackSignUp();
        RegWallContentProvider.showRegWallSignUpVisible(mCurrentPage);
        mCurrentPage++;
        forceLoad();
    }

    private void onLoginClicked() {
        trackSignIn();
        RegWallContentProvider.showRegWallSignInVisible(mCurrentPage);
        mCurrentPage++;
        forceLoad();
    }

    /**
     * A loader exists only after initLoader has run in onStart; before that, this does nothing.
     */
    private void forceLoad() {
        if (getLoaderManager().getLoader(getLoaderId()) != null) {
            getLoaderManager().getLoader(getLoaderId()).forceLoad();
        }
    }

    private void adaptView(int position) {
        // Runs its own query for the row rather than reading the adapter's cursor.
        RegWallScreen screen = queryRegWallScreenForPosition(position);
        adaptViewAuthButtons(screen);
        adaptViewIndicator(position, screen);
    }

    private void adaptViewAuthButtons(RegWallScreen screen) {
        // Buttons stay visible when no row exists for the position.
        boolean shouldShowAuthButtons = true;
        if (screen != null) {
            shouldShowAuthButtons = screen.mShouldShowAuthButtons;
        }
        adaptViewAuthButtons(shouldShowAuthButtons);
    }

    private void adaptViewIndicator(int position, RegWallScreen screen) {
        Context context = getActivity();
        if (context != null) {
            View rootView = getView();
            if (rootView != null) {
                ViewGroup indicatorView = (ViewGroup) rootView.findViewById(R.id.fragment_reg_wall_overview_indicator);
                mIndicatorAdapter.bindView(context, indicatorView, mPagerAdapter.getCount(), position);
                // The indicator is shown when there is no row or the row asks for it. Hidden means
                // GONE, while hidden buttons are INVISIBLE and keep their layout space.
                boolean shouldShowIndicator = screen == null || screen.mShouldShowIndicator;
                indicatorView.setVisibility(shouldShowIndicator ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void adaptViewAuthButtons(boolean shouldShow) {
        View rootView = getView();
        if (rootView != null) {
            int visibility = shouldShow ? View.VISIBLE : View.INVISIBLE;
            View authButtonsView = rootView.findViewById(R.id.fragment_reg_wall_overview_buttons);
            authButtonsView.setVisibility(visibility);
        }
    }

    /**
     * Queries the provider fresh, ordered by screen index, and moves to the given position. A
     * position at or past the row count returns null. The cursor is closed in finally even if
     * parsing throws.
     */
    private RegWallScreen queryRegWallScreenForPosition(int position) {
        RegWallScreen retVal = null;
        Context        context = getActivity();
        if (context != null) {
            String order = RegWallScreen.IColumns.SCREEN_INDEX;
            Uri uri = getContentUri();
            ContentResolver cr = context.getContentResolver();
            Cursor          cursor = null;
            try {
                cursor = cr.query(uri, null, null, null, order);
                if (cursor != null) {
                    if (position < cursor.getCount()) {
                        cursor.moveToPosition(position);
                        retVal = ContentProviderModelUtils.fromCursor(cursor, RegWallScreen.class);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return retVal;
    }

    /**
     * Both tracking methods send a named analytics event through the base fragment before the
     * provider call.
     */
    private void trackSignUp() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Registration.Actions.signup")
            .build();
        trackAnalyticsEvent(event);
    }

    private void trackSignIn() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Registration.Actions.signin")
            .build();
        trackAnalyticsEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Records the page first, so that toBundle and the click handlers see it, then broadcasts
        // the position and restyles the view.
        mCurrentPage = position;
        notifyActivityPageScrolled(position);
        adaptView(position);
    }

    private void notifyActivityPageScrolled(int position) {
        Context context = getActivity();
        // The broadcast intent comes from LoginActivity's builder and carries the selected
        // position.
        LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntentOverviewPageScrolled(position);
        context.sendBroadcast(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //
    // IBundleModel
    //

    private interface IBundleColumns {
        /**
         * The key is the class simple name plus ".CURRENT_PAGE", which keeps it apart from other
         * entries in the bundle.
         */
        String CURRENT_PAGE = RegWallOverviewFragment.class.getSimpleName() + ".CURRENT_PAGE";
    }

    @Override
    public void toBundle(Bundle bundle) {
        View rootView = getView();
        int currentPage = mCurrentPage;
        if (rootView != null) {
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.fragment_reg_wall_overview_pager);
            currentPage = viewPager.getCurrentItem();
        }
        bundle.putInt(IBundleColumns.CURRENT_PAGE, currentPage);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Falls back to page 0 when the key is absent.
        mCurrentPage = bundle.getInt(IBundleColumns.CURRENT_PAGE, 0);
    }
}
