/*
 * Performs an authenticated GET for suggested connections, decoded as an array of PhotoOwner, and
 * sends the user's token in the X-User-Token header. Unlike the other queries here, it defines no
 * provider authority or operations of its own.
 */
package io.heirloom.app.net.request;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.PhotoOwner;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class QueryConnectionSuggestionsRequest extends GsonRequest<PhotoOwner[]> {
    private User mAuthUser = null;

    public QueryConnectionSuggestionsRequest( final String url,
            final User authUser,
            final Response.Listener<PhotoOwner[]> listener,
            final Response.ErrorListener errorListener,
            final ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, PhotoOwner[].class, listener, errorListener, operationsListener);

        mAuthUser = authUser;
    }

    @Override
    public Map<String, String> getHeaders() {
        // authUser must be non-null, because its token is read each time headers are built.
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);

        return retVal;
    }
}
