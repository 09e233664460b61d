/*
 * Deletes several albums with an authenticated POST of {"album_ids": [...]} and expects a list of
 * album ids in reply. Each returned id becomes two local deletes: one for the album row and one
 * for the signed-in user's link to that album. The local removals follow the server's reply rather
 * than the requested ids, so an id the reply leaves out stays in the local store. All operations
 * are built with yield disallowed.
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
import io.heirloom.app.net.response.AlbumsListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeleteAlbumsRequest extends GsonRequest<AlbumsListResponse>
{
	/**
	 * Ids sent to the server; they are not used to build the local deletes.
	 */
	private int[] mAlbumIds = null;
	/**
	 * Its token authorizes the request, and its user id addresses the user-album link URIs.
	 */
	private User mAuthUser = null;

	/***********************************************************************************************
	 * Public methods
	 */
	public DeleteAlbumsRequest(String url, User authUser, int[] albumIds, Response.Listener<AlbumsListResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.POST, url, AlbumsListResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mAlbumIds = albumIds;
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
		PostBody retVal = new PostBody();
		retVal.mAlbumIds = mAlbumIds;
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
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(AlbumsListResponse responseData)
	{
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

		// The albums collection URI; each album delete narrows it with a selection. A null mAlbums
		// in the reply makes the loop throw, and an empty list builds no operations.
		Uri albumsUri = PhotosContentProvider.buildContentUriAlbums();

		// Delete all of albums that we just deleted
		// Add operations for current user properties for all of the albums/user_albums
		for(int albumId : responseData.mAlbums)
		{
			// The id is concatenated into the selection, so album 12 gives "album_id=12" and no
			// selection args are needed.
			ContentProviderOperation photoOp = ContentProviderOperation.newDelete(albumsUri).withSelection("album_id=" + albumId, null).withYieldAllowed(false).build();
			retVal.add(photoOp);

			// The link URI encodes both the user and the album, so this delete needs no selection;
			// for user 3 and album 12 the pair of operations removes album 12's row and then user
			// 3's link to it.
			Uri userAlbumUri = PhotosContentProvider.buildContentUriUserAlbum(mAuthUser.mUserId, albumId);
			ContentProviderOperation userAlbumOp = ContentProviderOperation.newDelete(userAlbumUri).withYieldAllowed(false).build();
			retVal.add(userAlbumOp);
		}

		return retVal;
	}

	/***********************************************************************************************
	 * Private data structures
	 */
	private static class PostBody
	{
		/**
		 * The serialized name sets the JSON key, so ids 12 and 15 are sent as
		 * {"album_ids":[12,15]}.
		 */
		@Expose
		@SerializedName("album_ids")
		public int[] mAlbumIds;
	}
}
