/*
 * Shows an invitation shared by link. When the activity is created, it asks the server through the
 * app's request builder and Volley queue for the invitation at the URI set by
 * setSharedInvitationUrl. When the response arrives, it fills a message with the sender's name.
 * The single button opens the login screen. The URI must be set before onActivityCreated, because
 * the fetch starts there.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.InvitationResponse;

public class SharedInvitationFragment extends BaseFragment {
  /**
   * Set through setSharedInvitationUrl before the activity is created, and passed unchanged to the
   * request builder.
   */
  private String mSharedInvitationUri = null;
  /**
   * Null until a response arrives; while it is null, adaptViewMessage leaves the message alone and
   * fetchInvitation starts a request.
   */
  private Invitation mInvitation = null;

  public SharedInvitationFragment() {
    super();
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View retVal = inflater.inflate(R.layout.fragment_shared_invitation, container, false);
    View actionButtonView = retVal.findViewById(R.id.fragment_shared_invitation_button);
    actionButtonView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onActionButtonClicked();
      }
    });
    return retVal;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs on each onActivityCreated, but fetchInvitation does nothing once an invitation has been
    // loaded.
    fetchInvitation();
  }

  @Override
  public int getTitleResourceId() {
    return 0;
  }

  public void setSharedInvitationUrl(String invitationUri) {
    mSharedInvitationUri = invitationUri;
  }

  private void onActionButtonClicked() {
    Context context = getActivity();
    LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
    Intent intent = intentBuilder.buildIntent(context);
    // setFlags replaces every flag the builder may have set; SINGLE_TOP reuses a LoginActivity
    // already on top of the task instead of stacking a new one.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    context.startActivity(intent);
  }

  private void fetchInvitation() {
    if (mInvitation == null) {
      Context context = getActivity();
      RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
      Request request = requestBuilder.buildRequestQueryConversationInvitation(context,
              mSharedInvitationUri,
              new Response.Listener<InvitationResponse>() {
                @Override
                public void onResponse(InvitationResponse response) {
                  onFetchInvitationSuccess(response);
                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  onFetchInvitationError(error);
                }
              }
      );
      // The builder may return null, in which case nothing is queued and neither listener ever
      // fires.
      if (request != null) {
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        requestQueue.add(request);
      }
      // Runs right after queueing, while mInvitation is still null, so the message is not changed
      // here; the update comes from onFetchInvitationSuccess.
      adaptView();
    }
  }

  private void onFetchInvitationSuccess(InvitationResponse response) {
    // Replaces any earlier invitation with one built from the response, then redraws.
    mInvitation = new Invitation.Builder()
            .withInvitationResponse(response)
            .build();
    adaptView();
  }

  private void onFetchInvitationError(VolleyError error) {
  }

  private void adaptView() {
    // The response can arrive after the fragment has lost its activity or its view, so both are
    // checked before the layout is touched.
    Context context = getActivity();
    if (context != null) {
      View rootView = getView();
      if (rootView != null) {
        adaptViewMessage(context, rootView);
      }
    }
  }

  private void adaptViewMessage(Context context, View rootView) {
    if (mInvitation != null) {
      // Example: with mFromName "Alex", the format string's argument is filled with "Alex".
      String message = context.getString(R.string.fragment_shared_invitation_message, mInvitation.mFromName);
      TextView messageView = (TextView) rootView.findViewById(R.id.fragment_shared_invitation_message);
      messageView.setText(message);
    }
  }
}
