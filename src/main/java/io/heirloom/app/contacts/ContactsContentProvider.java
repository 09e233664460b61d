/*
 * Exposes three SQLite tables (contacts, contact methods and user contacts) through content URIs
 * under the io.heirloom.contacts authority. Each public CRUD entry point matches the URI to an
 * IMatches code, dispatches to a per-table private method, and that method delegates the SQL work
 * to the shared ContentProviderUtils with the table's model instance. Writes notify observers of
 * the changed URI, except on the thread inside applyBatch. There, per-operation notifications are
 * held back and sent once through notifyUrlsForBatch after the whole batch succeeds. The database
 * is opened in onCreate and kept open in mDb for the provider's lifetime.
 */
package io.heirloom.app.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.SQLSelectionBuilder;

import java.util.ArrayList;

/**
 * Static builders return URIs that match the patterns registered in the static block, so callers
 * never assemble paths by hand.
 */
public class ContactsContentProvider extends ContentProvider {
    public static final String AUTHORITY                    = "io.heirloom.contacts";
    private static final String CONTENT_AUTHORITY_SLASH     = "content://" + AUTHORITY + "/";
    private static final String DB_NAME                     = AUTHORITY + ".db";
    private static final int DB_VERSION                     = 18;

    private SQLiteDatabase mDb = null;
    /**
     * Process-wide flag raised for the duration of applyBatch; notifyChange requires both this and
     * the thread-local marker before it skips a notification.
     */
    private boolean mApplyingBatch = false;
    /**
     * Set only on the thread running applyBatch, so other threads still notify while a batch runs.
     */
    private final ThreadLocal<Boolean> mApplyingBatchOnThread = new ThreadLocal<Boolean>();

    /**
     * One model instance per table, reused by every call and passed to the utility helpers to
     * describe that table; onCreate's helper builds its own separate instances.
     */
    private Contact         mContactLW      = new Contact();
    private ContactMethod   mMethodLW       = new ContactMethod();
    private UserContact     mUserContactLW  = new UserContact();

