package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.AlbumPhoto;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates an HTTP GET request for a list of all photos in an album in JSON format.
 */
public class QueryAlbumPhotosRequest extends GsonRequest<Photo[]>
{
    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request */
    private User mUser = null;

    /** the album that contains the photos for the request */
    private Album mAlbum = null;


    /****
     * Interface
     ****/

    /**
     * Creates a new HTTP GET request for a list of photos in an album in JSON format.
     * @param uri the URI as a String.
     * @param user the user whose authentication token will be used to authenticate the resource request.
     * @param album the album whose photos are requested.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener an interface that will be invoked when provider operations associated with the HTTP response are complete.
     */
    public QueryAlbumPhotosRequest(String uri, User user, Album album, Response.Listener<Photo[]> listener,
                                   Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
    {
        // A GET whose reply is a JSON array of photos. Every returned photo is stored and linked
        // to mAlbum.
        super(Method.GET, uri, Photo[].class, listener, errorListener, cpListener);

        mUser = user;
        mAlbum = album;
    }

    /**
     * Gets the headers sent with the GET request.
     * @return a Map containing the headers sent with the GET request.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();

        // The JSON Content-Type is sent even though a GET here carries no body.
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mUser.mAuthenticationToken);

        return retVal;
    }


    /*****
     * GsonRequest Specifics
     *****/

    @Override
    protected String onCreateContentProviderAuthority()
    {
        return "io.heirloom.photos";
    }

    /**
     * Builds the operations that store each returned photo and its position in the album. The orientation of every
     * photo is set before it is stored.
     * @param responseData the response received with the HTTP network request.
     * @return an ordered ArrayList containing the content provider operations that need to be applied in a single batch call.
     */
    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(Photo[] responseData)
    {
        // get the index we'll start at -- we'll insert all photos starting at this value
        int orderIndex = getStartOrderIndex();

        // add photo and album-photo content provider operations for each photo returned in the request
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // An empty array yields an empty operation list. responseData must be non-null.
        for (Photo photo : responseData)
        {
            // set the orientation used for photos received from the HTTP server
            photo.mOrientation = 2;

            // insert the photo and our relationship context to the album
            addOperationForPhoto(retVal, photo);
            // The photo row is queued before its album link. Indices are consecutive from the
            // start value, for example a start of 5 with three photos gives 5, 6 and 7 in response
            // order.
            addOperationForAlbumPhoto(retVal, photo, orderIndex);

            orderIndex++;
        }

        return retVal;
    }


    /****
     * Implementation
     ****/

    private void addOperationForPhoto(ArrayList<ContentProviderOperation> ops, Photo photo)
    {
        // toContentValues is called after the orientation is set in the loop, so the fixed
        // orientation is what gets stored.
        Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();

        addInsertOperation(ops, uri, photo.toContentValues());
    }

    /**
     * The int counter from the loop is widened to long here to match AlbumPhoto's order index.
     */
    private void addOperationForAlbumPhoto(ArrayList<ContentProviderOperation> ops, Photo photo, long orderIndex)
    {
        AlbumPhoto albumPhoto = new AlbumPhoto();

        albumPhoto.mAlbumId = mAlbum.mAlbumId;
        albumPhoto.mPhotoId = photo.mPhotoId;
        albumPhoto.mOrderIndex = orderIndex;

        // The URI is scoped to the album id, which is also written into the row. mAlbum must be
        // non-null.
        Uri contentUri = PhotosContentProvider.buildContentUriAlbumPhotosInsertOrReplace(mAlbum.mAlbumId);

        addInsertOperation(ops, contentUri, albumPhoto.toContentValues());
    }
}
