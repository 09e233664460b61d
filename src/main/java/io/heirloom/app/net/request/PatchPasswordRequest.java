/*
 * Sends a password reset to the server as a JSON POST that the server is asked to treat as PATCH,
 * carrying the reset token and the new password twice. The constructor fills a private body object
 * once, and getGsonPostBody hands out that same object for serialization. No user token header is
 * sent, because the reset token travels in the body instead. The response is empty, and no content
 * provider operations are built from it.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PatchPasswordRequest extends GsonRequest<EmptyResponse> {

    private PostBody mPostBody = null;

    public PatchPasswordRequest(String url, String pass, String token,
                                Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener,
                                ContentProviderOperationsListener cpListener) {
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, cpListener);
        mPostBody = new PostBody();
        // The same value fills both password and password_confirmation, so on this path the
        // confirmation can never differ from the password.
        mPostBody.mPassword = pass;
        mPostBody.mPasswordConfirmation = pass;
        mPostBody.mToken = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("X-HTTP-Method-Override", "PATCH");
        retVal.put("Content-Type", "application/json");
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
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(EmptyResponse responsData) {
        // Returns null rather than an empty list, because the empty response gives nothing to
        // write locally.
        return null;
    }

    /** private classes **/
    private static class PostBody {
        @Expose
        @SerializedName("reset_password_token")
        public String mToken = null;

        @Expose
        @SerializedName("password")
        public String mPassword = null;

        @Expose
        @SerializedName("password_confirmation")
        public String mPasswordConfirmation = null;
    }
}
