package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.User;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Performs a HTTP POST request for a new Session with the Heirloom server.
 */
public class PostSessionRequest extends GsonRequest<User>
{
    /****
     * Properties
     ****/

    /** the body of the POST request */
    private PostBody mPostBody = new PostBody();


    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String.
     * @param emailOrUserName the unique identifier (email address or username) of the user to log in.
     * @param password the password for the user to log in.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener an interface that will be invoked when provider operations associated with the HTTP response are complete.
     */
    public PostSessionRequest(String url, String emailOrUserName, String password, Response.Listener<User> listener,
                              Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
    {
        // The login accepts either an email address or a username; it is sent unchanged under
        // "login".
        super(Method.POST, url, User.class, listener, errorListener, cpListener);

        mPostBody.login = emailOrUserName;
        mPostBody.password = password;
    }

    /**
     * Gets the headers sent with the POST request.
     * @return a Map containing the headers sent with the POST request.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();

        // No X-User-Token header is sent, since the session is being created with a login and
        // password.
        retVal.put("Content-Type", "application/json");

        return retVal;
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=" + getParamsEncoding();
    }

    @Override
    public Object getGsonPostBody()
    {
        return mPostBody;
    }


    /****
     * GsonRequest Overrides
     ****/

    @Override
    protected String onCreateContentProviderAuthority()
    {
        return "io.heirloom.authentication";
    }

    /**
     * Returns two operations in a fixed order: delete every user row, then insert the returned
     * User.
     */
    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(User responseData)
    {
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // first, delete all existing authentication rows
        Uri allUsersUri = AuthenticationContentProvider.buildContentUriUsers();

        // The delete must come before the insert. The reverse order would wipe the new row, and
        // skipping it would leave earlier users' rows next to the new session.
        ContentProviderOperation deleteAllUsersOp = ContentProviderOperation.newDelete(allUsersUri).withYieldAllowed(true)
                                                                                                   .build();
        retVal.add(deleteAllUsersOp);

        // insert this new authentication into the table
        Uri uri = AuthenticationContentProvider.buildContentUriUsersInsertOrReplace();

        // Yielding is allowed at both operations, the same as in PostRegistrationRequest.
        ContentProviderOperation addUserOp = ContentProviderOperation.newInsert(uri).withValues(responseData.toContentValues())
                                                                                    .withYieldAllowed(true)
                                                                                    .build();
        retVal.add(addUserOp);

        return retVal;
    }


    /****
     * Structs
     ****/

    private static final class PostBody
    {
        /**
         * These fields have no m prefix, but the JSON names come from the annotations either way.
         */
        @Expose
        @SerializedName("login")
        public String login;

        @Expose
        @SerializedName("password")
        public String password;
    }
}
