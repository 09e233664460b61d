/*
 * Exposes the locally stored User records through an Android content provider with one authority,
 * backed by a single SQLite database opened in onCreate. A static UriMatcher sorts incoming URIs
 * into either the users collection or a single numeric user id. Each public entry point then hands
 * off to a private helper, which passes the shared mDb and a User model instance to
 * ContentProviderUtils for the actual SQL. Writes that change something notify the affected URI.
 * The exception is while applyBatch runs on the same thread; there, one round of notifications
 * follows the whole batch. Unmatched URIs throw IllegalArgumentException.
 */
package io.heirloom.app.authentication;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;

public class AuthenticationContentProvider extends ContentProvider {

    /**
     * Authority shared by every URI built here and by the UriMatcher; DB_NAME is derived from it,
     * so changing it also opens a different database file.
     */
    public static final String AUTHORITY = "io.heirloom.authentication";
    private static final String CONTENT_AUTHORITY_SLASH = ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/";
    private static final String DB_NAME = AUTHORITY + ".db";
    private static final String TYPE_AUTHORITY = "vnd.heirloom";
    /**
     * Together these give the "/vnd.heirloom." infix placed between the Android base type and
     * "users" in getType results.
     */
    private static final String TYPE_AUTHORITY_SLASH = "/" + TYPE_AUTHORITY + ".";
    /**
     * Schema version handed to DBHelper together with DB_NAME.
     */
    private static final int DB_VERSION = 9;

    private static UriMatcher mUriMatcher = null;
    private static Uri mBaseContentUri = null;
    /**
     * Static helper shared by every instance; it runs the queries, inserts, updates and deletes
     * against mDb.
     */
    private static ContentProviderUtils mCPUtils = new ContentProviderUtils();

