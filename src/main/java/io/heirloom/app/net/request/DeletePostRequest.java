/*
 * Deletes one conversation post with an HTTP DELETE authorized by the user's token. On the empty
 * reply it builds a single local delete addressed by the post's id in the URI. No body or
 * selection is involved, so the post stored at construction is the only input to the local
 * operation.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeletePostRequest extends GsonRequest<EmptyResponse>
{
	/**
	 * Its token is read each time headers are built, so it must be non-null by then.
	 */
	private User mAuthUser = null;
	/**
	 * Only its mId is used, and only to build the post URI.
	 */
	private ConversationPost mPost = null;

	/***********************************************************************************************
	 * Public methods
	 */
	public DeletePostRequest(String url, User authUser, ConversationPost post, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.DELETE, url, EmptyResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mPost = post;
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

		// The post id is part of the URI itself, so the delete needs no selection; post 42 gives a
		// URI for post 42 alone.
		Uri postUri = PhotosContentProvider.buildContentUriPost(mPost.mId);
		// Yield is allowed after this delete, matching the single-photo delete request.
		ContentProviderOperation operation = ContentProviderOperation.newDelete(postUri).withYieldAllowed(true).build();
		retVal.add(operation);

		return retVal;
	}
}
