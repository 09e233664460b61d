package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserPhoto;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends an authenticated POST and, from the Photo the server returns, queues one insert into the
 * photos table and one into the user-photos table of the "io.heirloom.photos" provider.
 */
public class PostPhotoAddRequest extends GsonRequest<Photo>
{
    /****
     * Properties
     ****/

    /** the user whose access token will be used to authenticate the resource request */
    private User mAuthUser = null;

    /** formatter to use for dates */
    private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();


    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String.
     * @param authUser the user whose authentication token will be used to authenticate the resource request.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener the ContentProviderOperations Listener that will be notified when provider operations are complete.
     */
    public PostPhotoAddRequest(String url, User authUser, Response.Listener<Photo> listener,
                               Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
    {
        super(Method.POST, url, Photo.class, listener, errorListener, cpListener);

        mAuthUser = authUser;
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
        // mAuthUser must be non-null; this is only read when headers are requested, not in the
        // constructor.
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);

        return retVal;
    }


    /****
     * GsonRequest Overrides
     ****/

    @Override
    protected String onCreateContentProviderAuthority()
    {
        return "io.heirloom.photos";
    }

    /**
     * The photo row is queued before its user-photo link, so in the batch the link is applied
     * after the photo row has been written.
     */
    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(Photo responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // insert the User's photo into the photos and user-photos tables
        addOperationForPhoto(retVal, responseData);
        // The order index is always 0, so every photo added through this request gets the same
        // position for the authenticated user.
        addOperationForUserPhoto(retVal, responseData, 0);

        return retVal;
    }


    /****
     * Implementation
     ****/

    private void addOperationForPhoto(ArrayList<ContentProviderOperation> ops, Photo photo)
    {
        // create the content values
        ContentValues contentValues = new ContentValues();

        contentValues.put("photo_id", photo.mPhotoId);
        contentValues.put("uri_thumbnail_remote", photo.getUriThumbnailRemote());
        contentValues.put("uri_original_remote", photo.getUriOriginalRemote());
        // The orientation is fixed at 2 whatever the response holds; QueryAlbumPhotosRequest sets
        // the same value on photos from the server.
        contentValues.put("orientation", 2);
        contentValues.put("can_add_to_library", photo.canAddToLibrary());
        // The creation date is stored as a long from the formatter, while the taken date is stored
        // exactly as received.
        contentValues.put("created_date", mDateFormatter.longValueOf(photo.mCreatedAtDate));
        contentValues.put("taken_date", photo.mTakenDate);

        // build/add the insert operation
        Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();

        addInsertOperation(ops, uri, contentValues);
    }

    private void addOperationForUserPhoto(ArrayList<ContentProviderOperation> ops, Photo photo, int orderIndex)
    {
        UserPhoto userPhoto = new UserPhoto();

        userPhoto.mPhotoId = photo.mPhotoId;
        userPhoto.mUserId = mAuthUser.mUserId;
        userPhoto.mOrderIndex = orderIndex;

        // The URI is scoped to the authenticated user's id, the same id written into the row.
        Uri uri = PhotosContentProvider.buildContentUriUserPhotosInsertOrReplace(mAuthUser.mUserId);

        addInsertOperation(ops, uri, userPhoto.toContentValues());
    }
}
