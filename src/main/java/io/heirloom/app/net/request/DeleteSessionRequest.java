/*
 * Ends the signed-in session with an authenticated HTTP DELETE whose reply is parsed as a User.
 * Only the headers are overridden here, so the body, content type and content-provider handling
 * are those of GsonRequest.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteSessionRequest extends GsonRequest<User>
{
	/**
	 * Its token identifies the session being deleted.
	 */
	private User mAuthUser = null;

	/***********************************************************************************************
	 * Public methods
	 */
	public DeleteSessionRequest(String uri, User authUser, Response.Listener<User> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.DELETE, uri, User.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
	}

	/**
	 * Reads the token each time it is called, so a null user throws here.
	 */
	@Override
	public Map<String, String> getHeaders()
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		retVal.put("Content-Type","application/json");
		retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
		return retVal;
	}
}
