/*
 * Updates a photo on the server by posting a JSON body with the photo's recipe and a destination
 * key. An override header asks for PATCH semantics, and the user's token header authenticates the
 * call. The body is built once in the constructor and getGsonPostBody returns it, while getHeaders
 * reads the token from the stored user when the request is sent. The reply is parsed as a Photo
 * under the photos provider authority.
 */
package io.heirloom.app.net.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PatchPhotoRequest extends GsonRequest<Photo> {

    private User mAuthUser = null;
    private PostBody mPostBody = null;

    public PatchPhotoRequest(String url, User authUser, Photo photo, String destination, Response.Listener<Photo> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, Photo.class, listener, errorListener, cpListener);
        mAuthUser = authUser;
        mPostBody = new PostBody();
        mPostBody.mKey = destination;
        mPostBody.mRecipe = getRecipe(photo);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("X-HTTP-Method-Override", "PATCH");
        // authUser must be non-null by the time headers are built, or this line throws.
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
        retVal.put("Content-Type", "application/json");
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

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    /**
     * A null photo and a null or empty recipe both yield the empty string, so the body never
     * carries a null recipe.
     */
    private String getRecipe(Photo photo) {
        String retVal = "";
        if (photo != null && !TextUtils.isEmpty(photo.mRecipe)) {
            retVal = photo.mRecipe;
        }
        return retVal;
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("recipe")
        public String mRecipe = null;

        @Expose
        @SerializedName("key")
        public String mKey = null;
    }
}