    static {
        // Registers two URI shapes: users maps to IMatches.USERS and users/<number> to
        // IMatches.USER; the # wildcard only matches digits, so users/abc gives NO_MATCH.
        mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "users", IMatches.USERS);
        mUriMatcher.addURI(AUTHORITY, "users" + "/#", IMatches.USER);
    }

    /**
     * Collection URI .../users, used for queries, inserts and bulk updates or deletes.
     */
    public static Uri buildContentUriUsers() {
        Uri retVal =Uri.withAppendedPath(mBaseContentUri, "users");
        return retVal;
    }

    /**
     * Item URI for one row; id 7 gives .../users/7, which the matcher resolves to IMatches.USER.
     */
    public static Uri buildContentUriUser(long id) {
        Uri retVal =Uri.withAppendedPath(mBaseContentUri, "users" + "/" + id);
        return retVal;
    }

    /**
     * @return the URI to be used for inserting users that will replace current entries.
     */
    public static Uri buildContentUriUsersInsertOrReplace() {
        Uri usersUri = buildContentUriUsers();
        // Derives the replacing variant from the plain collection URI through
        // ContentProviderUtils.
        Uri retVal = mCPUtils.buildContentUriInsertAndReplace(usersUri);
        return retVal;
    }

    /**
     * Opened once in onCreate and used by every helper below; null until then.
     */
    private SQLiteDatabase mDb = null;
    /** True on a thread that is inside applyBatch(). */
    private final ThreadLocal<Boolean> mBatchOnThread = new ThreadLocal<Boolean>();
    /**
     * Model instance passed to every ContentProviderUtils call and reused across calls; this
     * provider never fills it with row data.
     */
    private User mUserLightWeight = new User();

    public AuthenticationContentProvider() {
    }

    @Override
    public boolean onCreate() {
        DBHelper helper = new DBHelper(getContext());
        mDb = helper.getWritableDatabase();
        // Reports success to the framework only when a database handle was obtained.
        boolean retVal = mDb != null;
        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Must be set before super.applyBatch, which calls insert, update and delete on this same
        // thread for each operation.
        mBatchOnThread.set(Boolean.TRUE);
        // Every insert/update/delete in the batch comes back through this provider with
        // mBatchOnThread set on this thread, so none of them notify.
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            // Cleared in finally so a failing operation does not leave later calls on this thread
            // silenced.
            mBatchOnThread.remove();
        }
        // Reached only when the batch completed; if an operation threw, the exception propagates
        // and no notification is sent.
        ContentProviderUtils utils = new ContentProviderUtils();
        utils.notifyUrlsForBatch(getContext(), operations);
        return retVal;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Example: .../users yields IMatches.USERS, .../users/7 yields IMatches.USER, anything
        // else NO_MATCH, which the default branch turns into an exception.
        int match = mUriMatcher.match(uri);
        Cursor retVal = null;
        switch (match) {
            case IMatches.USERS: {
                retVal = queryUsers(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case IMatches.USER: {
                retVal = queryUser(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        int match = mUriMatcher.match(uri);
        String retVal = null;
        switch (match) {
            case IMatches.USERS: {
                retVal = getTypeUsers();
                break;
            }
            case IMatches.USER: {
                retVal = getTypeUser();
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        return retVal;
    }

    /**
     * Yields vnd.android.cursor.dir/vnd.heirloom.users for the collection.
     */
    private String getTypeUsers() {
        return ContentResolver.CURSOR_DIR_BASE_TYPE + TYPE_AUTHORITY_SLASH + "users";
    }

    /**
     * Yields vnd.android.cursor.item/vnd.heirloom.users for a single row.
     */
    private String getTypeUser() {
        return ContentResolver.CURSOR_ITEM_BASE_TYPE + TYPE_AUTHORITY_SLASH + "users";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = mUriMatcher.match(uri);
        // Only the collection URI accepts inserts; an item URI such as users/7 reaches the default
        // branch and throws.
        switch (match) {
            case IMatches.USERS: {
                Uri retVal = insertUsers(uri, values);
                // A null result means the insert failed, so observers are not told about a change.
                if (retVal != null) {
                    notifyChange(uri);
                }
                return retVal;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int retVal = 0;
        switch (match) {
            case IMatches.USERS: {
                retVal = deleteUsers(uri, selection, selectionArgs);
                break;
            }
            case IMatches.USER: {
                retVal = deleteUser(uri, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        // Notifies only when at least one row was removed, so deleting a missing id stays silent.
        if (retVal > 0) {
            notifyChange(uri);
        }
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = mUriMatcher.match(uri);
        int retVal = 0;
        switch (match) {
            case IMatches.USERS: {
                retVal = updateUsers(uri, values, selection, selectionArgs);
                break;
            }
            case IMatches.USER: {
                retVal = updateUser(uri, values, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        // Same rule as delete: zero updated rows means no notification.
        if (retVal > 0) {
            notifyChange(uri);
        }
        return retVal;
    }

    private Cursor queryUsers(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mCPUtils.queryContentProviderModel(mDb, mUserLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryUser(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retVal = mCPUtils.queryContentProviderModelForId(mDb, uri, mUserLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Uri insertUsers(Uri uri, ContentValues values) {
        // A negative id signals failure; on success the returned URI points at the new row, for
        // example id 12 gives .../users/12.
        long id = mCPUtils.insertContentProviderModel(mDb, uri, "user_id", mUserLightWeight, values);
        boolean worked = id >= 0;
        Uri retVal = worked ? buildContentUriUser(id) : null;
        return retVal;
    }

    private int updateUsers(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retVal = mCPUtils.updateContentProviderModel(mDb, mUserLightWeight, values, selection, selectionArgs);
        return retVal;
    }

    private int updateUser(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retVal = mCPUtils.updateContentProviderModelForId(mDb, uri, mUserLightWeight, values, selection, selectionArgs);
        return retVal;
    }

    private int deleteUsers(Uri uri, String selection, String[] selectionArgs) {
        int retVal = mCPUtils.deleteContentProviderModel(mDb, mUserLightWeight, selection, selectionArgs);
        return retVal;
    }

    private int deleteUser(Uri uri, String selection, String[] selectionArgs) {
        // The id comes from the last path segment and is inlined, so selectionArgs still only bind
        // placeholders in the caller's selection. Example: "users/7" with "name=?" becomes "_id=7
        // AND (name=?)".
        long id = ContentUris.parseId(uri);
        String itemSelection = "_id=" + id;
        String newSelection;
        newSelection = TextUtils.isEmpty(selection) ? itemSelection : itemSelection + " AND (" + selection + ")";
        // Reuses the collection delete with the narrowed selection, so the single-row limit comes
        // only from the _id clause.
        int retVal = deleteUsers(uri, newSelection, selectionArgs);
        return retVal;
    }

    private void notifyChange(Uri uri) {
        // Skipped while this thread is inside applyBatch; the null observer argument excludes no
        // registered observer.
        if (!Boolean.TRUE.equals(mBatchOnThread.get())) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Opens DB_NAME at DB_VERSION and supplies its model list to ModelSQLiteOpenHelper.
     */
    private static class DBHelper extends ModelSQLiteOpenHelper {

        public DBHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            // A new array holding one User model is built on each call.
            IContentProviderModel[] retVal = {
                    new User()
            };
            return retVal;
        }

    }

    /**
     * Match codes returned by mUriMatcher; they only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private interface IMatches {
        int USERS = 1;
        int USER = 2;
    }

}
