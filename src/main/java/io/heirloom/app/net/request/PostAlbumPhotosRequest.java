/*
 * Adds a list of photos to an existing album by posting the photo ids as JSON under photo_ids with
 * the user's token header; the reply is empty. Afterwards,
 * onCreateContentProviderOperationsFromResponseData mirrors the change locally by building one
 * album-photo insert per id against the album's photos URI. The album id and the id array are held
 * from construction and feed both the body and the local operations, so the two stay in step.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.AlbumPhoto;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostAlbumPhotosRequest extends GsonRequest<EmptyResponse> {

    private User mAuthUser = null;
    private int mAlbumId = 0;
    private int[] mPhotoIds = null;

    public PostAlbumPhotosRequest(String url, User authUser, int albumId, int[] photoIds,
                                  Response.Listener<EmptyResponse> listener,
                                  Response.ErrorListener errorListener,
                                  ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, cpListener);
        mAuthUser = authUser;
        mAlbumId = albumId;
        mPhotoIds = photoIds;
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
        // A new body object is built on each call, but it refers to the same id array the caller
        // passed in.
        PostBody retVal = new PostBody();
        retVal.mPhotoIds = mPhotoIds;
        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData) {
        Uri uri = PhotosContentProvider.buildContentUriAlbumPhotos(mAlbumId);

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // One insert is made per id, in array order; an empty array yields an empty list.
        for (int photoId : mPhotoIds) {
            AlbumPhoto albumPhoto = new AlbumPhoto();
            albumPhoto.mAlbumId = mAlbumId;
            albumPhoto.mPhotoId = photoId;
            // The order index is the clock in milliseconds at each step, so later ids get equal or
            // larger values; for example, ids {5, 9} handled in the same millisecond share one
            // index.
            albumPhoto.mOrderIndex = System.currentTimeMillis();
            addInsertOperation(retVal, uri, albumPhoto.toContentValues());
        }
        return retVal;
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("photo_ids")
        public int[] mPhotoIds;
    }
}
