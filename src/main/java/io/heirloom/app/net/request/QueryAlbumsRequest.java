/*
 * Turns an authenticated GET that returns an array of album records into a batch of
 * content-provider inserts under the photos authority. Each decoded AlbumResponse is built into an
 * Album. That album is queued as an album row, followed by a row linking it to the requesting
 * user, so the batch holds two operations per album in response order. The user given to the
 * constructor supplies both the token header and the user id for the links, so it must be non-null
 * before headers or operations are built.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserAlbum;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.AlbumResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryAlbumsRequest extends GsonRequest<AlbumResponse[]> {
    /**
     * Read when headers are built and when link rows are made; it is not reassigned after
     * construction.
     */
    private User mUser = null;

    public QueryAlbumsRequest(
            final String url,
            final User user,
            final Response.Listener<AlbumResponse[]> listener,
            final Response.ErrorListener errorListener,
            ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, AlbumResponse[].class, listener, errorListener, operationsListener);

        mUser = user;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mUser.mAuthenticationToken);

        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.photos";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            AlbumResponse[] responseData) {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // Three albums give six operations in the order album A, link A, album B, link B, album C,
        // link C; an empty array gives an empty list.
        for (AlbumResponse albumResponse : responseData) {
            Album album = new Album.Builder().withResponse(albumResponse).build();

            addOperationForAlbum(retVal, album);
            addOperationForUserAlbum(retVal, album);
        }

        return retVal;
    }

    private void addOperationForAlbum(ArrayList<ContentProviderOperation> ops,
            Album album) {

        Uri uri = PhotosContentProvider.buildContentUriAlbums();
        addInsertOperation(ops, uri, album.toContentValues());
    }

    private void addOperationForUserAlbum(ArrayList<ContentProviderOperation> ops,
            Album album) {

        // The link pairs the album id with the requesting user's id, and its URI is also keyed by
        // that same user id.
        UserAlbum userAlbum = new UserAlbum();
        userAlbum.mAlbumId = album.mAlbumId;
        userAlbum.mUserId = mUser.mUserId;
        Uri contentUri = PhotosContentProvider.buildContentUriUserAlbumsInsertOrReplace(
                mUser.mUserId);

        addInsertOperation(ops, contentUri, userAlbum.toContentValues());
    }
}
