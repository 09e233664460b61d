package io.heirloom.app.net.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the storage key and recipe of a photo and parses the reply as a Photo. No provider
 * listener is passed to GsonRequest.
 */
public class PostPhotoRequest extends GsonRequest<Photo>
{
    /****
     * Constants
     ****/

    private static final String LOG_TAG = PostPhotoRequest.class.getSimpleName();
    private static final boolean DEBUG = false;
    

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
     * @param photo the photo to include in the request
     * @param destination the storage location key of the uploaded photo.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     */
    public PostPhotoRequest(String url, User authUser, Photo photo, String destination, Response.Listener<Photo> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, url, Photo.class, listener, errorListener, null);

        mAuthUser = authUser;
        mPostBody = new PostBody();

        // The destination is sent as given, with no default, unlike the recipe.
        mPostBody.mKey = destination;
        // The recipe is read once here, so later changes to the Photo's recipe are not sent.
        mPostBody.mRecipe = getRecipe(photo);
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


    /****
     * Implementation
     ****/
    
    private String getRecipe(Photo photo)
    {
        // A null photo, or a null or empty recipe, yields "" so the body always carries a string
        // for "recipe" and never null.
        String retVal = "";

        // make sure we have a photo
        if (photo != null)
        {
            // make sure the recipe is valid
            if (!TextUtils.isEmpty(photo.mRecipe))
            {
                retVal = photo.mRecipe;
            }
        }

        return retVal;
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
         * The JSON names "key" and "recipe" come from these annotations, not the field names, so
         * renaming a field leaves the wire format unchanged.
         */
        @Expose
        @SerializedName("key")
        public String mKey;

        @Expose
        @SerializedName("recipe")
        public String mRecipe;
    }
}
