/*
 * Exposes one SQLite database of User rows to other components through content URIs under the
 * authority io.heirloom.connections. Each query, insert, update and delete matches the URI against
 * two patterns, the collection and a numeric item, and hands the work to the shared
 * ContentProviderUtils helper. Every helper call gets the database opened in onCreate and the
 * shared User model. A write that changes rows posts a change notification on the request URI,
 * unless the calling thread is inside applyBatch. In that case notifications are held back and
 * issued once from the batch's operation list after it completes.
 */
package io.heirloom.app.connections;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;

/**
 * A content provider for storing connections
 *
 */
public class ConnectionsContentProvider extends ContentProvider {

    /**
     * Filled once in the static block and only read afterwards. "connections" maps to CONNECTIONS,
     * "connections/<digits>" maps to CONNECTION, and any other path gives NO_MATCH, which every
     * entry point turns into IllegalArgumentException.
     */
    private static UriMatcher mUriMatcher = null;

    /**
     * Opened writable in onCreate and kept for the provider's lifetime. Every helper call in this
     * class reuses this one handle.
     */
    private SQLiteDatabase mDb = null;
    /** True on a thread that is inside applyBatch(). */
    private final ThreadLocal<Boolean> mBatchOnThread = new ThreadLocal<Boolean>();

    private static final String DB_NAME = "io.heirloom.connections.db";
    private static final String TYPE_AUTHORITY = "vnd.heirloom";

    /**
     * Together with TYPE_AUTHORITY this yields "/vnd.heirloom.", so getType builds strings such as
     * "vnd.android.cursor.dir/vnd.heirloom.users".
     */
    private static final String TYPE_AUTHORITY_SLASH = "/" + TYPE_AUTHORITY + ".";

    public static final String AUTHORITY = "io.heirloom.connections";

