/*
 * Fetches a user record with an authenticated GET. It hands both the target authority and the
 * operations for the parsed User to UserUtil, so how a user is stored is decided there and not in
 * this request. The header token comes from the user passed to the constructor, not from the
 * response.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;

import com.android.volley.Request;
import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserUtil;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a request for a user response
 */
public class QueryUserRequest extends GsonRequest<User> {

  // Members ///////////////////////////////////////////
  private User mUser = null;
  private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

  // Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public QueryUserRequest(
      String uri,
      User user,
      Response.Listener<User> listener,
      Response.ErrorListener errorListener,
      ContentProviderOperationsListener operationsListener)
  {
		// User.class is both the parse target and the type later handed to UserUtil.
		super(Request.Method.GET, uri, User.class, listener, errorListener,
      operationsListener);

    mUser = user;
	}

  // Overrides /////////////////////////////////////////
  @Override
  public Map<String, String> getHeaders() {
    HashMap<String, String> retVal = new HashMap<String, String>();
    retVal.put("Content-Type", "application/json");
    retVal.put("X-User-Token", mUser.mAuthenticationToken);
    return retVal;
  }

  @Override
  protected String onCreateContentProviderAuthority() {
    return UserUtil.getProviderAuthority();
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
    User responseData)
  {
    // Whatever list UserUtil returns is passed back directly, with nothing added or filtered.
    return UserUtil.createContentProviderOperations(responseData);
  }
} // end class
