/*
 * Deletes one photo with an authenticated HTTP DELETE. From the empty reply it builds two local
 * deletes from the photo captured at construction: the signed-in user's link to the photo, and the
 * photo row itself. Because the reply carries nothing, both URIs depend only on the stored user
 * and photo.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeletePhotoRequest extends GsonRequest<EmptyResponse>
{
	/**
	 * Its token authorizes the request, and its user id addresses the user-photo link.
	 */
	private User mAuthUser = null;
	/**
	 * Supplies two different ids: mPhotoId for the link URI and mId for the photo URI.
	 */
	private Photo mPhoto = null;

	public DeletePhotoRequest(String url, User authUser, Photo photo, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.DELETE, url, EmptyResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mPhoto = photo;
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
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData)
	{
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

		// The link URI takes the user id and mPhotoId, while the photo URI below takes mId.
		Uri userPhotoUri = PhotosContentProvider.buildContentUriUserPhoto(mAuthUser.mUserId, mPhoto.mPhotoId);
		Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mPhoto.mId);
		// The link comes first and the photo second; the array order is the order in which the
		// operations are returned.
		Uri[] urisToDelete = new Uri[]{userPhotoUri, photoUri};

		for(Uri uri : urisToDelete)
		{
			// Each delete is addressed wholly by its URI, so no selection is set, and the provider
			// may yield after each one.
			ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).withYieldAllowed(true).build();
			retVal.add(operation);
		}

		return retVal;
	}
}
