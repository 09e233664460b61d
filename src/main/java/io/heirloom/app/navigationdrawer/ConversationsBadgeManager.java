/*
 * Requests the conversations summary from the server, at most once per configured interval and
 * only for a logged-in user. fetchConversationsBadge first runs the throttle check, then the login
 * check, then builds the request through RequestBuilder and adds it to the shared Volley
 * RequestQueue. The app config value "Badges.timeLastConversationsSummaryWasFetched" is the state
 * shared between calls: shouldFetchConversationsBadge reads it and the success callback writes it.
 * A failed fetch leaves that value unchanged, so the next call may try again at once.
 */
package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.QueryConversationsSummaryRequest;
import io.heirloom.app.net.response.ConversationsSummaryResponse;

/**
 * Handle downloading the Conversations summary.  So we can show the badge.
 */
public class ConversationsBadgeManager {


    private static final String LOG_TAG = ConversationsBadgeManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Used when no interval is stored. With 0 and the strict comparison in
     * shouldFetchConversationsBadge, a fetch is allowed once at least 1 ms has passed since the
     * last success.
     */
    private static final long DEFAULT_NUM_MSECS_BETWEEN_FETCHES = 0L;

    /**
     * Download the conversations summary data from the server.
     */
    public void fetchConversationsBadge(final Context context) {
        // The throttle check runs before the login check, so a throttled call returns without
        // touching LoginManager.
        if (!shouldFetchConversationsBadge(context)) {
            Log.d(LOG_TAG, "fetchConversationsBadge: should not fetch");
            return;
        }

        final LoginManager loginManager = AppHandles.getLoginManager(context);
        if (!loginManager.isUserLoggedIn(context)) {
            Log.d(LOG_TAG, "fetchConversationsBadge: user not logged in");
            return;
        }

        // Stays null if the builder throws UserNotAuthenticatedException, for example if the
        // session ends between the login check and the build.
        QueryConversationsSummaryRequest request = null;
        final RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try {
            request = requestBuilder.buildRequestQueryConversationsSummary(context,
                    new Response.Listener<ConversationsSummaryResponse>() {
                        @Override
                        public void onResponse(ConversationsSummaryResponse conversationsSummaryResponse) {
                            onFetchConversationsSummarySuccess(context);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            onFetchConversationsSummaryError(context, volleyError);
                        }
                    }, new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException ex) {
        }
        // Only a request that was built is queued; a failed build ends the call quietly.
        if (request != null) {
            final RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    /**
     * Fetched the conversations summary successfully.
     * Remember when, so we do not fetch again too soon.
     */
    private void onFetchConversationsSummarySuccess(final Context context) {
        // The time is recorded when the response arrives, not when the request was sent, so the
        // interval counts from the last success.
        updateLastFetchTime(context, System.currentTimeMillis());
    }

    /**
     * The fetch of ConversationsSummary failed.
     */
    private void onFetchConversationsSummaryError(Context context, VolleyError volleyError) {
    }




    private boolean shouldFetchConversationsBadge(Context context) {
        final long timeNow = System.currentTimeMillis();
        final long timeLastFetch = getLastFetchTime(context);

        final long mSecsBetweenFetches = getNumMSecsBetweenFetches(context);
        // Strict greater-than: with interval 60000, last fetch 1,000,000 and now 1,060,000, the
        // difference 60000 is not greater, so no fetch happens; at 1,060,001 it would.
        if ((timeNow - timeLastFetch) > mSecsBetweenFetches) {
            return true;
        }

        return false;
    }

    private void updateLastFetchTime(Context context, long dateTime) {
        AppHandles.getAppConfigManager(context).setAppConfigValue(context,
                "Badges.timeLastConversationsSummaryWasFetched",
                dateTime);
    }

    private long getLastFetchTime(Context context) {
        // Defaults to 0 when nothing is stored, so the first check measures from the epoch and
        // always passes for any sane interval.
        long retVal = AppHandles.getAppConfigManager(context).getAppConfigValueAsLong(context,
                "Badges.timeLastConversationsSummaryWasFetched",
                0L);
        return retVal;
    }

    private long getNumMSecsBetweenFetches(Context context) {
        long retVal = AppHandles.getAppConfigManager(context).getAppConfigValueAsLong(context,
                "Badges.numMSecsBetweenConversationsSummaryFetch",
                DEFAULT_NUM_MSECS_BETWEEN_FETCHES);
        return retVal;
    }

}
