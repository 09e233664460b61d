/*
 * Creates a new album on the server from an album name and an optional list of photo ids,
 * authenticated by the user's token header. The server's AlbumResponse then drives three kinds of
 * local writes, built in this order: the album row itself, a link from the signed-in user to the
 * new album, and one album-photo row per posted id. The new album id comes only from the response,
 * so the local operations can be built only after the server answers. The user and the photo ids
 * are reused from construction.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.AlbumPhoto;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserAlbum;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.AlbumResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PostAlbumRequest extends GsonRequest<AlbumResponse> {

    private static final String LOG_TAG = PostAlbumRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private User mAuthUser = null;
    private Album mAlbum = null;
    private int[] mPhotoIds = null;

    public PostAlbumRequest(String url, User authUser, Album album, int[] photoIds,
                            Response.Listener<AlbumResponse> listener,
                            Response.ErrorListener errorListener,
                            ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, AlbumResponse.class, listener, errorListener, cpListener);
        mAuthUser = authUser;
        mAlbum = album;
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
        // The album's name is the only album field sent. photo_ids may be null when no photos are
        // attached.
        PostBody retVal = new PostBody();
        retVal.mName = mAlbum.mName;
        retVal.mPhotoIds = mPhotoIds;
        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(AlbumResponse responseData) {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        addOperationForAlbum(retVal, responseData);
        // The user-album order index is the current time in milliseconds cast to int, which keeps
        // only its low 32 bits.
        addOperationForUserAlbum(retVal, responseData, (int) System.currentTimeMillis());
        addOperationsForAlbumPhotos(retVal, responseData);
        return retVal;
    }

    private void addOperationForAlbum(ArrayList<ContentProviderOperation> ops,
                                      AlbumResponse albumResponse) {
        Uri uri = PhotosContentProvider.buildContentUriAlbums();
        // The album row is built from the response rather than from the album passed in, so it
        // carries the server's values.
        Album album = new Album.Builder()
                .withResponse(albumResponse)
                .build();
        addInsertOperation(ops, uri, album.toContentValues());
    }

    private void addOperationForUserAlbum(ArrayList<ContentProviderOperation> ops,
                                          AlbumResponse albumResponse, int orderIndex) {
        UserAlbum userAlbum = new UserAlbum();
        userAlbum.mUserId = mAuthUser.mUserId;
        userAlbum.mAlbumId = albumResponse.mAlbumId;
        userAlbum.mOrderIndex = orderIndex;
        // The URI is keyed by the signed-in user's id, while the album id comes from the response.
        Uri userAlbumUri = PhotosContentProvider.buildContentUriUserAlbumsInsertOrReplace(mAuthUser.mUserId);
        addInsertOperation(ops, userAlbumUri, userAlbum.toContentValues());
    }

    private void addOperationsForAlbumPhotos(ArrayList<ContentProviderOperation> ops,
                                             AlbumResponse albumResponse) {
        // With no photo ids, no album-photo operations are added, which leaves just the album and
        // user-album ones.
        if (mPhotoIds != null) {
            Uri uri = PhotosContentProvider.buildContentUriAlbumPhotosInsertOrReplace(albumResponse.mAlbumId);
            for (int i = 0; i < mPhotoIds.length; i++) {
                int photoId = mPhotoIds[i];
                AlbumPhoto albumPhoto = new AlbumPhoto();
                albumPhoto.mAlbumId = albumResponse.mAlbumId;
                albumPhoto.mPhotoId = photoId;
                // Here the order index is the position in the array, so ids {7, 3} give photo 7
                // index 0 and photo 3 index 1, keeping the order the caller chose.
                albumPhoto.mOrderIndex = i;
                addInsertOperation(ops, uri, albumPhoto.toContentValues());
            }
        }
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("name")
        public String mName;

        @Expose
        @SerializedName("photo_ids")
        public int[] mPhotoIds;
    }
}
