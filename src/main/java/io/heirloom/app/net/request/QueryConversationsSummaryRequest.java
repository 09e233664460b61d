/*
 * Fetches a conversation summary with an authenticated GET and turns its unread counts into one
 * update operation for the navigation drawer's conversation badge. The headers carry the token of
 * the user given to the constructor. The parsed response's mUnreadCount and mUnreadCountPlus feed
 * a NavigationDrawerItemModel. That model's content values are written through the
 * badges-conversations URI under the navigation drawer authority, not the photos one.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.navigationdrawer.NavDrawerContentProvider;
import io.heirloom.app.navigationdrawer.NavigationDrawerItemModel;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ConversationsSummaryResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents conversation summary request
 */
public class QueryConversationsSummaryRequest extends GsonRequest<ConversationsSummaryResponse> {

// Members ///////////////////////////////////////////
  private User mUser = null;

// Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public QueryConversationsSummaryRequest(
      String uri,
      User user,
      Response.Listener<ConversationsSummaryResponse> listener,
      Response.ErrorListener errorListener,
      ContentProviderOperationsListener operationsListener)
  {
		super(Request.Method.GET, uri, ConversationsSummaryResponse.class,
      listener, errorListener, operationsListener);

    mUser = user;
	}

// Overrides /////////////////////////////////////////
  @Override
  public Map<String, String> getHeaders() {
    HashMap<String,String> retVal = new HashMap<String, String>();
    retVal.put("Content-Type", "application/json");
    retVal.put("X-User-Token", mUser.mAuthenticationToken);
    return retVal;
  }

  @Override
  protected String onCreateContentProviderAuthority() {
    // This authority differs from the photos requests because the badge lives in the navigation
    // drawer provider.
    return "io.heirloom.navigationdrawer";
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
    ConversationsSummaryResponse responseData)
  {
    ArrayList<ContentProviderOperation> retVal = new ArrayList<>();

    NavigationDrawerItemModel model = new NavigationDrawerItemModel.Builder()
        .withBadgeNumber(responseData.mUnreadCount, responseData.mUnreadCountPlus)
        .build();

    Uri uri = NavDrawerContentProvider.buildContentUriBadgesConversations();
    // This is an update, not an insert, and it has no selection, so which rows change is left to
    // the provider's handling of this URI.
    ContentProviderOperation operation = ContentProviderOperation
        .newUpdate(uri)
        .withValues(model.toContentValues())
        .build();

    // Exactly one operation is returned per response; a null response would already have thrown at
    // the model builder.
    retVal.add(operation);

    return retVal;
  }

} // end class
