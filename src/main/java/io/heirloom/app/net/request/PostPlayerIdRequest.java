package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the OneSignal player ID which identifies the device to the Heirloom server through a POST request.
 */
public class PostPlayerIdRequest extends GsonRequest<EmptyResponse>
{
    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request */
    private User mAuthUser = null;

    /** the Gson object to use for serialization of the post body */
    private PostBody mPostBody = null;


    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String.
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param playerId the OneSignal Player ID
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     */
    public PostPlayerIdRequest(String url, User authUser, String playerId, Response.Listener<EmptyResponse> listener,
                               Response.ErrorListener errorListener)
    {
        // The reply is parsed as EmptyResponse and no provider listener is given, so nothing from
        // this reply is stored here.
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, null);

        mAuthUser = authUser;
        mPostBody = new PostBody();
        // The body nests the id one level down: {"device": {"onesignal_player_id": playerId}}.
        // Without this object the "device" value would be null.
        mPostBody.mDevice = new PlayerId();
        mPostBody.mDevice.mOneSignalPlayerId = playerId;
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


    /****
     * Structs
     ****/

    /**
     * POST Body. Maps the JSON representation of a POST Body to a Java object, and vice versa.
     */
    private static class PostBody
    {
        /**
         * This wrapper exists only to produce the "device" key; PlayerId supplies the inner
         * object.
         */
        @Expose
        @SerializedName("device")
        public PlayerId mDevice;
    }

    /**
     * OneSignal Player ID.
     */
    private static class PlayerId
    {
        @Expose
        @SerializedName("onesignal_player_id")
        public String mOneSignalPlayerId;
    }
}
