/*
 * Removes a set of photos from one album. It POSTs their ids as {"photo_ids": [...]} with the
 * user's token, then, after the empty reply, builds one delete per requested id against that
 * album's photo URI. The local deletes come from the ids given to the constructor, not from the
 * reply. The same id array reference feeds both the request body and the operation loop.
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
import io.heirloom.app.content.SQLSelectionBuilder;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeleteAlbumPhotosRequest extends GsonRequest<EmptyResponse>
{
	private User mAuthUser = null;
	/**
	 * Album whose photo URI scopes every delete; it stays 0 only if the constructor is given 0.
	 */
	private int mAlbumId = 0;
	/**
	 * Ids sent in the body and used to build the deletes. A null array makes the operation loop
	 * throw; an empty array builds no operations.
	 */
	private int[] mPhotoIds = null;

	/***********************************************************************************************
	 * Public methods
	 */
	public DeleteAlbumPhotosRequest(String url, User user, int albumId, int[] photoIds, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.POST, url, EmptyResponse.class, listener, errorListener, cpListener);

		mAuthUser = user;
		mAlbumId = albumId;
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
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData)
	{
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

		// One URI serves the whole batch; each operation narrows it by photo_id.
		Uri uri = PhotosContentProvider.buildContentUriAlbumPhotos(mAlbumId);

		// This instance is used only to read the table name that qualifies the photo_id column.
		AlbumPhoto albumPhotoLightWeight = new AlbumPhoto();
		// One builder is reused across the loop. The reset after each build keeps clauses from
		// piling up: ids 4 and 9 give two selections that each name one id, instead of a second
		// selection carrying both id clauses.
		SQLSelectionBuilder selBuilder = new SQLSelectionBuilder();

		for(int photoId : mPhotoIds)
		{
			selBuilder.appendTableColumnValue(albumPhotoLightWeight.getTableName(), "photo_id", photoId);
			// Yield allowed lets the provider yield its transaction after each delete, so a long
			// batch does not hold it throughout.
			ContentProviderOperation deleteOperation = ContentProviderOperation.newDelete(uri).withSelection(selBuilder.build(), null).withYieldAllowed(true).build();
			retVal.add(deleteOperation);
			selBuilder.reset();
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
	 * @see io.heirloom.app.net.GsonRequest#getGsonPostBody()
	 */
	@Override
	public Object getGsonPostBody()
	{
		// The body holds the same array reference, so the ids sent are exactly those the deletes
		// are built from.
		PostBody retVal = new PostBody();
		retVal.mPhotoIds = mPhotoIds;
		return retVal;
	}

	/***********************************************************************************************
	 * Inner classes
	 */
	private static class PostBody
	{
		/**
		 * The serialized name sets the JSON key the server reads, so a request for ids 4 and 9
		 * sends {"photo_ids":[4,9]}.
		 */
		@Expose
		@SerializedName("photo_ids")
		int[] mPhotoIds = null;
	}
}
