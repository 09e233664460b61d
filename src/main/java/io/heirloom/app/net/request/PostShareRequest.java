package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ShareResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * A GsonRequest that shares one or more photos or photo sets.
 */
public class PostShareRequest extends GsonRequest<ShareResponse>
{
    /****
     * Constants
     ****/

    public interface IShareTypes
    {
        /**
         * These strings are sent as the "type" value, so they must match the server's names.
         */
        public static final String PHOTO = "photo";
        public static final String PHOTO_SET = "photo_set";
    }
    

    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request */
    private User mAuthUser = null;

    /** the Gson PostBody to include in the request. */
    private PostBody mPostBody = null;


    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String.
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param shareType the type of data that is being shared
     * @param shareIds the IDs of the data that will be shared
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     */
    public PostShareRequest(String url, User authUser, String shareType, int[] shareIds,
                            Response.Listener<ShareResponse> listener, Response.ErrorListener errorListener)
    {
        // No provider listener is given, so the ShareResponse is handed to the listener only.
        super(Method.POST, url, ShareResponse.class, listener, errorListener, null);

        mAuthUser = authUser;
        mPostBody = new PostBody();

        mPostBody.mShareType = shareType;

        // a single ID is sent as "id", several IDs as "ids"
        if (shareIds.length == 1)
        {
            // Both "id" and "ids" are annotated, so the body carries both. With one id, "ids"
            // stays the empty default array.
            mPostBody.mShareId = shareIds[0];
        }
        else
        {
            // With zero or several ids, "id" stays 0. shareIds must be non-null or the length
            // check throws.
            mPostBody.mShareIds = shareIds;
        }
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

    /**
     * Gets the body content type for the POST request.
     * @return a String value representing the content type for the POST body.
     */
    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=" + getParamsEncoding();
    }

    /**
     * Gets the Gson object to use for serialization of the post body.
     * @return an Object containing the Gson object to use for serialization of the post body.
     */
    @Override
    public Object getGsonPostBody()
    {
        return mPostBody;
    }
    
    /**
     * POST Body. Maps the JSON representation of a POST Body to a Java object, and vice versa.
     */
    public static class PostBody
    {
        @Expose
        @SerializedName("type")
        public String mShareType = null;

        /**
         * The default of 0 is sent whenever more than one id is shared.
         */
        @Expose
        @SerializedName("id")
        public int mShareId = 0;

        @Expose
        @SerializedName("ids")
        public int[] mShareIds = new int[0];
    }
}
