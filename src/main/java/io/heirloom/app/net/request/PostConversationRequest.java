/*
 * Creates a new conversation with the contacts chosen in a CreateConversationConfig and records it
 * locally for the authenticated user. getGsonPostBody asks the config for its invitation count and
 * reads each invitation by index, wrapping each one in a RequestInvitation. getTypeAdapters pairs
 * that type with its serializer. The ConversationResponse is turned into one Conversation, and two
 * inserts are produced from it in order. The first is the conversation row; the second is the row
 * linking it to the current user, under a URI scoped to that user's id. The config is read only
 * when the body is built, so it must hold every invitation by then.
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
import io.heirloom.app.content.UserConversation;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostConversationRequest extends GsonRequest<ConversationResponse>
{
    private static class PostBody
    {
        @Expose
        @SerializedName("contacts")
        public RequestInvitation[] mContacts;
    }

    private CreateConversationConfig mConfig = null;
    private User mAuthUser = null;

    public PostConversationRequest(String url, User authUser, CreateConversationConfig config, Response.Listener<ConversationResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, ConversationResponse.class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;
        this.mConfig = config;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        // The token is read on every header build, so authUser must be non-null.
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
        retVal.mContacts = new RequestInvitation[this.mConfig.getNumberOfInvitations()];

        // Indexes 0 through count minus one are requested. With a count of 2, getInvitation is
        // called with 0 and then 1.
        for (int i = 0; i < retVal.mContacts.length; i++)
        {
            Invitation invitation = this.mConfig.getInvitation(i);
            retVal.mContacts[i] = new RequestInvitation.Builder().withInvitation(invitation).build();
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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(ConversationResponse responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // Built once and passed to both inserts, so the conversation row and the user link carry
        // the same conversation data.
        Conversation conversation = new Conversation.Builder().withConversationResponse(responseData).build();
        this.addOperationForConversation(retVal, conversation);
        this.addOperationForUserConversation(retVal, conversation);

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
    private void addOperationForConversation(ArrayList<ContentProviderOperation> ops, Conversation conversation) {
        Uri uri = PhotosContentProvider.buildContentUriConversations();
        // Uses the base class insert helper, so the yield setting is whatever that helper applies.
        addInsertOperation(ops, uri, conversation.toContentValues());
    }

    private void addOperationForUserConversation(ArrayList<ContentProviderOperation> ops, Conversation conversation) {
        // Links the new conversation to the user who sent the request. authUser supplies both the
        // link data and the id in the URI below.
        UserConversation userConversation = new UserConversation.Builder()
                .withConversation(conversation)
                .withUser(this.mAuthUser)
                .build();

        Uri userConversationUri = PhotosContentProvider.buildContentUriUserConversations(this.mAuthUser.mUserId);
        addInsertOperation(ops, userConversationUri, userConversation.toContentValues());
    }
}
