/*
 * Pushes profile edits for a user to the server as a JSON POST overridden to PATCH: username,
 * name, email and a beta flag. The body values are copied from the user at construction, while the
 * user object itself is kept to supply the token header when the request is sent. The provider
 * authority and the operations built from the returned User both come from UserUtil, so local
 * writes follow whatever that helper defines.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserUtil;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatchUserRequest extends GsonRequest<User> {

    private final User mUser;
    private PostBody mPostBody = null;

    public PatchUserRequest(String url, User user, Response.Listener<User> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, User.class, listener, errorListener, cpListener);
        mPostBody = new PostBody();
        mUser = user;
        // Fields are snapshotted here, so edits made to the user after construction are not sent.
        // user must be non-null.
        mPostBody.mUsername = mUser.mUsername;
        mPostBody.mName = mUser.mName;
        mPostBody.mEmail = mUser.mEmail;
        mPostBody.mMylestonedBeta = mUser.mMylestonedBeta;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("X-HTTP-Method-Override", "PATCH");
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mUser.mAuthenticationToken);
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
        return UserUtil.getProviderAuthority();
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(User user) {
        return UserUtil.createContentProviderOperations(user);
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("username")
        public String mUsername = null;

        @Expose
        @SerializedName("name")
        public String mName = null;

        @Expose
        @SerializedName("email")
        public String mEmail = null;

        /**
         * This is a primitive boolean, so it is never null and defaults to false.
         */
        @Expose
        @SerializedName("mylestoned_beta")
        public boolean mMylestonedBeta = false;
    }
}
