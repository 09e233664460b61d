/*
 * Uploads the user's contacts as a JSON object whose contacts field holds the given array,
 * authenticated with the user's token header. The expected reply is an array of UserContact. No
 * operations listener is given to the base request, and no local content provider writes are built
 * here.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.contacts.UserContact;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PostContactsRequest extends GsonRequest<UserContact[]> {

    private static final String LOG_TAG = PostContactsRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private User mAuthUser = null;
    private UserContact[] mContacts = null;

    public PostContactsRequest(String url, User authUser, UserContact[] contacts,
                               Response.Listener<UserContact[]> listener,
                               Response.ErrorListener errorListener) {
        // UserContact[].class names the response type as an array of contacts rather than a single
        // object.
        super(Method.POST, url, UserContact[].class, listener, errorListener, null);
        mAuthUser = authUser;
        mContacts = contacts;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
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
        // The caller's own array is wrapped, not copied, so whatever it holds when the body is
        // built is what gets sent.
        PostBody postBody = new PostBody();
        postBody.mContacts = mContacts;
        return postBody;
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("contacts")
        public UserContact[] mContacts;
    }
}
