/*
 * Changes an invitation's state by POSTing {"state": ...} with a PATCH method override and the
 * user's token, and parses the reply as a contact invitation. It passes a null content-provider
 * listener and overrides none of the content-provider hooks.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ContactInvitationResponse;

import java.util.HashMap;
import java.util.Map;

public class PatchInvitationRequest extends GsonRequest<ContactInvitationResponse>
{
	private static final String LOG_TAG = PostInvitationRequest.class.getSimpleName();
	private static final boolean DEBUG = false;

	private User mAuthUser = null;
	/**
	 * The "sent" default is always replaced by the constructor argument, even when that argument
	 * is null.
	 */
	private String mState = "sent";

	/***********************************************************************************************
	 * Public methods
	 */
	public PatchInvitationRequest(String url, User authUser, String state, Response.Listener<ContactInvitationResponse> listener, Response.ErrorListener errorListener)
	{
		super(Method.POST, url, ContactInvitationResponse.class, listener, errorListener, null);

		mAuthUser = authUser;
		mState = state;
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
		// Like the other patch requests, this sends a POST and relies on this header to mark it as
		// a PATCH.
		retVal.put("X-HTTP-Method-Override", "PATCH");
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
		// A fresh body is built from the stored state on each call, so "accepted" is sent as
		// {"state":"accepted"}.
		PostBody postBody = new PostBody();
		postBody.mState = mState;
		return postBody;
	}

	/***********************************************************************************************
	 * Inner classes
	 */
	private static class PostBody
	{
		@Expose
		@SerializedName("state")
		public String mState;
	}
}
