/*
 * Loads the posts of a conversation and stores each post together with its photos under the photos
 * authority. Posts get a running order index from getStartOrderIndex in response order, while
 * within a post each photo gets its own index counted from 0. For every post, the batch receives a
 * photo insert-or-replace and a post-photo link for each photo. Only after those does it receive
 * the post row itself. All operations here are built with yielding disallowed and added directly
 * rather than through addInsertOperation. The authenticated user supplies the token header.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.PostPhoto;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationPostResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryConversationPostsRequest extends GsonRequest<ConversationPostResponse[]> {
    private User mAuthUser = null;
    private Conversation mConversation = null;

    public QueryConversationPostsRequest(
            final String url,
            final User authUser,
            final Conversation conversation,
            final Response.Listener<ConversationPostResponse[]> listener,
            final Response.ErrorListener errorListener,
            final ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, ConversationPostResponse[].class, listener, errorListener,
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
            ConversationPostResponse[] responseData) {

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // The post index continues across posts, while photo indexes restart at 0 for each post.
        int orderIndex = getStartOrderIndex();

        for (ConversationPostResponse postResponse : responseData) {
            addOperationsForPostResponse(retVal, postResponse, orderIndex);

            ++orderIndex;
        }

        return retVal;
    }

    private void addOperationsForPostResponse(ArrayList<ContentProviderOperation> ops,
                                              ConversationPostResponse postResponse,
                                              int orderIndex) {
        ContentProviderOperation op;
        Uri contentUriConversationPosts = PhotosContentProvider.buildContentUriPosts();

        // The built post carries the outer order index and is reused to build every post-photo
        // link below.
        final ConversationPost
                post =
                new ConversationPost.Builder().withResponse(postResponse).withOrder(orderIndex)
                        .build();

        op = ContentProviderOperation.newInsert(contentUriConversationPosts).
                withValues(post.toContentValues()).
                withYieldAllowed(false).
                build();

        // Photo and link operations are added before the post insert, so a post with photos A and
        // B yields the order A, link(A, 0), B, link(B, 1), post.
        addOperationsForPostResponsePhotos(ops, post, postResponse.mPhotos);
        ops.add(op);
    }

    private void addOperationsForPostResponsePhotos(ArrayList<ContentProviderOperation> ops,
            ConversationPost post, Photo[] photos) {

        // A post whose mPhotos is null adds no photo operations, but its own row is still queued
        // afterwards; an empty array behaves the same.
        if (photos != null) {
            int orderIndex = 0;

            for (Photo photo : photos) {
                addOperationsForPostResponsePhoto(ops, post, photo, orderIndex);

                ++orderIndex;
            }
        }
    }

    private void addOperationsForPostResponsePhoto(ArrayList<ContentProviderOperation> ops,
            ConversationPost post, Photo photo, int orderIndex) {

        // The photo row is always queued before the link that refers to it.
        addOperationForPhoto(ops, photo);
        addOperationForPostPhoto(ops, post, photo, orderIndex);
    }

    private void addOperationForPhoto(ArrayList<ContentProviderOperation> ops, Photo photo) {
        ContentProviderOperation op;
        Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();

        op = ContentProviderOperation.newInsert(uri).
                withYieldAllowed(false).
                withValues(photo.toContentValues()).
                build();

        ops.add(op);
    }

    private void addOperationForPostPhoto(ArrayList<ContentProviderOperation> ops,
            ConversationPost post, Photo photo, int orderIndex) {
        ContentProviderOperation op;
        Uri uri = PhotosContentProvider.buildContentUriPostsPhotosInsertOrderReplace();

        // The link combines the post, the photo and the photo's position within that post.
        PostPhoto postPhoto = new PostPhoto.Builder().
                withConversationPost(post).withPhoto(photo).withOrder(orderIndex).build();

        op = ContentProviderOperation.newInsert(uri).
                withYieldAllowed(false).
                withValues(postPhoto.toContentValues()).
                build();

        ops.add(op);
    }
}
