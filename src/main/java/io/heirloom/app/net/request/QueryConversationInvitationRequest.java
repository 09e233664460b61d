/*
 * Runs an unauthenticated GET for a single invitation, decoded as InvitationResponse. It passes
 * null as the operations listener and overrides no content-provider hooks.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;

import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.InvitationResponse;

import java.util.HashMap;
import java.util.Map;

public class QueryConversationInvitationRequest extends GsonRequest<InvitationResponse> {
    public QueryConversationInvitationRequest(final String url,
            final Response.Listener<InvitationResponse> listener,
            final Response.ErrorListener errorListener) {

        super(Method.GET, url, InvitationResponse.class, listener, errorListener, null);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");

        return retVal;
    }
}