    private static final int DB_VERSION = 2;

    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);

    /**
     * A shared helper that every CRUD path calls. applyBatch creates its own separate instance
     * instead of using this one.
     */
    private static ContentProviderUtils mCPUtils = new ContentProviderUtils();

    /**
     * Passed as the model argument to every helper call. It is the same type as the single model
     * that DBHelper registers.
     */
    private User mUserLightWeight = new User();

    private interface IMatches {
        /** URI id for the connections dir. */
        int CONNECTIONS = 1;

        /** URI id for a single connection. */
        int CONNECTION = 2;
    }

    public static Uri buildContentUriConnections() {
        return Uri.withAppendedPath(mBaseContentUri, "connections");
    }

    public static Uri buildContentUriConnection(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "connections/" + id);
    }

    public static Uri buildContentUriConnectionsInsertOrReplace() {
        Uri connectionsUri = buildContentUriConnections();
        return mCPUtils.buildContentUriInsertAndReplace(connectionsUri);
    }

    static {
        // Create and initialize URI matcher.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "connections", IMatches.CONNECTIONS);
        mUriMatcher.addURI(AUTHORITY, "connections/#", IMatches.CONNECTION);
    }

    @Override
    public boolean onCreate() {
        DBHelper dbHelper = new DBHelper(getContext());
        // Opens the DB_NAME database through the helper, which is set up with DB_VERSION. The
        // return value reports whether a handle was obtained.
        mDb = dbHelper.getWritableDatabase();
        return (mDb != null);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Marks this thread so that the insert, update and delete calls dispatched by
        // super.applyBatch skip their own notifyChange. Because the flag is a ThreadLocal, calls
        // running on other threads at the same time still notify normally.
        mBatchOnThread.set(Boolean.TRUE);
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            // Cleared in finally so a failed batch cannot leave this thread muted for later calls.
            // If the batch throws, the batch notification below is also skipped.
            mBatchOnThread.remove();
        }
        // Notification for the whole batch happens once, after every operation has succeeded, and
        // is driven by the operation list rather than by the per-row results.
        ContentProviderUtils utils = new ContentProviderUtils();
        utils.notifyUrlsForBatch(getContext(), operations);
        return retVal;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor retVal = null;
        // An unmatched URI throws instead of returning a null cursor.
        final int match = mUriMatcher.match(uri);
        switch(match) {
            case IMatches.CONNECTIONS: {
                retVal = queryConnections(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case IMatches.CONNECTION: {
                retVal = queryConnection(uri, projection, selection, selectionArgs, sortOrder);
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
        String retVal = null;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.CONNECTIONS: {
                // The collection URI reports the dir MIME type and a single id reports the item
                // type. Both use the "users" subtype.
                retVal = "vnd.android.cursor.dir" + TYPE_AUTHORITY_SLASH +
                        "users";
                break;
            }
            case IMatches.CONNECTION: {
                retVal = "vnd.android.cursor.item" + TYPE_AUTHORITY_SLASH +
                        "users";
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        return retVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri retVal = null;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            // Only the collection URI accepts inserts, so inserting at "connections/7" falls to
            // default and throws. A change is announced only when a row URI comes back.
            case IMatches.CONNECTIONS: {
                retVal = insertConnections(uri, contentValues);
                if (retVal != null) {
                    notifyChange(uri);
                }
                break;

            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int retVal = 0;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.CONNECTIONS: {
                retVal = deleteConnections(uri, selection, selectionArgs);
                break;
            }
            case IMatches.CONNECTION: {
                retVal = deleteConnection(uri, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        // When zero rows are affected, no notification is posted. The notification uses the
        // request URI, so a delete through "connections/7" is announced on that item URI rather
        // than on the collection.
        if (retVal > 0) {
            notifyChange(uri);
        }
        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int retVal = 0;
        final int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.CONNECTIONS: {
                retVal = updateConnections(uri, values, selection, selectionArgs);
                break;
            }
            case IMatches.CONNECTION: {
                retVal = updateConnection(uri, values, selection, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
            }
        }
        if (retVal > 0) {
            notifyChange(uri);
        }
        return retVal;
    }

    private Cursor queryConnections(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The selection, arguments and sort order pass through unchanged; the URI itself is not
        // used on this path.
        return mCPUtils.queryContentProviderModel(mDb, mUserLightWeight, projection, selection,
                selectionArgs, sortOrder);
    }

    private Cursor queryConnection(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return mCPUtils.queryContentProviderModelForId(mDb, uri, mUserLightWeight, projection,
                selection, selectionArgs, sortOrder);

    }

    private Uri insertConnections(Uri uri, ContentValues contentValues) {
        long rowId = mCPUtils.insertContentProviderModel(mDb, uri, "_id", mUserLightWeight,
                contentValues);
        // A negative row id from the helper is treated as failure and yields null, which also
        // stops insert from notifying. Row 12, for example, returns ".../connections/12".
        return (rowId < 0) ? null : buildContentUriConnection(rowId);
    }

    private int updateConnections(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
        return mCPUtils.updateContentProviderModel(mDb, mUserLightWeight, contentValues, selection,
                selectionArgs);

    }

    private int updateConnection(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
        return mCPUtils.updateContentProviderModelForId(mDb, uri, mUserLightWeight, contentValues,
                selection, selectionArgs);

    }

    private int deleteConnections(Uri uri, String selection, String[] selectionArgs) {
        // Both delete paths end here. The item path arrives with its id already folded into the
        // selection.
        return mCPUtils.deleteContentProviderModel(mDb, mUserLightWeight, selection, selectionArgs);
    }

    private int deleteConnection(Uri uri, String selection, String[] selectionArgs) {
        // The matcher has already checked that the last segment is numeric. With "connections/7"
        // and selection "name=?" the clause becomes "_id=7 AND (name=?)". The id is inlined, so
        // selectionArgs bind only the caller's placeholders.
        long id = ContentUris.parseId(uri);
        String newWhere = "_id=" + id;

        // add the where if it exists
        if (!TextUtils.isEmpty(selection)) {
            newWhere += (" AND (" + selection + ")");
        }
        return deleteConnections(uri, newWhere, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        // Boolean.TRUE.equals treats an unset or removed value (null) as "not in a batch", so
        // ordinary calls always notify.
        if (!Boolean.TRUE.equals(mBatchOnThread.get())) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Gives the base helper the database name, the version and the model list. It is constructed
     * only in onCreate.
     */
    private static class DBHelper extends ModelSQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, DB_VERSION);
        }

        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            // The list holds a single User model, matching the User instance passed to every
            // helper call.
            IContentProviderModel[] models = {
                    new User()
            };
            return models;
        }
    }

}
