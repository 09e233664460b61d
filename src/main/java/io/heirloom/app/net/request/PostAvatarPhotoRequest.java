/*
 * Posts a JSON body with a destination key and a recipe, authenticated by the user's token header,
 * and parses the reply as a Photo. It passes null as the operations listener to the base request.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PostAvatarPhotoRequest extends GsonRequest<Photo> {

    private static final String LOG_TAG = PostAvatarPhotoRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private User mAuthUser = null;
    private PostBody mPostBody = null;

    public PostAvatarPhotoRequest(String url, User authUser, Photo photo, String destination, Response.Listener<Photo> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, Photo.class, listener, errorListener, null);
        mAuthUser = authUser;
        mPostBody = new PostBody();
        // destination becomes the key field unchanged and is not checked for null or empty.
        mPostBody.mKey = destination;
        mPostBody.mRecipe = getRecipe(photo);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
        return retVal;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public Object getGsonPostBody() {
        return mPostBody;
    }

    /**
     * Ignores its argument and returns the empty string, so every avatar post sends an empty
     * recipe whatever photo is given.
     */
    private String getRecipe(Photo photo) {
        return "";
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("recipe")
        public String mRecipe;

        @Expose
        @SerializedName("key")
        public String mKey;
    }
}
