package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a PUT that renames a conversation, then stores the conversation the server returns in the
 * "io.heirloom.photos" provider.
 */
public class PutConversationNameRequest extends GsonRequest<ConversationResponse>
{
    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request. */
    private User mAuthUser = null;

    /** the new name to set for a conversation */
    private String mNewConversationName = null;


    /****
     * Interface
     ****/

    /**
     * Creates a new PUT request.
     * @param url the URL as a String.
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param newConversationName the new name to set for the conversation.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener a listener that will be called back when provider operations have been applied.
     */
    public PutConversationNameRequest(String url, User authUser, String newConversationName, Response.Listener<ConversationResponse> listener,
                                      Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
    {
        // Although the body class is named PostBody, this is a PUT, and its body is still supplied
        // through getGsonPostBody.
        super(Method.PUT, url, ConversationResponse.class, listener, errorListener, cpListener);

        mAuthUser = authUser;
        mNewConversationName = newConversationName;
    }

    /**
     * Gets the headers sent with the PUT request.
     * @return a Map containing the headers sent with the PUT request.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();

        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);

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
        // The body is rebuilt on each call from the name given to the constructor.
        PostBody retVal = new PostBody();

        retVal.mName = mNewConversationName;

        return retVal;
    }


    /****
     * GsonRequest Overrides
     ****/

    @Override
    protected String onCreateContentProviderAuthority()
    {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(ConversationResponse response)
    {
        // build the content provider operations
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // The stored row is built from the server's reply, so the saved name is the one the server
        // returned, not mNewConversationName.
        Conversation conversation = new Conversation.Builder().withConversationResponse(response).build();

        addOperationForConversation(retVal, conversation);

        return retVal;
    }


    /****
     * Implementation
     ****/

    private void addOperationForConversation(ArrayList<ContentProviderOperation> operations, Conversation conversation)
    {
        Uri contentUri = PhotosContentProvider.buildContentUriConversations();
        // This uses the plain conversations URI rather than an insert-or-replace URI, so handling
        // of an existing row is left to the provider for that URI.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(contentUri)
                                                                     .withValues(conversation.toContentValues())
                                                                     .withYieldAllowed(true)
                                                                     .build();
        operations.add(operation);
    }


    /****
     * Structs
     ****/

    /**
     * PUT Body. Maps the JSON representation of a PUT Body to a Java object, and vice versa.
     */
    private static class PostBody
    {
        @Expose
        @SerializedName("name")
        public String mName = null;
    }
}