    /**
     * Shared by all instances and filled once in the static block below before any request can be
     * matched.
     */
    private static UriMatcher mUriMatcher = null;
    private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);
    private static ContentProviderUtils mUtils = new ContentProviderUtils();

    /**
     * Match codes returned by mUriMatcher; each switch in query, insert, delete and update picks
     * its handler from these.
     */
    private interface IMatches {
        int CONTACTS            = 1;
        int CONTACT             = 2;
        int METHODS             = 3;
        int METHOD              = 4;
        int METHODS_FOR_CONTACT = 5;
        int USER_CONTACTS       = 6;
        int USER_CONTACT        = 7;
    }

    static {
        // URIs that fit no pattern yield NO_MATCH, which every dispatch switch sends to its
        // default branch and turns into an IllegalArgumentException.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "contacts", IMatches.CONTACTS);
        // The '#' wildcard only accepts a numeric segment, so contacts/abc matches nothing and is
        // rejected.
        mUriMatcher.addURI(AUTHORITY, "contacts/#", IMatches.CONTACT);

        mUriMatcher.addURI(AUTHORITY, "methods", IMatches.METHODS);
        mUriMatcher.addURI(AUTHORITY, "methods/#", IMatches.METHOD);
        // Three segments, so it never collides with contacts/#; only query handles this code.
        mUriMatcher.addURI(AUTHORITY, "contacts/#/methods", IMatches.METHODS_FOR_CONTACT);

        mUriMatcher.addURI(AUTHORITY, "user_contacts/", IMatches.USER_CONTACTS);
        mUriMatcher.addURI(AUTHORITY, "user_contacts/#", IMatches.USER_CONTACT);
    }

    public static Uri buildContentUriContacts() {
        return Uri.withAppendedPath(mBaseContentUri, "contacts");
    }

    public static Uri buildContentUriContact(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "contacts/" + id);
    }

    public static Uri buildContentUriContactMethods() {
        return Uri.withAppendedPath(mBaseContentUri, "methods");
    }

    public static Uri buildContentUriContactMethod(long methodId) {
        return Uri.withAppendedPath(mBaseContentUri, "methods/" + methodId);
    }

    public static Uri buildContentUriMethodsForContact(long contactId) {
        return Uri.withAppendedPath(mBaseContentUri, "contacts/" + contactId + "/methods");
    }

    public static Uri buildContentUriUserContacts() {
        return Uri.withAppendedPath(mBaseContentUri, "user_contacts");
    }

    /**
     * Takes the plain user_contacts URI and lets the utils mark it for insert-or-replace handling.
     */
    public static Uri buildContentUriUserContactsInsertOrReplace() {
        Uri uri = buildContentUriUserContacts();
        uri = mUtils.buildContentUriInsertAndReplace(uri);

        return uri;
    }


    public static Uri buildContentUriUserContact(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "user_contacts/" + id);
    }

    /**
     * Opens the writable database once; returning false when it is null reports the provider as
     * failed to start.
     */
    @Override
    public boolean onCreate() {
        DBHelper dbHelper = new DBHelper(getContext());
        mDb = dbHelper.getWritableDatabase();

        return mDb != null;
    }

    /**
     * Every one of the seven match codes is readable; methods for one contact go through a
     * filtered version of the methods query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = null;
        int matchId = mUriMatcher.match(uri);

        switch (matchId) {
            case IMatches.CONTACTS: {
                retVal = queryContacts(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.CONTACT: {
                retVal = queryContact(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.METHODS: {
                retVal = queryMethods(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.METHOD: {
                retVal = queryMethod(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.METHODS_FOR_CONTACT: {
                retVal = queryMethodsForContact(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.USER_CONTACTS: {
                retVal = queryUserContacts(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            case IMatches.USER_CONTACT: {
                retVal = queryUserContact(uri, projection, selection, selectionArgs, sortOrder);
            } break;

            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }

        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only collection URIs accept inserts; item URIs such as contacts/5 fall to the default branch
     * and throw.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri retVal = null;
        int matchId = mUriMatcher.match(uri);

        switch (matchId) {
            case IMatches.CONTACTS: {
                retVal = insertContacts(uri, contentValues);
            } break;

            case IMatches.METHODS: {
                retVal = insertMethods(uri, contentValues);
            } break;

            case IMatches.USER_CONTACTS: {
                retVal = insertUserContacts(uri, contentValues);
            } break;

            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }

        // Handlers return null when the row id is negative, so a failed insert sends no change
        // notification.
        if (retVal != null) {
            notifyChange(uri);
        }

        return retVal;
    }

    /**
     * Methods-for-contact URIs cannot delete; row-level and collection deletes exist for all three
     * tables.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retVal = 0;
        int matchId = mUriMatcher.match(uri);

        switch (matchId) {
            case IMatches.CONTACTS: {
                retVal = deleteContacts(uri, selection, selectionArgs);
            } break;

            case IMatches.CONTACT: {
                retVal = deleteContact(uri, selection, selectionArgs);
            } break;

            case IMatches.METHODS: {
                retVal = deleteMethods(uri, selection, selectionArgs);
            } break;

            case IMatches.METHOD: {
                retVal = deleteMethod(uri, selection, selectionArgs);
            } break;

            case IMatches.USER_CONTACTS: {
                retVal = deleteUserContacts(uri, selection, selectionArgs);
            } break;

            case IMatches.USER_CONTACT: {
                retVal = deleteUserContact(uri, selection, selectionArgs);
            } break;

            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }

        // A delete that matched no rows returns 0 and stays silent.
        if (retVal > 0) {
            notifyChange(uri);
        }

        return retVal;
    }

    /**
     * Contact methods have no update path here, so methods and methods/# URIs throw like unknown
     * ones.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int retVal = 0;
        int matchId = mUriMatcher.match(uri);

        switch (matchId) {
            case IMatches.CONTACTS: {
                retVal = updateContacts(uri, contentValues, selection, selectionArgs);
            } break;

            case IMatches.CONTACT: {
                retVal = updateContact(uri, contentValues, selection, selectionArgs);
            } break;

            case IMatches.USER_CONTACTS: {
                retVal = updateUserContacts(uri, contentValues, selection, selectionArgs);
            } break;

            case IMatches.USER_CONTACT: {
                retVal = updateUserContact(uri, contentValues, selection, selectionArgs);
            } break;

            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }

        if (retVal > 0) {
            notifyChange(uri);
        }

        return retVal;
    }

    /**
     * Wraps the framework batch so the insert, delete and update calls it makes on this provider
     * skip their own notifications.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Both markers must be set before super.applyBatch starts, because the first operation may
        // call notifyChange.
        mApplyingBatch = true;
        mApplyingBatchOnThread.set(Boolean.TRUE);
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            mApplyingBatch = false;
            mApplyingBatchOnThread.remove();
        }

        // Sends the notifications for the URIs in the operation list, replacing the ones
        // suppressed during the batch.
        mUtils.notifyUrlsForBatch(getContext(), operations);

        return retVal;
    }
    //
    //  CONTACTS
    //

    private Cursor queryContacts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mContactLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryContact(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mContactLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Uri insertContacts(Uri uri, ContentValues contentValues) {
        // Passes _id as the utils' column argument for this table.
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "_id", mContactLW, contentValues);
        // A negative row id from the utils means the insert failed; otherwise the result addresses
        // the new row, e.g. row 12 gives contacts/12.
        return rowId < 0 ? null : buildContentUriContact(rowId);
    }

    private int deleteContacts(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mContactLW, selection, selectionArgs);
    }

    private int deleteContact(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, mContactLW, selection, selectionArgs);
    }

    private int updateContacts(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, mContactLW, contentValues, selection, selectionArgs);
    }

    private int updateContact(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModelForId(mDb, uri, mContactLW, contentValues, selection, selectionArgs);
    }

    //
    //  METHODS
    //

    private Cursor queryMethods(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mMethodLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryMethod(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mMethodLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    /**
     * Restricts the methods query to one contact by ANDing a contact_id condition onto any caller
     * selection.
     */
    private Cursor queryMethodsForContact(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The contact id is path segment 1; for contacts/42/methods that segment is 42.
        long contactId = mUtils.parseUriSegmentId(uri, 1);

        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        // The caller's own selection, if any, is kept ahead of the contact_id condition.
        builder.appendSelectionIfNeeded(selection);
        builder.appendTableColumnValue(mMethodLW.getTableName(), "contact_id", contactId);
        selection = builder.build();

        // Caller selectionArgs pass through unchanged; the builder adds no placeholder of its own
        // to them.
        Cursor retVal = queryMethods(uri, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    /**
     * Methods use contact_id, method_type and target as the insert column set instead of _id.
     */
    private Uri insertMethods(Uri uri, ContentValues contentValues) {
        String[] insertOrReplace = {
                "contact_id",
                "method_type",
                "target",
        };

        long rowId = mUtils.insertContentProviderModel(mDb, uri, insertOrReplace, mMethodLW, contentValues);
        return rowId < 0 ? null : buildContentUriContactMethod(rowId);
    }

    private int deleteMethods(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mMethodLW, selection, selectionArgs);
    }

    private int deleteMethod(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, mMethodLW, selection, selectionArgs);
    }

    //
    //  USER CONTACTS
    //

    private Cursor queryUserContacts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModel(mDb, mUserContactLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryUserContact(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mUserContactLW, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Uri insertUserContacts(Uri uri, ContentValues contentValues) {
        long rowId = mUtils.insertContentProviderModel(mDb, uri, "_id", mUserContactLW, contentValues);
        return rowId < 0 ? null : buildContentUriUserContact(rowId);
    }

    private int deleteUserContacts(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModel(mDb, mUserContactLW, selection, selectionArgs);
    }

    private int deleteUserContact(Uri uri, String selection, String[] selectionArgs) {
        return mUtils.deleteContentProviderModelForId(mDb, uri, mUserContactLW, selection, selectionArgs);
    }

    private int updateUserContacts(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModel(mDb, mUserContactLW, contentValues, selection, selectionArgs);
    }

    private int updateUserContact(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return mUtils.updateContentProviderModelForId(mDb, uri, mUserContactLW, contentValues, selection, selectionArgs);
    }

    //
    //  UTIL METHODS
    //

    private void notifyChange(Uri uri) {
        // Do not notify on batch inserts, wait till the batch has been applied
        // and then notify based on the array of ContentProviderOperations
        if (!mApplyingBatch || !Boolean.TRUE.equals(mApplyingBatchOnThread.get())) {
            // Skips only when a batch is running and the current thread is the one applying it;
            // calls from any other thread during a batch still notify at once.
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Opens io.heirloom.contacts.db at version 18 and builds its tables from the models listed
     * below.
     */
    private static class DBHelper extends ModelSQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            // Fresh instances, separate from the provider's per-table fields, describe the three
            // tables the helper creates.
            IContentProviderModel[] models = {
                new Contact(),
                new ContactMethod(),
                new UserContact(),
            };
            return models;
        }
    }
}
