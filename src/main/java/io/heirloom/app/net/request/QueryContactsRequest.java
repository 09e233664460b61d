/*
 * Fetches the user's contacts as an array of UserContact and writes each one through the contacts
 * provider as an insert-or-replace. Every contact, with no filtering, has its mId overwritten by a
 * running order index that begins at the base class's getStartOrderIndex. Stored ids therefore
 * follow response order. The user passed in supplies the X-User-Token header and must be non-null.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.contacts.ContactsContentProvider;
import io.heirloom.app.contacts.UserContact;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QueryContactsRequest extends GsonRequest<UserContact[]> {
    private static final String LOG_TAG = QueryContactsRequest.class.getSimpleName();
    private static final boolean DEBUG = false;

    private User mUser = null;

    public QueryContactsRequest(final String url,
            final User user,
            final Response.Listener<UserContact[]> listener,
            final Response.ErrorListener errorListener,
            ContentProviderOperationsListener operationsListener) {

        super(Method.GET, url, UserContact[].class, listener, errorListener, operationsListener);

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
        return "io.heirloom.contacts";
    }

    @Override
    protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
            UserContact[] responseData) {

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        // With a start of 4 and three contacts, their mId values become 4, 5 and 6; an empty array
        // yields no operations.
        int orderIndex = getStartOrderIndex();

        for (UserContact contact : responseData) {
            // Set before addOperationForContact so the content values carry the index rather than
            // whatever mId held after decoding.
            contact.mId = orderIndex;

            addOperationForContact(retVal, contact);

            ++orderIndex;
        }

        return retVal;
    }

    private void addOperationForContact(
            ArrayList<ContentProviderOperation> ops,
            UserContact contact) {

        Uri uri = ContactsContentProvider.buildContentUriUserContactsInsertOrReplace();
        addInsertOperation(ops, uri, contact.toContentValues());
    }
}
