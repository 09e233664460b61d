/*
 * Base for the app's fragments that hands action bar, exception display, analytics, keyboard and
 * finish requests to the hosting BaseActivity, and adds helpers for loaders, the signed-in user
 * and empty-state views. Most helpers check getActivity() or the result of BaseActivity.from for
 * null and then do nothing, so they can be called while detached. The action bar setters do not
 * check and instead reject empty input with IllegalArgumentException. adaptViewEmpty chooses
 * between the content view, the empty view or neither, from the cursor and the fetch state.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import io.heirloom.app.AppHandles;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;

public abstract class BaseFragment extends Fragment {	// TODO -- rename and write doc 

	private static final String LOG_TAG = BaseFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

    
    /**
     * Abstract, so every concrete fragment must supply its title resource.
     */
    public abstract int getTitleResourceId();
    
    
    protected void setActionBarTitle(String title) {
        
    	// TextUtils.isEmpty treats null as empty, so both null and "" are rejected before the
    	// activity is touched.
    	if (TextUtils.isEmpty(title)) {
    		throw new IllegalArgumentException("title");
    	}
    	
        BaseActivity baseActivity = BaseActivity.from(getActivity());
        baseActivity.setActionBarTitle(title);
    }
    
    protected void setActionBarIconUri(String iconUri) {
        
    	// Same null-or-empty rule as the title.
    	if (TextUtils.isEmpty(iconUri)) {
    		throw new IllegalArgumentException("iconUri");
    	}
    	
        BaseActivity baseActivity = BaseActivity.from(getActivity());
        baseActivity.setActionBarIconUri(iconUri);
    }   
    
    protected void showException(Exception e) {

        BaseActivity activity = BaseActivity.from(getActivity());
        if (activity != null) {
            activity.showException(e);
        }
    }

    protected void trackAnalyticsEvent(AnalyticsEvent event) {

        BaseActivity baseActivity = BaseActivity.from(getActivity());
        if (baseActivity != null) {
            baseActivity.trackAnalyticsEvent(event);
        }
    }

    protected void trackAnalyticsEvent(String eventName) {

        BaseActivity baseActivity = BaseActivity.from(getActivity());
        if (baseActivity != null) {
            baseActivity.trackAnalyticsEvent(eventName);
        }
    }

    /**
     * True only when the activity's support loader manager already holds a loader with this id;
     * false when BaseActivity.from returns null.
     */
    protected boolean haveLoader(int loaderId) {

        boolean retVal = false;

        BaseActivity baseActivity = BaseActivity.from(getActivity());
        if (baseActivity != null) {
            Loader loader = baseActivity.getSupportLoaderManager().getLoader(loaderId);
            if (loader != null) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Looks up both views under rootView; either may be missing, and the private overload then
     * skips it.
     */
    protected void adaptViewEmpty(boolean haveFetchedContent, boolean haveLoader, Cursor cursor, View rootView, int emptyViewResId, int nonEmptyViewResId) {

        View emptyView = rootView.findViewById(emptyViewResId);
        View nonEmptyView = rootView.findViewById(nonEmptyViewResId);

        adaptViewEmpty(haveFetchedContent, haveLoader, cursor, emptyView, nonEmptyView);
    }

    /**
     * Returns null when detached or when no user is authenticated; in the second case the
     * exception is shown through the activity instead of being thrown to the caller.
     */
    protected User queryAuthenticatedUserOrThrow() {    // TODO -- change name to querySynchronouslyForAuthenticatedUserOrThrow()?

        User user = null;
        Context context = getActivity();
        if (context != null) {
            try {
                user = AppHandles.getLoginManager(context).queryForAuthenticatedUserOrThrow(context);
            } catch (UserNotAuthenticatedException e) {
                showException(e);
            }
        }

        return user;
    }
    
    protected void hideSoftKeyBoard() {
        Activity activity = getActivity();
        if (activity != null) {
            BaseActivity baseActivity = BaseActivity.from(activity);
            baseActivity.hideSoftKeyBoard();
        }
    }
    
    protected void delayedFinish() {    // TODO -- confirm that we need this
        Activity activity = getActivity();
        if (activity != null) {
            BaseActivity baseActivity= BaseActivity.from(activity);
            baseActivity.delayedFinish();
        }
    }

	/**
	 * The decision uses only the cursor and haveFetchedContent.
	 */
	private void adaptViewEmpty(boolean haveFetchedContent, boolean haveLoader, Cursor cursor, View emptyView, View nonEmptyView) {

		// assume the fetch is not complete 
        boolean isInProgress = !haveFetchedContent;

        int emptyViewVisibility;
        int nonEmptyViewVisibility;

		// the last returned data valid (non-null) and are there items
        if ((cursor != null) && (cursor.getCount() > 0)) {          // content is available (isInProgress is irrelevant)
            nonEmptyViewVisibility = View.VISIBLE;
            emptyViewVisibility = View.GONE;
        } else if (isInProgress) {                                  // nothing available, but data fetch is incomplete (async task or data request in flight)
            nonEmptyViewVisibility = View.GONE;
            emptyViewVisibility = View.GONE;            
        } else {                                                    // nothing available, and data fetch is complete
            nonEmptyViewVisibility = View.GONE;
            emptyViewVisibility = View.VISIBLE;
        }

        // These null checks let a layout leave out either view.
        if (nonEmptyView != null) {
            nonEmptyView.setVisibility(nonEmptyViewVisibility);
        }

        if (emptyView != null) {
            emptyView.setVisibility(emptyViewVisibility);
        }
	}
    
}
