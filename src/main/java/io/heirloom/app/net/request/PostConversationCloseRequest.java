/*
 * Closes a conversation on the server with a POST that carries only the user's token header, then
 * mirrors the closure locally. On success, the conversation passed to the constructor is marked
 * closed and written back as an insert with all its values, through the conversations URI of the
 * photos provider. The local write therefore depends on the caller's Conversation object, which
 * this request changes in place.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostConversationCloseRequest extends GsonRequest<EmptyResponse> {

    private User mAuthUser = null;
    private Conversation mConversation = null;

    public PostConversationCloseRequest(String url, User authUser, Conversation conversation,
                                   Response.Listener<EmptyResponse> listener,
                                   Response.ErrorListener errorListener,
                                   ContentProviderOperationsListener cpListener) {

        super(Method.POST, url, EmptyResponse.class, listener, errorListener, cpListener);

        // The arguments are checked only after super, since Java requires the super call first. A
        // null user or conversation fails here rather than later, when headers or operations are
        // built.
        if (authUser == null) {
            throw new IllegalArgumentException("authUser");
        }

        if (conversation == null) {
            throw new IllegalArgumentException("conversation");
        }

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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData) {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        addOperationForConversation(retVal);
        return retVal;
    }

    private void addOperationForConversation(ArrayList<ContentProviderOperation> ops) {
        Uri uri = PhotosContentProvider.buildContentUriConversations();

        // These flags are set on the caller's own object, so once operations are built the caller
        // sees the conversation as closed, no longer closable and leavable.
        mConversation.mIsClosed = true;
        mConversation.mCanClose = false;
        mConversation.mCanLeave = true;

        ContentProviderOperation op = ContentProviderOperation.newInsert(uri)
                .withValues(mConversation.toContentValues())
                .withYieldAllowed(false)
                .build();
        ops.add(op);
    }


}
