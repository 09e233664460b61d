/*
 * Sends a contact invitation that carries a message and a sharing link, and gets a
 * ContactInvitationResponse back. The body nests both values under contact_invitation, so it
 * serializes as an object holding message and sharing_url keys. No content provider listener is
 * passed to the base class, and no content provider methods are overridden. As a result, nothing
 * is written locally from the response.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ContactInvitationResponse;

import java.util.HashMap;
import java.util.Map;

public class PostInvitationRequest extends GsonRequest<ContactInvitationResponse>
{
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PostInvitationRequest.class.getSimpleName();

    private static class ContactInvitation
    {
        @Expose
        @SerializedName("message")
        public String mMessage = null;

        @Expose
        @SerializedName("sharing_url")
        public String mLink = null;
    }

    private static class PostBody
    {
        @Expose
        @SerializedName("contact_invitation")
        ContactInvitation mContactInvitation = new ContactInvitation();
    }

    private User mAuthUser = null;
    private String mMessage = null;
    private String mLink = null;

    public PostInvitationRequest(String url, User authUser, String message, String link,
                                 Response.Listener<ContactInvitationResponse> listener,
                                 Response.ErrorListener errorListener)
    {
        super(Method.POST, url, ContactInvitationResponse.class, listener, errorListener, null);
        this.mAuthUser = authUser;
        this.mMessage = message;
        this.mLink = link;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        // The token is read on every header build, so authUser must be non-null.
        retVal.put("X-User-Token", this.mAuthUser.mAuthenticationToken);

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
        // A new body is built on every call from the stored message and link. Null values stay
        // null inside the nested object.
        PostInvitationRequest.PostBody postBody = new PostBody();
        postBody.mContactInvitation.mMessage = this.mMessage;
        postBody.mContactInvitation.mLink = this.mLink;

        return postBody;
    }
}
