/*
 * Reports to the server the time up to which a conversation has been read, then marks that
 * conversation as read locally. The date is formatted into the last_read field only when
 * getGsonPostBody runs, using HeirloomDateFormatter. The server answers with an EmptyResponse, so
 * the single local operation comes from the stored Conversation. Its unread flag is cleared and
 * its full values are inserted on the conversations URI.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PostConversationReadRequest extends GsonRequest<EmptyResponse>
{
    /**
     * Inner class containing the JSON post body.
     */
    private static class PostBody
    {
        @Expose
        @SerializedName("last_read")
        public String mLastRead = null;
    }

    private User mAuthUser = null;
    private Conversation mConversation = null;
    /**
     * This date is formatted each time the body is built, not when the request is constructed.
     */
    private Date mReadDate = null;

    public PostConversationReadRequest(String url, User authUser, Conversation conversation, Date readDate, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;
        this.mConversation = conversation;
        this.mReadDate = readDate;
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
        retVal.mLastRead = new HeirloomDateFormatter().stringValueOf(this.mReadDate);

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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse response)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // The response has no content, so the operation is built only from the stored
        // conversation.
        this.addOperationForConversation(retVal);

        return retVal;
    }


    /*************
     * Private
     *************/
    private void addOperationForConversation(ArrayList<ContentProviderOperation> operations)
    {
        // Update the conversation to be marked as read.
        this.mConversation.mHasUnread = false;

        // The flag was cleared on the caller's own Conversation instance, so the caller sees
        // mHasUnread as false once the operations are built.
        Uri contentUri = PhotosContentProvider.buildContentUriConversations();

        // All of the conversation's values are written, not just the flag, and the flag now reads
        // false. Yield is allowed after this insert.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(contentUri).withValues(this.mConversation.toContentValues()).withYieldAllowed(true).build();
        operations.add(operation);
    }
}
