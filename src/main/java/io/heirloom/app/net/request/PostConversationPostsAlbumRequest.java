/*
 * Posts a message that shares a whole album into a conversation, then stores the created post and
 * its photos locally. The JSON body is filled once in the constructor from the message and the
 * album's id, and getGsonPostBody returns it unchanged. From the ConversationPostResponse, the
 * post row is inserted first. Then, for each returned photo, a photo row is inserted through the
 * insert-or-replace URI, followed by the row linking that photo to the post. With two photos the
 * list holds five operations: post, photo, link, photo, link.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Album;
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

public class PostConversationPostsAlbumRequest extends GsonRequest<ConversationPostResponse>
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
        @SerializedName("album_id")
        public int mAlbumId = 0;
    }

    private User mAuthUser = null;
    private PostBody mPostBody = new PostBody();

    public PostConversationPostsAlbumRequest(String url, User authUser, String message, Album album, Response.Listener<ConversationPostResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener contentProviderListener)
    {
        super(Method.POST, url, ConversationPostResponse.class, listener, errorListener, contentProviderListener);
        this.mAuthUser = authUser;

        this.mPostBody.mMessage = message;
        // The album must be non-null here. Only its id is kept, so later changes to the album
        // object do not reach the body.
        this.mPostBody.mAlbumId = album.mAlbumId;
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
        // The post insert is placed ahead of all photo and link inserts in the list.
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
        ContentProviderOperation op = ContentProviderOperation.newInsert(contentUri).withYieldAllowed(false).withValues(post.toContentValues()).build();
        ops.add(op);
    }

    private void addOperationsForPhotos(ArrayList<ContentProviderOperation> ops, ConversationPostResponse response)
    {
        // A response with no photo list adds only the post insert.
        if (response.mPhotos != null)
        {
            // Photo rows go to the insert-or-replace URI, while link rows use the plain
            // posts-photos URI.
            Uri photosUri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();
            Uri postsPhotosUri = PhotosContentProvider.buildContentUriPostsPhotos();

            // The post is built again from the same response so each link row can reference it.
            ConversationPost post = new ConversationPost.Builder().withResponse(response).build();
            for (Photo photo : response.mPhotos)
            {
                // Each photo's own row is added directly before its link row.
                super.addInsertOperation(ops, photosUri, photo.toContentValues());

                PostPhoto postPhoto = new PostPhoto.Builder().withConversationPost(post).withPhoto(photo).build();
                super.addInsertOperation(ops, postsPhotosUri, postPhoto.toContentValues());
            }
        }
    }
}
