/*
 * Fetches the user's connections as an array of User records and stores them through the
 * connections provider. Each connection with a positive user id is stamped with a running order
 * index and queued as one insert-or-replace. The index starts from the base class's
 * getStartOrderIndex. Entries without a positive id are dropped without consuming an index. The
 * requesting user only supplies the token header.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.connections.ConnectionsContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryConnectionsRequest extends GsonRequest<User[]> {
    private static final String LOG_TAG = QueryConnectionsRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private User mUser = null;

    public QueryConnectionsRequest(
            final String url,
            final User user,
            final Response.Listener<User[]> listener,
            final Response.ErrorListener errorListener,
            ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, User[].class, listener, errorListener, operationsListener);

        mUser = user;
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> retVal = new HashMap<String, String>();
        retVal.put("Content-Type", "application/json");
        retVal.put("X-User-Token", mUser.mAuthenticationToken);

        return retVal;
    }

    @Override
    protected String onCreateContentProviderAuthority() {
        return "io.heirloom.connections";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            User[] responseData) {

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // Indexes stay contiguous across kept entries: with a start of 10 and user ids 5, 0, 7,
        // the first gets mId 10, the zero is skipped, and the third gets 11.
        int orderIndex = getStartOrderIndex();

        for (User connection : responseData) {
            // skip entries without a valid user id
            if (connection.mUserId > 0) {
                // Overwrites the decoded object's mId before its content values are taken, so the
                // stored row carries the order index.
                connection.mId = orderIndex;

                addOperationForConnection(retVal, connection);

                ++orderIndex;
            }
        }

        return retVal;
    }

    private void addOperationForConnection(
            ArrayList<ContentProviderOperation> ops,
            User connection) {

        Uri uri = ConnectionsContentProvider.buildContentUriConnectionsInsertOrReplace();
        addInsertOperation(ops, uri, connection.toContentValues());
    }
}
