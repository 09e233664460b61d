/*
 * Sends a photo's recipe back to the server as a JSON POST overridden to PATCH, authenticated by
 * the user's token header. The recipe is the only field in the body. The reply is parsed as a
 * Photo under the photos provider authority.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PatchRecipeRequest extends GsonRequest<Photo> {

    private User mAuthUser = null;
    private PostBody mPostBody = null;
    private Photo mPhoto = null;

    public PatchRecipeRequest(String url, User authUser, Photo photo, Response.Listener<Photo> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, Photo.class, listener, errorListener, cpListener);
        mAuthUser = authUser;
        mPostBody = new PostBody();
        mPhoto = photo;
        // There is no null check here, unlike the photo patch request: photo must be non-null, and
        // a null recipe is copied as is, so how the recipe key is written depends on how Gson is
        // configured for nulls.
        mPostBody.mRecipe = mPhoto.mRecipe;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("X-HTTP-Method-Override", "PATCH");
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

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("recipe")
        public String mRecipe = null;
    }
}
