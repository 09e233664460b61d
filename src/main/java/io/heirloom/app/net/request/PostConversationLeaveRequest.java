/*
 * Tells the server that the authenticated user is leaving a conversation, and on success removes
 * that conversation locally. The server answers with an EmptyResponse, so the local changes come
 * only from the stored user and conversation. Two deletes are produced in a fixed order. First
 * comes the conversation row matched by its conversation_id. Second comes the user-conversation
 * row matched by both conversation_id and the user's id.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.SQLSelectionBuilder;
import io.heirloom.app.content.UserConversation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostConversationLeaveRequest extends GsonRequest<EmptyResponse>
{
    private User mAuthUser = null;
    private Conversation mConversation = null;

    public PostConversationLeaveRequest(String url, User authUser, Conversation conversation,
                                        Response.Listener<EmptyResponse> listener,
                                        Response.ErrorListener errorListener,
                                        ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;
        this.mConversation = conversation;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        // The token is read each time headers are built, so authUser must stay non-null for the
        // whole life of the request.
        retVal.put("X-User-Token", this.mAuthUser.mAuthenticationToken);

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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // Both deletes are built from the stored fields; responseData carries nothing and is not
        // read.
        this.addOperationForConversation(retVal);
        this.addOperationForUserConversation(retVal);

        return retVal;
    }

    /*************
     * Private
     *************/
    private void addOperationForConversation(ArrayList<ContentProviderOperation> ops)
    {
        Uri uri = PhotosContentProvider.buildContentUriConversations();
        // A new Conversation is created only to supply the table name, so the conversation_id
        // column is qualified with its table in the clause.
        String selection = new SQLSelectionBuilder().appendTableColumnValue(new Conversation().getTableName(), "conversation_id", this.mConversation.mConversationId).build();

        // Selection arguments are null, so the built clause must already contain the id value.
        // Yield is not allowed after this delete.
        ContentProviderOperation op = ContentProviderOperation.newDelete(uri).withSelection(selection, null).withYieldAllowed(false).build();
        ops.add(op);
    }

    private void addOperationForUserConversation(ArrayList<ContentProviderOperation> ops)
    {
        UserConversation tableWrapper = new UserConversation();
        // The URI is scoped to the user's id, and the selection repeats that id with AND. Rows
        // with the same conversation_id but a different user_id are therefore left in place.
        Uri uri = PhotosContentProvider.buildContentUriUserConversations(this.mAuthUser.mUserId);
        String selection = new SQLSelectionBuilder().appendTableColumnValue(tableWrapper.getTableName(), "conversation_id", this.mConversation.mConversationId).appendAnd()
                                                    .appendTableColumnValue(tableWrapper.getTableName(), "user_id", this.mAuthUser.mUserId).build();

        ContentProviderOperation op = ContentProviderOperation.newDelete(uri).withSelection(selection, null).withYieldAllowed(false).build();
        ops.add(op);
    }
}
