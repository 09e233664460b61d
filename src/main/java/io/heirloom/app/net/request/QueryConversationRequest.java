/*
 * Fetches a single conversation with an authenticated GET and stores it under the photos
 * authority. The response is turned into a Conversation through its builder and queued as an
 * insert. When the response carries a last photo, an insert-or-replace of that photo follows, so
 * the batch holds one or two operations. The user passed as authUser is kept as mUser and supplies
 * the X-User-Token header.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryConversationRequest extends GsonRequest<ConversationResponse> {
    private User mUser = null;

    public QueryConversationRequest(
            final String url,
            final User authUser,
            final Response.Listener<ConversationResponse> listener,
            final Response.ErrorListener errorListener,
            final ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, ConversationResponse.class, listener, errorListener,
                operationsListener);

        // Used only for the token header, so it must be non-null when headers are built.
        mUser = authUser;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mUser.mAuthenticationToken);

        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            ConversationResponse responseData) {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        Conversation conversation = new Conversation.Builder().
                withConversationResponse(responseData).
                build();

        addOperationForConversation(retVal, conversation);

        // A conversation without a last photo yields just the conversation insert, and no photo
        // row is written.
        if (responseData.mLastPhoto != null) {
            addOperationForLastPhoto(retVal, responseData.mLastPhoto);
        }

        return retVal;
    }

    private void addOperationForConversation(ArrayList<ContentProviderOperation> ops,
                                             Conversation conversation) {

        // Uses the plain conversations URI, unlike the insert-or-replace URI used for the photo.
        Uri contentUri = PhotosContentProvider.buildContentUriConversations();
        addInsertOperation(ops, contentUri, conversation.toContentValues());
    }

    /**
     * Writes the photo from the response as it was decoded, without changing any of its fields.
     */
    private void addOperationForLastPhoto(ArrayList<ContentProviderOperation> ops, Photo photo) {
        Uri contentUri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();
        addInsertOperation(ops, contentUri, photo.toContentValues());
    }
}
