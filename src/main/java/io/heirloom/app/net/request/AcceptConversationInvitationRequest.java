/*
 * Accepts a conversation invitation with an authenticated POST and, from the empty reply, builds
 * one content-provider update that marks the local invitation row as accepted. The constructor
 * stores the user and the invitation. getHeaders reads the user's token each time it is called.
 * onCreateContentProviderOperationsFromResponseData hands off to addOperationForInvitation, which
 * reads the invitation's table name and id. Both stored objects must be non-null by the time
 * headers or operations are built.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.SQLSelectionBuilder;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AcceptConversationInvitationRequest extends GsonRequest<EmptyResponse>
{
	/**
	 * Supplies the X-User-Token header value. It is dereferenced with no null check, so a null
	 * user fails as soon as headers are requested.
	 */
	private User mAuthUser = null;
	/**
	 * Identifies the row to update: its table name qualifies the column, and its invitation id is
	 * the value matched.
	 */
	private Invitation mInvitation = null;

	/***********************************************************************************************
	 * Public methods
	 */
	public AcceptConversationInvitationRequest(String url, User authUser, Invitation invitation, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		// Like the delete requests, takes the content-provider operations listener from the caller.
		super(Method.POST, url, EmptyResponse.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mInvitation = invitation;
	}

	/**
	 * @see com.android.volley.Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders()
	{
		// A fresh map is built on each call, so no header state is shared between calls.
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
		// The charset comes from Volley's params encoding, which is UTF-8 unless overridden,
		// giving "application/json; charset=UTF-8".
		return "application/json; charset=" + getParamsEncoding();
	}

	/**
	 * @see io.heirloom.app.net.GsonRequest#onCreateContentProviderAuthority()
	 */
	@Override
	protected String onCreateContentProviderAuthority()
	{
		// Authority string paired with the operations this request builds.
		return "io.heirloom.photos";
	}

	/**
	 * @see io.heirloom.app.net.GsonRequest#onCreateContentProviderOperationsFromResponseData(Object)
	 */
	@Override
	protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responseData)
	{
		ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
		// The empty reply carries no data, so the single update depends only on the invitation
		// captured at construction.
		addOperationForInvitation(retVal);
		return retVal;
	}

	/***********************************************************************************************
	 * Private methods
	 */
	private void addOperationForInvitation(ArrayList<ContentProviderOperation> ops)
	{
		// The update targets the whole invitations collection; the selection, not the URI, narrows
		// it to one invitation.
		Uri invitationsUri = PhotosContentProvider.buildContentUriInvitations();
		// Builds a table-qualified equality on invitation_id from the invitation's own table name
		// and id.
		String selection = new SQLSelectionBuilder().appendTableColumnValue(mInvitation.getTableName(), "invitation_id", mInvitation.mInvitationId).build();

		// No selection args are bound, so the built selection must already contain the id value.
		// The matched row is marked accepted.
		ContentProviderOperation op = ContentProviderOperation.newUpdate(invitationsUri).withSelection(selection, null)
				.withValue(Invitation.IColumns.STATE, Invitation.IStates.ACCEPTED).build();
		// Appends to the list the caller owns rather than returning a new one.
		ops.add(op);
	}
}
