/*
 * Handles invitation links. For a signed-in user, the invitation is fetched by its full link
 * string and accepted automatically unless its state is already "accepted". Its conversation is
 * then fetched, an analytics event is sent and the conversation screen opens. A user with no
 * stored account is instead sent to the shared-invitation screen with the link string. Each step's
 * callbacks capture the same Context, which starts the screens and, when building a request throws
 * UserNotAuthenticatedException, is turned into a BaseActivity to show the error.
 */
package io.heirloom.app.deeplinks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.ConversationActivity;
import io.heirloom.app.activities.SharedInvitationActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.ConversationResponse;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;

public class InvitationDeepLinkProcessor implements IDeepLinkProcessor {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = InvitationDeepLinkProcessor.class.getSimpleName();
    private DeepLinkIntentBuilder mDeepLinkIntentBuilder = new DeepLinkIntentBuilder();

    @Override
    public boolean process(final Context context, Intent intent) {
        // Any link carrying the invitation marker counts as handled, so later handlers in the
        // chain never see it, even though the requests run asynchronously and may fail.
        boolean retVal = false;
        if (mDeepLinkIntentBuilder.isInvitationDeepLink(intent)) {
            retVal = true;
            if (isUserAuthenticated(context)) {
                processUserAuthenticated(context, intent);
            } else {
                processUserUnauthenticated(context, intent);
            }
        }
        return retVal;
    }

    private void processUserAuthenticated(final Context context, Intent intent) {
        // The intent's whole data string is sent, not a parsed key.
        final String invitationUri = mDeepLinkIntentBuilder.getObfuscatedUriString(intent);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        Request request;
        // These callbacks run on delivery, after process has already returned.
        Response.Listener<InvitationResponse> listener = new Response.Listener<InvitationResponse>() {
            @Override
            public void onResponse(InvitationResponse invitationResponse) {
                // A null response is only logged, and no screen opens.
                if (null != invitationResponse) {
                    Invitation invitation = new Invitation.Builder()
                            .withInvitationResponse(invitationResponse)
                            .build();
                    onFetchInvitationSuccess(context, invitation);
                } else {
                    Log.d(LOG_TAG, "processUserAuthenticated: null invitation response");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onFetchInvitationError(context, volleyError);
            }
        };
        // If the builder returns no request, nothing is queued and the flow ends here.
        request = requestBuilder.buildRequestQueryConversationInvitation(context,
                invitationUri, listener, errorListener);
        if (null != request) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    /**
     * Chooses the next step once the invitation arrives. Calling equals on the literal means a
     * null mState takes the accept path.
     */
    private void onFetchInvitationSuccess(Context context, Invitation invitation) {
        if ("accepted".equals(invitation.mState)) {
            // if the invitation has already been accepted, just go
            // ahead and fetch the conversation so that the user can see it
            fetchConversation(context, invitation.mConversationId);
        } else {
            // otherwise auto-accept it and go into the conversation
            autoAcceptInvitation(context, invitation);
        }
    }

    /**
     * Reached for any state other than "accepted". The invitation is captured for the success
     * callback, which needs its conversation id.
     */
    private void autoAcceptInvitation(final Context context, final Invitation invitation) {
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        Request request;
        // Building the accept request can throw UserNotAuthenticatedException. The catch clears
        // request, so the null check below skips queueing and only the error is shown.
        try {
            Response.Listener<EmptyResponse> listener = new Response.Listener<EmptyResponse>() {
                @Override
                public void onResponse(EmptyResponse emptyResponse) {
                    // After acceptance, the same conversation fetch runs as for an invitation that
                    // was already accepted.
                    onAutoAcceptInvitationSuccess(context, invitation);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onAutoAcceptInvitationError(context, volleyError);
                }
            };
            request = requestBuilder.buildRequestAcceptConversationInvitation(context,
                    invitation,
                    listener,
                    errorListener
            );
        } catch (UserNotAuthenticatedException e) {
            request = null;
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(e);
        }
        if (null != request) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    private void onAutoAcceptInvitationSuccess(Context context, Invitation invitation) {
        fetchConversation(context, invitation.mConversationId);
    }

    private void onAutoAcceptInvitationError(Context context, VolleyError volleyError) {
    }

    private void fetchConversation(final Context context, final int conversationId) {
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        Request request;
        // Follows the same build, catch and queue pattern as autoAcceptInvitation, keyed by the
        // conversation id taken from the invitation.
        try {
            Response.Listener<ConversationResponse> listener = new Response.Listener<ConversationResponse>() {
                @Override
                public void onResponse(ConversationResponse conversationResponse) {
                    onFetchConversationSuccess(context, conversationResponse);
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    onFetchConversationError(context, volleyError);
                }
            };
            request = requestBuilder.buildRequestQueryConversation(context, conversationId, listener, errorListener, new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            request = null;
            BaseActivity baseActivity = BaseActivity.from(context);
            baseActivity.showException(e);
        }
        if (null != request) {
            RequestQueue requestQueue = AppHandles.getRequestQueue(context);
            requestQueue.add(request);
        }
    }

    private void onFetchInvitationError(Context context, VolleyError volleyError) {
    }

    /**
     * Only the link string is forwarded; the shared-invitation screen receives it through its own
     * intent builder.
     */
    private void processUserUnauthenticated(Context context, Intent intent) {
        String invitationUri = mDeepLinkIntentBuilder.getObfuscatedUriString(intent);
        SharedInvitationActivity.SharedInvitationIntentBuilder intentBuilder = new SharedInvitationActivity.SharedInvitationIntentBuilder();
        Intent invitationIntent = intentBuilder.buildIntent(context, invitationUri);
        context.startActivity(invitationIntent);
    }

    /**
     * A user counts as signed in whenever the login manager returns a stored user.
     */
    private boolean isUserAuthenticated(Context context) {
        LoginManager loginManager = AppHandles.getLoginManager(context);
        User user = loginManager.queryForAuthenticatedUser(context);
        return null != user;
    }

    private void onFetchConversationSuccess(Context context, ConversationResponse conversationResponse) {
        // The Conversation is rebuilt from the response so ConversationActivity's intent builder
        // can take it. Tracking happens before the screen starts.
        Conversation conversation = new Conversation.Builder()
                .withConversationResponse(conversationResponse)
                .build();
        trackSharedInvitation(context);
        ConversationActivity.IntentBuilder intentBuilder = new ConversationActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(context, conversation);
        context.startActivity(intent);
    }

    private void onFetchConversationError(Context context, VolleyError volleyError) {
    }

    private void trackSharedInvitation(Context context) {
        // Sends one fixed-name event through MixPanelManager each time an invitation link ends in
        // the conversation screen.
        AnalyticsEvent analyticsEvent = new AnalyticsEvent.Builder()
                .withName("Groups.Actions.grouplist")
                .build();
        MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(context);
        mixPanelManager.track(analyticsEvent);
    }
}
