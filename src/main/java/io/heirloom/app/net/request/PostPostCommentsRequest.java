package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.PostComment;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.PostCommentResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A GsonRequest that adds a comment to a conversation's post.
 */
public class PostPostCommentsRequest extends GsonRequest<PostCommentResponse>
{
    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request */
    private User mAuthUser = null;

    /** the post to which the comment will be associated */
    private ConversationPost mPost = null;

    /** the comment to add to the post */
    private PostComment mComment = null;


    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String.
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param post the post to which the comment will be associated.
     * @param comment the comment to add to the post.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener an interface that will be invoked when provider operations associated with the HTTP response are complete.
     */
    public PostPostCommentsRequest(String url, User authUser, ConversationPost post, PostComment comment,
                                   Response.Listener<PostCommentResponse> listener, Response.ErrorListener errorListener,
                                   ContentProviderOperationsListener cpListener)
    {
        // The post and comment are kept by reference, not copied, so the body reflects the comment
        // as it is when the body is built.
        super(Method.POST, url, PostCommentResponse.class, listener, errorListener, cpListener);

        mAuthUser = authUser;
        mPost = post;
        mComment = comment;
    }

    /**
     * Gets the headers sent with the POST request.
     * @return a Map containing the headers sent with the POST request.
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
        // A new body is built on every call rather than once at construction.
        PostBody retVal = new PostBody();

        // Only the comment's message is sent; mComment must be non-null at this point.
        retVal.mMessage = mComment.mMessage;

        return retVal;
    }


    /*****
     * GsonRequest Specifics
     *****/

    @Override
    protected String onCreateContentProviderAuthority()
    {
        // Must name the provider that handles the comments URI built below.
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(PostCommentResponse responseData)
    {
        // The stored row comes from the server's reply, not from mComment, so fields set by the
        // server are what end up in the table.
        PostComment comment = new PostComment.Builder().withResponse(responseData).build();
        Uri contentUri = PhotosContentProvider.buildContentUriPostsComments();
        // Yielding is disallowed at this insert, while the other requests here allow it. This uses
        // the plain comments URI, not an insert-or-replace URI.
        ContentProviderOperation op = ContentProviderOperation.newInsert(contentUri)
                                                              .withYieldAllowed(false)
                                                              .withValues(comment.toContentValues())
                                                              .build();

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        retVal.add(op);

        return retVal;
    }

    /**
     * POST Body. Maps the JSON representation of a POST Body to a Java object, and vice versa.
     */
    private static class PostBody
    {
        @Expose
        @SerializedName("message")
        public String mMessage = null;
    }
}
