/*
 * Invites a collection of contacts into an existing conversation and copies the server's answer
 * into the local content provider. The constructor only stores the user, the conversation and the
 * invitations. The body is built later in getGsonPostBody, where each Invitation becomes a
 * RequestInvitation, and getTypeAdapters pairs that type with its own serializer. The server
 * replies with an array of InvitationResponse, and
 * onCreateContentProviderOperationsFromResponseData turns each entry into one insert on the
 * invitations URI, tied to the stored conversation. Headers and body are computed from the fields
 * on demand, so those fields must stay set until the request finishes.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.InvitationResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PostConversationInvitationsRequest extends GsonRequest<InvitationResponse[]>
{
    /**
     * Inner class containing the JSON post body.
     */
    private static class PostBody
    {
        /**
         * Written under the key "contacts". Its length always equals the number of invitations
         * passed in, so an empty collection sends an empty array.
         */
        @Expose
        @SerializedName("contacts")
        public RequestInvitation[] mContacts;
    }

    private User mAuthUser = null;
    private Conversation mConversation = null;
    private Collection<Invitation> mInvitations = null;

    public PostConversationInvitationsRequest(String url, User authUser, Conversation conversation, Collection<Invitation> invitations, Response.Listener<InvitationResponse[]> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, InvitationResponse[].class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;
        this.mConversation = conversation;
        this.mInvitations = invitations;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        // The user's authentication token is read every time headers are built, so authUser must
        // be non-null and hold a token before the request is sent.
        retVal.put("X-User-Token", this.mAuthUser.mAuthenticationToken);

        return retVal;
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public Object getGsonPostBody()
    {
        PostBody retVal = new PostBody();
        // The invitations collection must be non-null, because its size is read before any element
        // is visited.
        retVal.mContacts = new RequestInvitation[this.mInvitations.size()];

        // A Collection has no index, so a separate counter fills the array in iteration order.
        // With three invitations, i takes 0, 1 and 2 and ends equal to the array length.
        int i = 0;
        for (Invitation invitation : this.mInvitations)
        {
            retVal.mContacts[i] = new RequestInvitation.Builder().withInvitation(invitation).build();
            i++;
        }

        return retVal;
    }

    /*********************************************
     * Content provider operations
     *********************************************/
    @Override
    protected String onCreateContentProviderAuthority()
    {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(InvitationResponse[] responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // One insert is added per returned entry, so an empty response array yields an empty
        // operation list.
        for (InvitationResponse invitationResponse : responseData)
        {
            this.addOperationForInvitationResponse(retVal, invitationResponse);
        }

        return retVal;
    }

    /************
     * Gson
     ************/
    @Override
    protected HashMap<Type, Object> getTypeAdapters()
    {
        HashMap<Type, Object> retVal = new HashMap<Type, Object>();
        // This is the only adapter the request supplies; it maps the RequestInvitation type to
        // InvitationSerializer.
        retVal.put(RequestInvitation.class, new RequestInvitation.InvitationSerializer());

        return retVal;
    }

    /*************
     * Private
     *************/
    private void addOperationForInvitationResponse(ArrayList<ContentProviderOperation> ops, InvitationResponse invitationResponse)
    {
        // Each row combines the server's invitation data with the conversation this request was
        // created for.
        Invitation invitation = new Invitation.Builder().withInvitationResponse(invitationResponse).withConversation(this.mConversation).build();

        Uri contentUri = PhotosContentProvider.buildContentUriInvitations();
        // Yield is allowed after each invitation insert.
        ContentProviderOperation op = ContentProviderOperation.newInsert(contentUri).withValues(invitation.toContentValues()).withYieldAllowed(true).build();
        ops.add(op);
    }
}
