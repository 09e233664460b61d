package io.heirloom.app.navigationdrawer;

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

import java.util.ArrayList;

/**
 * NavDrawerContentProvider.
 */
public class NavDrawerContentProvider extends ContentProvider {

    /** The authority address we can connect to. */
    public static final String AUTHORITY = "io.heirloom.navigationdrawer";

    /** The content uri authority. */
    private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

    /** The URI matcher. */
    private static UriMatcher mUriMatcher = null;

    /** The base Uri. */
    private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);

    /** the app ContentProviderUtils singleton. */
    private static ContentProviderUtils mUtils = new ContentProviderUtils();

    /** The database version. */
    private static final int DB_VERSION = 4;

    /** The database name. */
    private static final String DB_NAME = "io.heirloom.navigationdrawer.db";

    /** Matches for looking up Uris. */
    private interface IMatches {
        /** Match for ITEMS. */
        public static final int ITEMS = 1;
        /** Match for BADGES_CONVERSATIONS. */
        public static final int BADGES_CONVERSATIONS = 2;
    }

    static {
        // The matcher is built once per class load. Its paths must match those built by
        // buildContentUriItems and buildContentUriBadgesConversations.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, "items", IMatches.ITEMS);
        mUriMatcher.addURI(AUTHORITY, "badges/conversations", IMatches.BADGES_CONVERSATIONS);
    }


    /** the database. */
    private SQLiteDatabase mDb = null;

    /** the navigation drawer model. */
    private NavigationDrawerModel mDrawerModel = null;

    /** True on a thread that is inside applyBatch(). */
    private final ThreadLocal<Boolean> mBatchOnThread = new ThreadLocal<Boolean>();

    /**
     * Build a Uri for this ContentProvider that will map to the items.
     *
     * @return new Uri.
     */
    public static Uri buildContentUriItems() {
        // "items" must stay identical to the path registered for IMatches.ITEMS.
        Uri retVal = Uri.withAppendedPath(mBaseContentUri, "items");
        return retVal;

    }

    /**
     * Build a Uri for this ContentProvider that will map to the item badges
     * for all the conversations.
     *
     * @return new Uri.
     */
    public static Uri buildContentUriBadgesConversations() {
        // This path must stay identical to the one registered for IMatches.BADGES_CONVERSATIONS.
        Uri retVal = Uri.withAppendedPath(mBaseContentUri, "badges/conversations");
        return retVal;

    }

    /**
     * onCreate().
     *
     * @return true if the provider has been created successfully, otherwise false.
     */
    @Override
    public boolean onCreate() {
        DBHelper dbHelper = new DBHelper(this.getContext());
        mDb = dbHelper.getWritableDatabase();
        // Returning false tells the platform the provider failed to start.
        return mDb != null;
    }

    /**
     * Not applicable.
     *
     * @param uri the Uri.
     * @return null always.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * No inserts allowed.
     *
     * @param uri the uri.
     * @param contentValues the values.
     * @return never returns; always throws IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
    }

    /**
     * No deletes allowed.
     *
     * @param uri the uri.
     * @param s selection.
     * @param strings the string array.
     * @return never returns; always throws IllegalArgumentException.
     */
    @Override
    public int delete(Uri uri, String s, String[] strings) {
        throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
    }

    /**
     * The applyBatch() is run as a single transaction but we have to
     * notify() all the Uris afterwards.
     *
     * @param operations the list of operations to perform.
     * @return an array of results.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // While this flag is set, notifyChange suppresses per-update notifications. Notifications
        // are sent in one pass after the batch instead.
        mBatchOnThread.set(Boolean.TRUE);
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            mBatchOnThread.remove();
        }
        // The notifications go out after the flag is cleared and the batch has finished.
        mUtils.notifyUrlsForBatch(getContext(), operations);
        return retVal;
    }


    /**
     * query.
     *
     * @param uri the Uri to query.
     * @param cols the column names to return.
     * @param selection used with WHERE.
     * @param selectionArgs WHERE parameters.
     * @param sortOrder ORDER BY column names.
     * @return the cursor over the result set.
     */
    @Override
    public Cursor query(
            Uri uri,
            String[] cols,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        // Only the items Uri can be queried. The conversations badge Uri is accepted only by
        // update.
        int match = mUriMatcher.match(uri);

        Cursor retVal;

        switch (match) {
            case IMatches.ITEMS:
                retVal = queryItems(uri, cols, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }
        return retVal;
    }

    /**
     * Query for navigation item view items.  The query parameters are ignored.
     *
     * @return the cursor over all the drawer items.
     */
    private Cursor queryItems(Uri uri,
                              String[] cols,
                              String selection,
                              String[] selectionArgs,
                              String sortOrder) {
        // The drawer model is built on first use, not in onCreate. All query arguments are ignored
        // and every drawer item is returned.
        initDrawerModel();
        return mDrawerModel.queryCursor();
    }

    /**
     * Update is supported for setting the conversations badge.
     *
     * @param uri the Uri to update.
     * @param cv new field values.
     * @param s used with WHERE.
     * @param strings WHERE parameters.
     * @return 1 for success.  0 for failure.
     */
    @Override
    public int update(Uri uri, ContentValues cv, String s, String[] strings) {
        // The result is 0 or 1, never a larger row count.
        int retVal = 0;
        int match = mUriMatcher.match(uri);
        switch (match) {
            case IMatches.BADGES_CONVERSATIONS:
                retVal = updateBadgesConversations(uri, cv, s, strings);
                // Observers are notified only when the badge actually changed.
                if (retVal > 0) {
                    notifyChange(uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
        }
        return retVal;
    }

    /**
     * Attempts to update the Conversations badge with the badge number from the values.
     *
     * @param uri the Uri.
     * @param cv field values.
     * @param s ignored param.
     * @param strings ignored param.
     * @return 1 if updated, 0 if not.
     */
    private int updateBadgesConversations(Uri uri, final ContentValues cv, String s, String[] strings) {

        initDrawerModel();

        // The values are loaded into a throwaway model only to read mBadgeNumber. Other fields in
        // cv have no effect.
        final NavigationDrawerItemModel model = new NavigationDrawerItemModel();
        model.initFrom(cv);

        boolean success = mDrawerModel.updateConversationsBadge(model.mBadgeNumber);
        return success ? 1 : 0;
    }

    /**
     * Notify the content resolver of a change to the Uri.
     *
     * @param uri the URI to notify.
     */
    private void notifyChange(Uri uri) {
        // Inside applyBatch this is skipped, because applyBatch notifies every operation Uri once
        // the batch ends.
        if (!Boolean.TRUE.equals(mBatchOnThread.get())) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Lazily create the drawer model.
     */
    private synchronized void initDrawerModel() {
        // The method is synchronized so that a query and an update arriving together create only
        // one drawer model.
        if (mDrawerModel == null) {
            mDrawerModel = new NavigationDrawerModel(getContext());
        }
    }

    /**
     * The android SQLite creation and versioning helper.
     */
    private static class DBHelper extends ModelSQLiteOpenHelper {

        /**
         * DBHelper Constructor.
         *
         * @param ctx the Context.
         */
        public DBHelper(Context ctx) {
            super(ctx, DB_NAME, DB_VERSION);
        }

        /**
         * @return the array of IContentProviderModels for the table.
         */
        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            // No models are listed, so this helper creates no tables.
            return new IContentProviderModel[] {
            };
        }
    }


}
