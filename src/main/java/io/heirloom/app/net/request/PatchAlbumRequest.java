/*
 * Renames an album and can optionally change its cover photo. It sends a POST with a PATCH method
 * override, choosing the body shape from the cover id. From the album reply it builds one insert
 * of the album's values into the albums collection. A cover id below zero means no cover change,
 * so only the name is sent. The reply is converted through Album.Builder before it becomes content
 * values.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.AlbumResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatchAlbumRequest extends GsonRequest<AlbumResponse>
{
	private User mAuthUser = null;
	private String mAlbumName = null;
	/**
	 * -1 means no cover photo; any negative value leaves cover_photo_id out of the body.
	 */
	private int mCoverPhotoId = -1;

	/***********************************************************************************************
	 * Public methods
	 */
	public PatchAlbumRequest(String url, User authUser, String albumName, int coverPhotoId, Response.Listener<AlbumResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.POST, url, AlbumResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mAlbumName = albumName;
		mCoverPhotoId = coverPhotoId;
	}

	/**
	 * @see com.android.volley.Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders()
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		// The request goes out as a POST; this header asks the server to treat it as a PATCH.
		retVal.put("X-HTTP-Method-Override", "PATCH");
		retVal.put("Content-Type", "application/json");
		retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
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
		PostBody retVal;

		// Zero counts as a real cover id. For example, name "Trip" with cover 7 sends name plus
		// cover_photo_id 7, while -1 sends only the name.
		if(mCoverPhotoId >= 0)
		{
			retVal = new PostBodyWithCoverPhotoId(mAlbumName, mCoverPhotoId);
		}
		else
		{
			retVal = new PostBody(mAlbumName);
		}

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

	/***********************************************************************************************
	 * Protected methods
	 */
	@Override
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(AlbumResponse responseData)
	{
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
		addOperationForAlbum(retVal, responseData);
		return retVal;
	}

	/***********************************************************************************************
	 * Private methods
	 */
	private void addOperationForAlbum(ArrayList<ContentProviderOperation> operations, AlbumResponse responseData)
	{
		Uri albumUri = PhotosContentProvider.buildContentUriAlbums();
		// Turns the server's reply into an Album so its content values reflect what the server
		// returned, not what was sent.
		Album album = new Album.Builder().withResponse(responseData).build();

		// The insert carries the album's full set of values against the albums collection URI, and
		// yield is allowed after it.
		ContentProviderOperation op = ContentProviderOperation.newInsert(albumUri)
				.withValues(album.toContentValues())
				.withYieldAllowed(true)
				.build();
		operations.add(op);
	}

	/***********************************************************************************************
	 * Inner classes
	 */
	private static class PostBody
	{
		@Expose
		@SerializedName("name")
		public String mName = null;

		/**
		 * The name is set even when null, so a null name still produces this body shape.
		 */
		public PostBody(String name)
		{
			mName = name;
		}
	}

	/**
	 * Gson serializes inherited fields, so this body carries both name and cover_photo_id.
	 */
	private static class PostBodyWithCoverPhotoId extends PostBody
	{
		@Expose
		@SerializedName("cover_photo_id")
		public int mCoverPhotoId = 0;

		public PostBodyWithCoverPhotoId(String name, int coverPhotoId)
		{
			super(name);
			// Replaces the default of 0 with the caller's value, which is always zero or more on
			// this path.
			mCoverPhotoId = coverPhotoId;
		}
	}
}
