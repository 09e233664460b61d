/*
 * Changes the signed-in user's password on the server with a JSON POST overridden to PATCH and
 * authenticated by the user's token header. Only the password goes in the body. The reply is
 * parsed as a User, and onCreateContentProviderOperationsFromResponseData turns it into a single
 * update of the matching row in the local users table under the authentication authority.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.User;
import io.heirloom.app.content.SQLSelectionBuilder;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatchRegistrationRequest extends GsonRequest<User> {

    private User mAuthUser = null;
    private PostBody mPostBody = null;

    public PatchRegistrationRequest(String url, User authUser, String pass,
                                    Response.Listener<User> listener, Response.ErrorListener errorListener,
                                    ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, User.class, listener, errorListener, cpListener);
        mAuthUser = authUser;
        mPostBody = new PostBody();
        // Only one password field is sent, with no confirmation field, unlike the reset request.
        mPostBody.mPassword = pass;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("X-HTTP-Method-Override", "PATCH");
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
        return retVal;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public Object getGsonPostBody() {
        return mPostBody;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.authentication";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(User responseData) {
        Uri uri = AuthenticationContentProvider.buildContentUriUsers();
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        // The selection matches rows whose user_id equals the id the server returned, qualified by
        // the response's table name. Selection arguments are null, so the builder places the id
        // into the selection itself.
        String selection = builder.appendTableColumnValue(responseData.getTableName(), "user_id", responseData.mUserId).build();
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // This is an update, not an insert, so it only touches rows the selection matches. Every
        // column from the returned user's content values overwrites the stored one, and yield is
        // disallowed for this step.
        ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                .withSelection(selection, null)
                .withValues(responseData.toContentValues())
                .withYieldAllowed(false)
                .build();
        retVal.add(operation);
        return retVal;
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("password")
        public String mPassword = null;
    }
}
