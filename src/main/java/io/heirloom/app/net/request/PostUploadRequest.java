package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Upload;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Performs the POST to initialize the upload of a photo to the HTTP server.
 */
public class PostUploadRequest extends GsonRequest<Upload>
{
    /****
     * Constants
     ****/

    private static final String HEADER_RECEIVER_IP     = "X-Receiver-IP";
    /**
     * Header names are matched exactly as written here against the response header map.
     */
    private static final String HEADER_RECEIVER_PORT   = "X-Receiver-Port";
    private static final String HEADER_RECEIVER_TOKEN  = "X-Receiver-Upload-Token";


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
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param url the URL as a String to use for the POST request.
     * @param uuid the client-created uuid that will uniquely identify the upload to the Heirloom server.
     * @param numChunks the number chunks the upload will consist of.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     */
    public PostUploadRequest(User authUser, String url, String uuid, int numChunks, Response.Listener<Upload> listener,
                             Response.ErrorListener errorListener)
    {
        super(Method.POST, url, Upload.class, listener, errorListener, null);

        mAuthUser = authUser;
        mPostBody = new PostBody();
        mPostBody.mUuid = uuid;
        mPostBody.mNumChunks = numChunks;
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
        // mAuthUser must be non-null when headers are built.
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
     * Copies the receiver IP, port and upload token from the response headers into the Upload, and sets whether the
     * upload uses chunking.
     * @param response a reference to the response object to perform the operation on.
     * @param headers the headers received with the response.
     */
    @Override
    protected void extractHeaderData(Upload response, Map<String, String> headers)
    {
        // A missing header leaves the corresponding Upload field untouched.
        if (headers.containsKey(HEADER_RECEIVER_IP))
            response.mServerIP = headers.get(HEADER_RECEIVER_IP);

        // A port header that is not a decimal integer makes Integer.valueOf throw
        // NumberFormatException out of this method.
        if (headers.containsKey(HEADER_RECEIVER_PORT))
            response.mServerPort = Integer.valueOf(headers.get(HEADER_RECEIVER_PORT));

        if (headers.containsKey(HEADER_RECEIVER_TOKEN))
            response.mToken = headers.get(HEADER_RECEIVER_TOKEN);

        // This is set on every response, whether or not any receiver header was present: chunking
        // is on exactly when methodIsS3() is false.
        response.mUsesChunking = !response.methodIsS3();
    }


    /****
     * Structs
     ****/

    /**
     * POST Body. Maps the JSON representation of a POST Body to a Java object, and vice versa.
     */
    private static class PostBody
    {
        @Expose
        @SerializedName("uuid")
        public String mUuid;

        /**
         * "numChunks" is camel case, unlike the snake case keys of other request bodies here, and
         * must stay as the server spells it.
         */
        @Expose
        @SerializedName("numChunks")
        public int mNumChunks;
    }
}
