/*
 * Posts an email address to the given URL and expects an empty response. Unlike the other requests
 * here, it sends no user token header. The body is built once in the constructor as an object with
 * a single email field and is returned unchanged. No content provider listener is given, so no
 * local data changes.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.HashMap;
import java.util.Map;

public class PostPasswordRequest extends GsonRequest<EmptyResponse>
{
    private static class PostBody
    {
        @Expose
        @SerializedName("email")
        public String mEmail;
    }

    private PostBody mPostBody = null;

    public PostPasswordRequest(String url, String email, Response.Listener<EmptyResponse> listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, url, EmptyResponse.class, listener, errorListener, null);

        this.mPostBody = new PostBody();
        this.mPostBody.mEmail = email;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        // Only the content type is set; no X-User-Token header is added.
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
        return this.mPostBody;
    }
}
