/*
 * Creates a conversation post from a message and an array of existing photo ids, then stores the
 * server's post and its photo links locally. The body is set up in the constructor and keeps only
 * the post's message and the given id array. After the server answers, one insert for the post is
 * followed by one insert per returned photo into the posts-photos link table. No photo rows
 * themselves are written, which differs from the album request. With three returned photos the
 * list holds four operations.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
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

public class PostConversationPostsRequest extends GsonRequest<ConversationPostResponse>
{
    /**
     * Inner class containing the JSON post body.
     */
    private static class PostBody
    {
        @Expose
        @SerializedName("message")
        public String mMessage = null;

        @Expose
        @SerializedName("photo_ids")
        public int[] mPhotoIds = null;
    }

    private User mAuthUser = null;
    private PostBody mPostBody = new PostBody();

    public PostConversationPostsRequest(String url, User authUser, ConversationPost post, int[] photoIds, Response.Listener<ConversationPostResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, ConversationPostResponse.class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;

        // Only the message is taken from the post, which must be non-null.
        this.mPostBody.mMessage = post.mMessage;
        this.mPostBody.mPhotoIds = photoIds;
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
        return this.mPostBody;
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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(ConversationPostResponse responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // The post insert goes into the list before any link insert.
        this.addOperationForPost(retVal, responseData);
        this.addOperationsForPhotos(retVal, responseData);

        return retVal;
    }

    /*************
     * Private
     *************/
    private void addOperationForPost(ArrayList<ContentProviderOperation> ops, ConversationPostResponse responseData)
    {
        ConversationPost post = new ConversationPost.Builder().withResponse(responseData).build();

        Uri contentUri = PhotosContentProvider.buildContentUriPosts();
        // Yield is not allowed after the post insert.
        ContentProviderOperation op = ContentProviderOperation.newInsert(contentUri).withYieldAllowed(false).withValues(post.toContentValues()).build();
        ops.add(op);
    }

    private void addOperationsForPhotos(ArrayList<ContentProviderOperation> ops, ConversationPostResponse response)
    {
        // A null photo list leaves only the post insert.
        if (response.mPhotos != null)
        {
            Uri postsPhotosUri = PhotosContentProvider.buildContentUriPostsPhotos();

            ConversationPost post = new ConversationPost.Builder().withResponse(response).build();
            for (Photo photo : response.mPhotos)
            {
                PostPhoto postPhoto = new PostPhoto.Builder().withConversationPost(post).withPhoto(photo).build();
                // Link rows go through the base class helper, while the post insert above is built
                // directly.
                super.addInsertOperation(ops, postsPhotosUri, postPhoto.toContentValues());
            }
        }
    }
}
