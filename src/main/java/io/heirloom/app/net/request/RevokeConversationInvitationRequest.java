/*
 * Sends an authenticated DELETE for a conversation invitation and, once the server answers,
 * deletes the same invitation from the local photos provider. The invitation passed to the
 * constructor is kept until the response arrives, because its table name and invitation id build
 * the local delete's selection. The response is parsed as EmptyResponse and never read. Only its
 * arrival leads to the single delete operation.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Request;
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

/**
 * Used to delete an invitation from the conversation on the server
 */
public class RevokeConversationInvitationRequest extends GsonRequest<EmptyResponse> {

// Members ///////////////////////////////////////////
  private User mAuthUser = null;
  /**
   * Must stay non-null until the response is handled, since the delete selection reads it.
   */
  private Invitation mInvitation = null;

// Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public RevokeConversationInvitationRequest(
      String uri,
      User authUser,
      Invitation invitation,
      Response.Listener<EmptyResponse> listener,
      Response.ErrorListener errorListener,
      ContentProviderOperationsListener operationsListener)
  {
		super(Request.Method.DELETE, uri, EmptyResponse.class, listener, errorListener,
      operationsListener);

    mAuthUser = authUser;
    mInvitation = invitation;
	}

// Overrides /////////////////////////////////////////
  @Override
  public Map<String, String> getHeaders() {
    HashMap<String,String> retVal = new HashMap<String, String>();
    retVal.put("Content-Type", "application/json");
    // Requires a non-null authUser from the constructor, or building headers throws.
    retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
    return retVal;
  }

  @Override
  public String getBodyContentType()
  {
    // Names JSON with the request's parameter encoding, e.g. "application/json; charset=UTF-8"
    // when that encoding is UTF-8.
    return "application/json; charset=" + getParamsEncoding();
  }

  @Override
  protected String onCreateContentProviderAuthority() {
    return "io.heirloom.photos";
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
      EmptyResponse responseData)
  {
    ArrayList<ContentProviderOperation> retVal = new ArrayList<>();

    // add a delete operation so as to remove the invitation from the application's database
    addOperationForInvitation(retVal);

    return retVal;
  }

	private void addOperationForInvitation(final ArrayList<ContentProviderOperation> ops) {
    Uri invitationsUri = PhotosContentProvider.buildContentUriInvitations();

    // Pairs the invitation's table name with invitation_id and its value; since no selection args
    // are passed below, the built string must be complete on its own.
    String whereClause = new SQLSelectionBuilder()
      .appendTableColumnValue(mInvitation.getTableName(), "invitation_id", mInvitation.mInvitationId)
      .build();

    ContentProviderOperation op = ContentProviderOperation.newDelete(invitationsUri)
      .withSelection(whereClause, null)
      .build();

    // One delete per response, aimed at the invitations URI regardless of which conversation the
    // invitation belongs to.
    ops.add(op);
	}

} // end class
