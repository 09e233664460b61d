/*
 * Loads the photos of one conversation and stores each photo together with its place in that
 * conversation. For every decoded Photo, two operations are queued in this order. The first is an
 * insert-or-replace of the photo row. The second is a conversation-photo link built from the
 * stored conversation, the photo and a running order index that starts at getStartOrderIndex. The
 * authenticated user supplies the X-User-Token header. The conversation given at construction is
 * what every link row points to.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPhoto;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryConversationPhotosRequest extends GsonRequest<Photo[]> {
    private User mAuthUser = null;
    private Conversation mConversation = null;

    public QueryConversationPhotosRequest(final String url, final User authUser, final
                                          Conversation conversation, final Response.Listener<Photo[]>
                                                  listener,
                                          final Response.ErrorListener errorListener, final
                                          ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, Photo[].class, listener, errorListener, operationsListener);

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
    protected ArrayList<ContentProviderOperation>
    onCreateContentProviderOperationsFromResponseData(
            Photo[] responseData) {
        int orderIndex = getStartOrderIndex();
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // Built once outside the loop and handed to every link insert.
        Uri conversationsPhotosUri = PhotosContentProvider
                .buildContentUriConversationsPhotoInsertOrReplace();

        for (Photo photo : responseData) {
            // Every photo's orientation is overwritten with the fixed value 2 before its row is
            // built, whatever the response carried.
            photo.mOrientation = 2;

            addOperationForPhoto(retVal, photo);

            // With a start index of 0 and photos P and Q, the batch is P, link(P, 0), Q, link(Q,
            // 1).
            addOperationForConversationPhoto(retVal, photo, orderIndex,
                    conversationsPhotosUri);

            ++orderIndex;
        }

        return retVal;
    }

    private void addOperationForPhoto(ArrayList<ContentProviderOperation> ops, Photo photo) {
        Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();
        addInsertOperation(ops, uri, photo.toContentValues());
    }

    private void addOperationForConversationPhoto(ArrayList<ContentProviderOperation> ops,
            Photo photo,
            int orderIndex,
            Uri conversationsPhotosUri) {
        // The link ties mConversation to this photo at the given order index.
        ConversationPhoto conversationPhoto = new ConversationPhoto.Builder().
                withConversation(mConversation).
                withPhoto(photo).
                withOrder(orderIndex).
                build();

        addInsertOperation(ops, conversationsPhotosUri, conversationPhoto.toContentValues());
    }
}
