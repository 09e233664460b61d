/*
 * Fetches a user's conversation list with an authenticated GET and turns the parsed
 * ConversationResponse array into content provider insert operations under the photos authority.
 * The constructor stores the user. That user's token goes into the headers, and the user's id
 * scopes the user-conversation rows. For each response entry the code appends, in order, a
 * conversation insert, then a user-conversation insert built from that same Conversation, then a
 * photo insert only when a last photo is present. Two conversations where only one has a last
 * photo therefore yield five operations.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserConversation;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This request handles the conversation response by creating
 * response entities for the UserConversation content provider
 */
public class QueryConversationsRequest extends GsonRequest<ConversationResponse[]> {
	
// Constants /////////////////////////////////////////
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = QueryConversationsRequest.class.getSimpleName();

// Members ///////////////////////////////////////////
  private User mUser = null;

// Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public QueryConversationsRequest(
    String uri,
    User user,
    Response.Listener<ConversationResponse[]> listener,
    Response.ErrorListener errorListener,
    ContentProviderOperationsListener operationsListener)
  {
		// GET with ConversationResponse[].class as the parse target; the listeners are handed to
		// the base request unchanged.
		super(Request.Method.GET, uri, ConversationResponse[].class, listener, errorListener,
      operationsListener);

    mUser = user;
	}

// Overrides /////////////////////////////////////////
  @Override
  public Map<String, String> getHeaders() {
    HashMap<String,String> retVal = new HashMap<String, String>();
    retVal.put("Content-Type", "application/json");
    // mUser must be non-null by the time headers are read, or this line throws.
    retVal.put("X-User-Token", mUser.mAuthenticationToken);
    return retVal;
  }

  @Override
  protected String onCreateContentProviderAuthority() {
    // Returned to the base request as the authority for the operations built below.
    return "io.heirloom.photos";
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
      ConversationResponse[] responseData)
  {
    // An empty response array leaves this list empty, while a null one would throw in the loop.
    ArrayList<ContentProviderOperation> retVal = new ArrayList<>();

    // iterate over the conversations in the response...
    for (ConversationResponse response : responseData) {
      // create the conversation
      Conversation conversation = new Conversation.Builder()
          .withConversationResponse(response)
          .build();

      // create an operation for the conversation
      addOperationForConversation(retVal, conversation);

      // create an operation for the user conversation
      addOperationForUserConversation(retVal, conversation);

      // if the response has a last photo, put an operation for that
      if (response.mLastPhoto != null) {
        // Photos go to the insert-or-replace URI, while the conversation rows use the plain
        // conversations and user-conversations URIs.
        addOperationForLastPhoto(retVal, response.mLastPhoto);
      }
    }

    return retVal;
  }

	private void addOperationForConversation(
      final ArrayList<ContentProviderOperation> ops,
      final Conversation conversation)
  {
    Uri contentUri = PhotosContentProvider.buildContentUriConversations();

    addInsertOperation(ops, contentUri, conversation.toContentValues());
	}

  private void addOperationForUserConversation(
      final ArrayList<ContentProviderOperation> ops,
      final Conversation conversation)
  {
    // The join row is built from the already-built Conversation plus mUser, so both inserts
    // describe the same conversation.
    UserConversation userConversation = new UserConversation.Builder()
        .withConversation(conversation)
        .withUser(mUser)
        .build();

    // This URI is scoped by the user's id, unlike the conversations URI above.
    Uri contentUri = PhotosContentProvider.buildContentUriUserConversations(mUser.mUserId);

    addInsertOperation(ops, contentUri, userConversation.toContentValues());
  }

  private void addOperationForLastPhoto(
      final ArrayList<ContentProviderOperation> ops,
      Photo photo)
  {
    Uri contentUri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();

    addInsertOperation(ops, contentUri, photo.toContentValues());
  }

} // end class
