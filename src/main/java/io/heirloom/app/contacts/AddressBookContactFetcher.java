/*
 * Searches the device address book for contacts that match a text query. The first accepted call
 * reads every data row in visible groups and merges name, email and phone rows per contact id into
 * a map kept for the instance's life; later calls only filter that map. Filtering lowercases the
 * query and keeps contacts that have at least one email or phone and a nonzero ContactComparator
 * score, returning new Contact objects built from the cached ones. A null or empty query returns
 * an empty list unless setAllowEmptyQuery(true) was called, in which case every cached contact is
 * returned.
 */
package io.heirloom.app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import io.heirloom.app.content.CursorColumnIndexHolder;
import io.heirloom.app.net.PaginationConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The implementation of the IContactFetcher interface that
 * fetches users from the local address book.
 */
public class AddressBookContactFetcher implements IContactFetcher {


    private static final String LOG_TAG = AddressBookContactFetcher.class.getSimpleName();

    private static final boolean DEBUG = false;

    private ContactComparator mContactComparator = new ContactComparator();

    /**
     * Holds every visible address book contact, keyed by contact id. It is filled once, by the
     * first fetch that passes the query check and reads the address book without an exception,
     * and this class never refreshes it.
     */
    private HashMap<Integer, Contact> mContactsById = null;

    /**
     * Defaults to false, so an empty query normally returns nothing and does not trigger the
     * address book load.
     */
    private boolean mAllowEmptyQuery = false;

    @Override
    public Collection<Contact> fetchContacts(Context context, String query, PaginationConfig page) {
        Collection<Contact> retVal = null;

        // With the flag off, a null or "" query returns a fresh empty list without touching the
        // address book, so the cache stays unfilled.
        if (mAllowEmptyQuery || !TextUtils.isEmpty(query)) {
            // The lock is on the class object, so even separate instances serialize their first
            // load.
            synchronized (AddressBookContactFetcher.class) {
                if (mContactsById == null) {
                    mContactsById = new HashMap<Integer, Contact>();
                    // If queryContacts throws, the finally block resets the map to null. The next
                    // call then retries instead of filtering a partial map, while the exception
                    // still propagates to the caller.
                    boolean filled = false;
                    try {
                        queryContacts(context);
                        filled = true;
                    } finally {
                        if (!filled) {
                            mContactsById = null;
                        }
                    }
                }
            }
            // Runs after the lock is released, against the filled map.
            retVal = filterContacts(query, page);
        }
        else {
	        retVal = new ArrayList<Contact>();
        }
        return retVal;
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * AddressBookContactFetcher().setAllowEmptyQuery(true).
     */
    public AddressBookContactFetcher setAllowEmptyQuery(boolean allowed) {
        mAllowEmptyQuery = allowed;
        return this;
    }

    private Collection<Contact> filterContacts(String query, PaginationConfig page) {
        ArrayList<Contact> retVal = new ArrayList<Contact>();

        // Lowercased once here; the comparator receives this lowercased form.
        String compareQuery = (query == null) ? "" : query.toLowerCase();

        for (Contact contact : mContactsById.values()) {
            // With an empty query every cached contact passes, including those with no email or
            // phone. Otherwise the contact-method test in contactIsForQuery applies first.
            if (TextUtils.isEmpty(compareQuery) || contactIsForQuery(contact, compareQuery)) {
	            // Each result is a new Contact initialised from the cached one, not the cached
	            // object itself.
	            Contact newContact = new Contact();
	            newContact.initFrom(contact);
	            retVal.add(newContact);
            }
        }

        return retVal;
    }

    private Contact createContactForId(int contactId) {
        Contact retVal = new Contact();
        retVal.mContactId = contactId;
        return retVal;
    }

    private void queryContacts(Context context) {
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // Restricts the load to data rows of contacts in visible groups.
        String selection = ContactsContract.Data.IN_VISIBLE_GROUP + "=1";
        String[] projection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        // A single builder serves every row, and each build follows a withEmail or withPhone call
        // for that row.
        ContactMethod.Builder methodBuilder = new ContactMethod.Builder();
        try {
            cursor = cr.query(uri, projection, selection, null, null);
            if (cursor != null) {
                // If any projected column is missing, getColumnIndexOrThrow throws and aborts the
                // load, which fetchContacts then undoes.
                CursorColumnIndexHolder columnHolder = new CursorColumnIndexHolder(cursor)
                        .withColumns(projection);

                // Get the column indices for the columns we want.
                int columnContactId = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID);
                int columnMimeType = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName.MIMETYPE);
                int columnGivenName = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                int columnFamilyName = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
                int columnEmailAddress = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Email.ADDRESS);
                int columnEmailType = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Email.TYPE);
                int columnPhoneNumber = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                int columnPhoneType = columnHolder.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.TYPE);

                // The Data table holds one row per piece of contact data, so a single contact id
                // appears on many rows, and this loop merges them.
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(columnContactId);
                        // Reusing an existing entry lets later rows add to it. A newly created
                        // contact is stored only for the three handled mime types; a contact whose
                        // rows are all of other kinds never enters the map.
                        Contact contact = mContactsById.get(id);
                        if (contact == null) {
                            contact = createContactForId(id);
                        }
                        String mimeType = cursor.getString(columnMimeType);
                        if (mimeType.equals(
                                ContactsContract.CommonDataKinds.StructuredName
                                        .CONTENT_ITEM_TYPE)) {
                            String firstName = cursor.getString(columnGivenName);
                            String lastName = cursor.getString(columnFamilyName);
                            contact.mFirstName = firstName;
                            contact.mLastName = lastName;
                            // A name row sets both names. A second name row for the same id
                            // replaces the earlier values.
                            mContactsById.put(id, contact);
                        }
                        else if (mimeType.equals(
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                            String address = cursor.getString(columnEmailAddress);
                            // An empty address adds no email, but the contact is still stored by
                            // the put below.
                            if (!TextUtils.isEmpty(address)) {
                                int type = cursor.getInt(columnEmailType);
                                // Unrecognised email types fall back to OTHER in AddressBookUtils.
                                int source = AddressBookUtils.getSourceFromEmailType(type);
                                ContactMethod method = methodBuilder.withEmail(id, address,
                                        source).build();
                                contact.addEmail(method);
                            }
                            mContactsById.put(id, contact);
                        }
                        else if (mimeType.equals(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                            String number = cursor.getString(columnPhoneNumber);
                            if (!TextUtils.isEmpty(number)) {
                                int type = cursor.getInt(columnPhoneType);
                                // Home, mobile and work map to their own sources; every other
                                // phone type becomes OTHER.
                                int source = AddressBookUtils.getSourceFromPhoneType(type);
                                ContactMethod method = methodBuilder.withPhone(id, number, source)
                                        .build();
                                contact.addPhone(method);
                            }
                            mContactsById.put(id, contact);
                        }
                    } while (cursor.moveToNext());
                }

            }
        }
        finally {
            // The cursor is closed even when a column lookup or row read throws.
            if (cursor != null)
                cursor.close();
        }
    }

    private boolean contactHasContactMethod(Contact contact) {
        // A null list and an empty list both count as having no method.
        return (contact.mEmails != null && contact.mEmails.size() > 0) ||
                (contact.mPhones != null && contact.mPhones.size() > 0);
    }

    private boolean contactIsForQuery(Contact contact, String query) {
        boolean retVal = false;
        if (contactHasContactMethod(contact)) {
	        // Any nonzero score counts as a match, whatever its sign.
	        int score = mContactComparator.calculatorScoreForContact(contact, query);
            retVal = score != 0;
        }
        return retVal;
    }
}
