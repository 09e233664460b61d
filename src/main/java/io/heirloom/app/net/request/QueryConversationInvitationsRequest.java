/*
 * Fetches the invitations for a conversation with an authenticated GET and stores each one as a
 * row under the photos authority. Every InvitationResponse is converted through Invitation.Builder
 * and queued as a plain insert to the invitations URI. This gives one operation per response, in
 * response order. The authenticated user provides the X-User-Token header and must be non-null
 * when headers are built.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.InvitationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryConversationInvitationsRequest extends GsonRequest<InvitationResponse[]> {
    private User mAuthUser = null;
    private Conversation mConversation = null;

    public QueryConversationInvitationsRequest(
            final String url,
            final User authUser,
            final Conversation conversation,
            final Response.Listener<InvitationResponse[]> listener,
            final Response.ErrorListener errorListener,
            final ContentProviderOperationsListener operationsListener) {
        super(Method.GET, url, InvitationResponse[].class, listener, errorListener,
                operationsListener);

        mAuthUser = authUser;
        mConversation = conversation;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);

        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            InvitationResponse[] responseData) {

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // The URI is built once and shared by every insert in the loop, and the op variable is
        // reused for each one.
        Uri invitationsUri = PhotosContentProvider.buildContentUriInvitations();
        ContentProviderOperation op;

        for (InvitationResponse response : responseData) {
            Invitation invitation = new Invitation.Builder().
                    withInvitationResponse(response).
                    build();

            // Built directly rather than through addInsertOperation, with yielding disallowed so
            // the provider does not yield its transaction at any of these steps.
            op = ContentProviderOperation.newInsert(invitationsUri).
                    withValues(invitation.toContentValues()).
                    withYieldAllowed(false).
                    build();

            retVal.add(op);
        }

        return retVal;
    }
}
