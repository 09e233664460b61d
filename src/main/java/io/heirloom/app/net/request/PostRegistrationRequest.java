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
 * A GsonRequest that once created and added to a request queue, POSTs a User Registration Request to an Heirloom server.
 */
public class PostRegistrationRequest extends GsonRequest<User>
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
     * @param username the requested name that specifies the User.
     * @param email the email address of the new User.
     * @param password the password to use for the new User.
     * @param name the given name of the new User
     * @param inviterId the ID of the user who invited the new User.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     * @param cpListener an interface that will be invoked when provider operations associated with the HTTP response are complete.
     */
    public PostRegistrationRequest(String url, String username, String email, String password, String name,
                                   long inviterId, Response.Listener<User> listener, Response.ErrorListener errorListener,
                                   ContentProviderOperationsListener cpListener)
    {
        super(Method.POST, url, User.class, listener, errorListener, cpListener);

        mPostBody.mUserName = username;
        mPostBody.mEmail = email;
        mPostBody.mPassword = password;
        mPostBody.mName = name;
        // The inviter id is a primitive long, so it is always present in the body, and 0 is sent
        // as given.
        mPostBody.mInviterId = inviterId;
    }

    /**
     * Gets the headers sent with the POST request.
     * @return a Map containing the headers sent with the POST request.
     */
    @Override
    public Map<String, String> getHeaders()
    {
        // No X-User-Token header is sent, since a registering user has no token yet.
        HashMap<String, String> retVal = new HashMap<String, String>();

        retVal.put("Content-Type", "application/json");

        return retVal;
    }

    /**
     * Gets the body content type for the POST request.
     * @return a String value representing the content type for the POST body.
     */
    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=" + getParamsEncoding();
    }

    /**
     * Gets the Gson object to use for this request.
     * @return an Object containing the Gson object to use for this request.
     */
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
        // This authority differs from the photos requests and must match the provider behind
        // AuthenticationContentProvider's URIs.
        return "io.heirloom.authentication";
    }

    /**
     * Stores the returned User through the users insert-or-replace URI as a single operation.
     */
    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(User responseData)
    {
        // get the (remote) insert or replace Uri
        Uri uri = AuthenticationContentProvider.buildContentUriUsersInsertOrReplace();

        // build the content provider operations list (we'll only have one operation)
        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();
        // Unlike PostSessionRequest, existing user rows are not deleted first; a row for this user
        // is inserted or replaced alongside any others.
        ContentProviderOperation operation = ContentProviderOperation.newInsert(uri).withValues(responseData.toContentValues())
                                                                                    .withYieldAllowed(true)
                                                                                    .build();
        retVal.add(operation);

        return retVal;
    }


    /****
     * Structs
     ****/

    /**
     * POST Body. Maps the JSON representation of a POST Body to a Java object, and vice versa.
     */
    private static class PostBody
    {
        /**
         * The JSON keys below must match what the server expects. "inviter_id" is snake case while
         * the field is not.
         */
        @Expose
        @SerializedName("username")
        public String mUserName;

        @Expose
        @SerializedName("email")
        public String mEmail;

        @Expose
        @SerializedName("password")
        public String mPassword;

        @Expose
        @SerializedName("name")
        public String mName;

        @Expose
        @SerializedName("inviter_id")
        public long mInviterId;
    }
}
