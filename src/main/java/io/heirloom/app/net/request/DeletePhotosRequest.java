/*
 * Deletes several photos with an authenticated POST of {"photo_ids": [...]} and expects a list of
 * photo ids in reply. Each returned id becomes two local deletes: the photo row, selected by
 * photo_id, and the signed-in user's link to that photo. The local removals follow the reply
 * rather than the ids sent, so any id the server leaves out stays in the local store.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.PhotosListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeletePhotosRequest extends GsonRequest<PhotosListResponse>
{
	/**
	 * Ids sent to the server only; the local deletes use the ids returned in the reply.
	 */
	private int[] mPhotoIds = null;
	/**
	 * Its token authorizes the request, and its user id addresses each user-photo link.
	 */
	private User mAuthUser = null;

	/**
	 * Public methods
	 */
	public DeletePhotosRequest(String url, User authUser, int[] photoIds, Response.Listener<PhotosListResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.POST, url, PhotosListResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mPhotoIds = photoIds;
	}

	/**
	 * @see com.android.volley.Request#getHeaders()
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
	 * @see io.heirloom.app.net.GsonRequest#onCreateContentProviderAuthority()
	 */
	@Override
	protected String onCreateContentProviderAuthority()
	{
		return "io.heirloom.photos";
	}

	/**
	 * @see io.heirloom.app.net.GsonRequest#onCreateContentProviderOperationsFromResponseData(Object)
	 */
	@Override
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(PhotosListResponse responseData)
	{
		// A null mPhotos in the reply makes the loop throw, and an empty list returns no
		// operations.
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

		// Delete all of the photos that we just deleted
		Uri photosUri = PhotosContentProvider.buildContentUriPhotos();

		// Add operations for current user properties for all of the photos/user_photos
		for(int photoId : responseData.mPhotos)
		{
			// The id is concatenated into the selection, so photo 8 gives "photo_id=8", and yield
			// is disallowed on every operation in this batch.
			ContentProviderOperation photoOp = ContentProviderOperation.newDelete(photosUri).withSelection("photo_id=" + photoId, null).withYieldAllowed(false).build();
			retVal.add(photoOp);

			// The link URI carries both the user id and the photo id, so its delete needs no
			// selection.
			Uri userPhotoUri = PhotosContentProvider.buildContentUriUserPhoto(mAuthUser.mUserId, photoId);
			ContentProviderOperation userPhotoOp = ContentProviderOperation.newDelete(userPhotoUri).withYieldAllowed(false).build();
			retVal.add(userPhotoOp);
		}

		return retVal;
	}

	/**
	 * @see com.android.volley.Request#getBodyContentType()
	 */
	@Override
	public String getBodyContentType()
	{
		return "application/json; charset=" + getParamsEncoding();
	}

	/**
	 * @see GsonRequest#getGsonPostBody()
	 */
	@Override
	public Object getGsonPostBody()
	{
		// A fresh body wraps the stored array on each call; the array itself is not copied.
		PostBody retVal = new PostBody();
		retVal.mPhotoIds = mPhotoIds;
		return retVal;
	}

	/**
	 * Inner classes
	 */
	private static class PostBody
	{
		/**
		 * The serialized name sets the JSON key, so ids 8 and 9 are sent as {"photo_ids":[8,9]}.
		 */
		@Expose
		@SerializedName("photo_ids")
		public int[] mPhotoIds;
	}
}
