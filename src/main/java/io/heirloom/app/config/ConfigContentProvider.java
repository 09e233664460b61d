/*
 * Serves configuration data through content URIs under one authority, backed by one SQLite
 * database with three tables: config items, platform options and selected platform options. Each
 * public entry point matches the URI against the static UriMatcher and hands the work to a private
 * helper, which mostly delegates to the shared ContentProviderUtils along with a model instance
 * that names the table. onCreate must run first, because it opens the database and builds the
 * PlatformManager and the create-form option that queries depend on. Inserts, deletes and updates
 * notify observers of the request URI right away, except inside applyBatch, where a thread-local
 * flag holds notifications back until the whole batch has run.
 */
package io.heirloom.app.config;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.SelectedPlatformOption;
import io.heirloom.app.net.PlatformManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stores and retrieves application wide configuration settings.
 */
public class ConfigContentProvider extends ContentProvider {

    /**
     * Every URI built below and every pattern registered in the matcher uses this authority, so
     * changing it changes all of them together.
     */
    public static final String AUTHORITY = "io.heirloom.config";
    private static UriMatcher mUriMatcher = null;
    private static Uri mBaseContentUri = Uri.parse("content://" + AUTHORITY + "/");
    private static final String DB_NAME = AUTHORITY + ".db";
    /**
     * Passed to DBHelper together with DB_NAME when the database is opened.
     */
    private static final int DB_VERSION = 15;
    /**
     * Does all the table reads and writes for this provider, given the database, the URI where an
     * id is needed, and a model that names the table.
     */
    private static ContentProviderUtils mUtils = new ContentProviderUtils();

    /**
     * Matched as ITEMS, which supports query, insert, delete and update over all config rows.
     */
    public static Uri buildContentUriConfigItems() {
        return Uri.withAppendedPath(mBaseContentUri, "items" );
    }


    public static Uri buildContentUriConfigItem(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "items/" + id );
    }


    /**
     * Matched as PLATFORM_OPTIONS, which supports query, insert, delete and update.
     */
    public static Uri buildContentUriPlatformOptions() {
        return Uri.withAppendedPath(mBaseContentUri, "platforms" );
    }

    /**
     * Matched as PLATFORM_OPTION; insertPlatformOptions returns a URI in this form for the new
     * row.
     */
    public static Uri buildContentUriPlatformOption(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "platforms/" + id );
    }


    /**
     * Only query and delete are handled for this URI; insert and update throw
     * IllegalArgumentException.
     */
    public static Uri buildContentUriPlatformOptionsWithCreate() {
        return Uri.withAppendedPath(mBaseContentUri, "platforms_with_create" );
    }


    /**
     * Supports query, insert and delete; update throws because it has no case in update().
     */
    public static Uri buildContentUriPlatformOptionsSelection() {
        return Uri.withAppendedPath(mBaseContentUri, "platforms/selected" );
    }

    /**
     * Supports query and delete only; insertSelectedPlatformOptions returns a URI in this form for
     * the new row.
     */
    public static Uri buildContentUriPlatformOptionSelection(long id) {
        return Uri.withAppendedPath(mBaseContentUri, "platforms/selected/" + id );
    }


    /**
     * Codes returned by mUriMatcher; each switch below maps a code to a helper, and any code a
     * switch lacks falls to its default branch.
     */
    private interface IMatches {

        int ITEMS                       = 1;
        int ITEM                        = 2;
        int PLATFORM_OPTIONS            = 3;
        int PLATFORM_OPTION             = 4;
        int PLATFORM_OPTIONS_CREATE     = 5;
        int PLATFORM_SELECTED           = 6;
        int PLATFORM_SELECTED_ITEM      = 7;
    };

    /* Static Initializer */
    static {
        // With NO_MATCH as the root code, an unregistered path matches as -1, and every switch
        // then throws IllegalArgumentException.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // "#" accepts only a numeric segment, so items/abc is not matched.
        mUriMatcher.addURI(AUTHORITY, "items/#",           IMatches.ITEM);
        mUriMatcher.addURI(AUTHORITY, "items",             IMatches.ITEMS);
        // The literal "selected" cannot be taken by platforms/# because "#" accepts digits only,
        // so this route and the id route stay apart.
        mUriMatcher.addURI(AUTHORITY, "platforms/selected",IMatches.PLATFORM_SELECTED);
        mUriMatcher.addURI(AUTHORITY, "platforms/selected/#", IMatches.PLATFORM_SELECTED_ITEM);
        mUriMatcher.addURI(AUTHORITY, "platforms/#",       IMatches.PLATFORM_OPTION);
        mUriMatcher.addURI(AUTHORITY, "platforms",         IMatches.PLATFORM_OPTIONS);
        mUriMatcher.addURI(AUTHORITY, "platforms_with_create", IMatches.PLATFORM_OPTIONS_CREATE);
    };

    /**
     * Opened once in onCreate and used by every query and write.
     */
    private SQLiteDatabase mDb = null;
    /**
     * Kept per thread, so a batch running on one thread does not silence notifications from calls
     * made on other threads.
     */
    private final ThreadLocal<Boolean> mApplyingBatchOnThread = new ThreadLocal<Boolean>();
    /**
     * These three models are never filled with row data here; they only tell the utilities which
     * table and columns a call works on, and one of each is shared by all calls.
     */
    private ConfigItem mItemLightWeight = new ConfigItem();
    private PlatformOption mPlatformOptionLightWeight = new PlatformOption();
    private SelectedPlatformOption mSelectedPlatformOptionLightWeight = new SelectedPlatformOption();
    /**
     * Supplies the preconfigured options placed at the head of create-list queries.
     */
    private PlatformManager mPlatformManager = null;
    /**
     * Static, yet assigned in onCreate; the create-list query reads it, so it must not be used
     * before onCreate has run.
     */
    private static PlatformOption mCreatePlatformOption = null;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DBHelper dbHelper = new DBHelper(context);
        // Opening through DBHelper creates the tables from the helper's models when the database
        // is new.
        mDb = dbHelper.getWritableDatabase();
        mPlatformManager = new PlatformManager(context);
        mCreatePlatformOption = buildCreatePlatformOption();
        // Reports success only when a database handle was obtained.
        return (mDb != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal;

        // Any URI outside the registered patterns falls to the default branch and throws.
        int match = mUriMatcher.match(uri);
        switch ( match ) {

            case IMatches.ITEM:
                retVal =  queryItem(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.ITEMS:
                retVal =  queryItems(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.PLATFORM_OPTIONS:
                retVal =  queryPlatformOptions(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.PLATFORM_OPTIONS_CREATE:
                retVal =  queryPlatformOptionsCreate(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.PLATFORM_OPTION:
                retVal =  queryPlatformOption(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.PLATFORM_SELECTED:
                retVal =  querySelectedPlatformOptions(uri, projection, selection, selectionArgs, sortOrder);
                break;

            case IMatches.PLATFORM_SELECTED_ITEM:
                // The row id is taken from the URI by the utilities, and the caller's selection is
                // passed along with it.
                retVal =  mUtils.queryContentProviderModelForId(mDb, uri, mSelectedPlatformOptionLightWeight, projection, selection, selectionArgs, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");

        }

        return retVal;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {


        Uri retVal;

        // Only the collection URIs accept inserts; id URIs and the create-list URI throw.
        int match = mUriMatcher.match(uri);
        switch ( match ) {

            case IMatches.ITEMS:
                retVal =  insertItems(uri, contentValues);
                break;

            case IMatches.PLATFORM_OPTIONS:
                retVal =  insertPlatformOptions(uri, contentValues);
                break;

            case IMatches.PLATFORM_SELECTED:
                retVal =  insertSelectedPlatformOptions(uri, contentValues);
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");

        }


        // The insert helpers return null when the utilities report a negative id, so a failed
        // insert sends no notification; observers are told about the collection URI that was
        // passed in, not the new row's URI.
        if ( retVal != null ) {
            notifyChange(uri);
        }

        return retVal;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int retVal;

        int match = mUriMatcher.match(uri);
        switch ( match ) {

            case IMatches.ITEMS:
                retVal = deleteItems(uri, selection, selectionArgs);
                break;

            case IMatches.ITEM:
                retVal = deleteItem(uri, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_OPTIONS:
                retVal = deletePlatformOptions(uri, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_OPTIONS_CREATE:
                retVal = deletePlatformOptionsWithCreate(uri, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_OPTION:
                retVal = deletePlatformOption(uri, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_SELECTED:
                retVal = deleteSelectedPlatformOptions(uri, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_SELECTED_ITEM:
                retVal = mUtils.deleteContentProviderModelForId(mDb, uri, mSelectedPlatformOptionLightWeight, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");

        }

        // A delete that matches no rows sends no notification.
        if ( retVal > 0 ) {
            notifyChange(uri);
        }

        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int retVal;

        // Selected-option URIs and the create-list URI have no case here and throw.
        int match = mUriMatcher.match(uri);
        switch ( match ) {

            case IMatches.ITEM:
                retVal = updateItem(uri, contentValues, selection, selectionArgs);
                break;

            case IMatches.ITEMS:
                retVal = updateItems(uri, contentValues, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_OPTION:
                retVal = updatePlatformOption(uri, contentValues, selection, selectionArgs);
                break;

            case IMatches.PLATFORM_OPTIONS:
                retVal = updatePlatformOptions(uri, contentValues, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unsupported uri [" + uri + "]");

        }

        if ( retVal > 0 ) {
            notifyChange(uri);
        }

        return retVal;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        // Set before super.applyBatch, which calls insert, update and delete on this same thread,
        // so their notifyChange calls see the flag and stay silent.
        mApplyingBatchOnThread.set(Boolean.TRUE);
        ContentProviderResult[] retVal;
        try {
            retVal = super.applyBatch(operations);
        } finally {
            // Cleared in finally so that an operation that throws does not leave the flag set and
            // silence later calls on a reused thread.
            mApplyingBatchOnThread.remove();
        }

        // Reached only when the batch completes; if an operation throws, the exception skips this
        // line and nothing is notified from here.
        mUtils.notifyUrlsForBatch(getContext(), operations);

        return retVal;
    }

    /*
     ************************************************************************************
     *
     * Query Implementation
     *
     ************************************************************************************
     */

    private Cursor queryItems(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal = mUtils.queryContentProviderModel(mDb, mItemLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryItem(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri,  mItemLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryPlatformOptions(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal = mUtils.queryContentProviderModel(mDb, mPlatformOptionLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor queryPlatformOptionsCreate(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The default order_index sort applies only to the stored rows in the middle cursor.
        if ( TextUtils.isEmpty(sortOrder) ) {
            sortOrder = "order_index";
        }

        // The order of the three cursors fixes the row order: preconfigured options first, then
        // stored ones, then the create row last whatever its order index of 1000.
        Cursor preconfiguredOptionsCursor = createCursorForPreConfiguredPlatformOptions();
        // Projection, selection and arguments affect only this cursor; the two in-memory cursors
        // always carry every PlatformOption column.
        Cursor existingPlatformOptionsCursor = queryPlatformOptions(uri, projection, selection, selectionArgs, sortOrder);
        Cursor createFormCursor = createCursorForCreatePlatformOptionForm();

        MergeCursor mergeCursor = new MergeCursor(new Cursor[] { preconfiguredOptionsCursor, existingPlatformOptionsCursor, createFormCursor });
        return mergeCursor;
    }

    private Cursor queryPlatformOption(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal = mUtils.queryContentProviderModelForId(mDb, uri, mPlatformOptionLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }

    private Cursor querySelectedPlatformOptions(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor retVal = mUtils.queryContentProviderModel(mDb, mSelectedPlatformOptionLightWeight, projection, selection, selectionArgs, sortOrder);
        return retVal;
    }


    /*
     ************************************************************************************
     *
     * Insert Implementation
     *
     ************************************************************************************
     */

    private Uri insertItems(Uri uri, ContentValues contentValues) {

        Uri retUri = null;

        String columnForNotNullCheck = ConfigItem.IColumns.NAME;

        long insertId = mUtils.insertContentProviderModel(mDb, uri, columnForNotNullCheck, mItemLightWeight, contentValues);
        // A negative id means the insert did not happen, and the null return tells insert() to
        // skip notifying.
        if ( insertId >= 0 ) {
            retUri = buildContentUriConfigItem(insertId);
        }

        return retUri;
    }

    private Uri insertPlatformOptions(Uri uri, ContentValues contentValues) {

        Uri retUri = null;

        // Spelled out as a literal here, unlike insertItems which takes its column from
        // ConfigItem.IColumns, so a rename in the model must be repeated here.
        String columnForNotNullCheck = "uri";

        long insertId = mUtils.insertContentProviderModel(mDb, uri, columnForNotNullCheck, mPlatformOptionLightWeight, contentValues);
        if ( insertId >= 0 ) {
            retUri = buildContentUriPlatformOption(insertId);
        }

        return retUri;
    }

    private Uri insertSelectedPlatformOptions(Uri uri, ContentValues contentValues) {

        Uri retUri = null;

        String columnForNotNullCheck = "platform_option_uri";

        long insertId = mUtils.insertContentProviderModel(mDb, uri, columnForNotNullCheck, mSelectedPlatformOptionLightWeight, contentValues);
        if ( insertId >= 0 ) {
            retUri = buildContentUriPlatformOptionSelection(insertId);
        }

        return retUri;
    }

    /*
     ************************************************************************************
     *
     * Delete Implementation
     *
     ************************************************************************************
     */

    private int deleteItems(Uri uri, String selection, String[] selectionArgs) {

        int numDeleted = mUtils.deleteContentProviderModel(mDb, mItemLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    private int deleteItem(Uri uri, String selection, String[] selectionArgs) {

        int numDeleted = mUtils.deleteContentProviderModelForId(mDb, uri, mItemLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    private int deletePlatformOptions(Uri uri, String selection, String[] selectionArgs) {

        int numDeleted = mUtils.deleteContentProviderModel(mDb, mPlatformOptionLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    private int deletePlatformOption(Uri uri, String selection, String[] selectionArgs) {

        int numDeleted = mUtils.deleteContentProviderModelForId(mDb, uri, mPlatformOptionLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    private int deletePlatformOptionsWithCreate(Uri uri, String selection, String[] selectionArgs) {

        // only options flagged as deletable may be removed
        String whereClause = "can_delete=1";
        if ( TextUtils.isEmpty(selection) ) {
            selection = whereClause;
        }
        else {
            // The parentheses keep an OR in the caller's clause inside the guard: "a=1 OR b=2"
            // becomes "(a=1 OR b=2) AND can_delete=1", so rows with can_delete=0 are never
            // matched.
            selection = "(" + selection + ") AND " + whereClause;
        }
        // Works on the same table as deletePlatformOptions; the added condition is the only
        // difference.
        int numDeleted = mUtils.deleteContentProviderModel(mDb, mPlatformOptionLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    private int deleteSelectedPlatformOptions(Uri uri, String selection, String[] selectionArgs) {

        int numDeleted = mUtils.deleteContentProviderModel(mDb, mSelectedPlatformOptionLightWeight, selection, selectionArgs);
        return numDeleted;
    }

    /*
     ************************************************************************************
     *
     * Update Implementation
     *
     ************************************************************************************
     */

    private int updateItems(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int numUpdated = mUtils.updateContentProviderModel(mDb, mItemLightWeight, contentValues, selection, selectionArgs);
        return numUpdated;
    }

    private int updateItem(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int numUpdated = mUtils.updateContentProviderModelForId(mDb, uri, mItemLightWeight, contentValues, selection, selectionArgs);
        return numUpdated;
    }

    private int updatePlatformOptions(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int numUpdated = mUtils.updateContentProviderModel(mDb, mPlatformOptionLightWeight, contentValues, selection, selectionArgs);
        return numUpdated;
    }

    private int updatePlatformOption(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        int numUpdated = mUtils.updateContentProviderModelForId(mDb, uri, mPlatformOptionLightWeight, contentValues, selection, selectionArgs);
        return numUpdated;
    }

    /*
     ************************************************************************************
     *
     * Utils
     *
     ************************************************************************************
     */

    private void notifyChange(Uri uri) {
        // Suppressed while a batch is applying on this thread, because applyBatch sends the
        // notifications for the whole batch afterwards.
        if ( !Boolean.TRUE.equals(mApplyingBatchOnThread.get()) ) {
            // Also reached when get() returns null because the flag was never set on this thread;
            // the null observer means no observer is left out.
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.notifyChange(uri, null);
        }
    }

    private PlatformOption buildCreatePlatformOption() {
        // Neither deletable nor selectable, with order index 1000 and type NEW_OPTION; this single
        // row stands for the create form at the end of the create-list query.
        PlatformOption createPlatformOption = new PlatformOption.Builder()
                .withAutoIncrementId()
                .withCanDelete(false)
                .withCanSelect(false)
                .withOrderIndex(1000)
                .withType(PlatformOption.ITypes.NEW_OPTION)
                .build();

        return createPlatformOption;
    }

    /*
     ************************************************************************************
     *
     * Utility methods to help with virtual PlatformType configuration management
     *
     ************************************************************************************
     */

    /**
     * Creates a cursor with pre-configured PlatformOption's.
     * @return the newly created cursor
     */
    private Cursor createCursorForPreConfiguredPlatformOptions() {

        // Rebuilt on every create-list query and never written to the database.
        ArrayList<PlatformOption> preConfiguredOptions = mPlatformManager.buildPreconfiguredPlatformOptions();
        return createCursorForPlatformOptions(preConfiguredOptions);
    }

    /**
     * Creates a cursor with one row per platform option.
     *
     * @param platformOptions   the collection of platform options to build a cursor for
     * @return  the newly created cursor
     */
    private Cursor createCursorForPlatformOptions(Collection<PlatformOption> platformOptions) {

        // A fresh PlatformOption is used only for its column names; each row from getColumnValues
        // must match them in count and order, since MatrixCursor.addRow rejects an array of the
        // wrong length.
        String[] columnNames = new PlatformOption().getColumnNames();
        MatrixCursor retVal = new MatrixCursor(columnNames);

        // An empty collection yields a cursor that has the columns but no rows.
        for ( PlatformOption platformOption : platformOptions ) {
            retVal.addRow(platformOption.getColumnValues());
        }

        return retVal;
    }

    /**
     * Creates a cursor holding the special create form platform option.
     *
     * @return  the create form cursor
     */
    private Cursor createCursorForCreatePlatformOptionForm() {
        List<PlatformOption> preConfiguredOptions = new ArrayList<PlatformOption>();
        // Holds the option built in onCreate, so this path needs onCreate to have run.
        preConfiguredOptions.add(mCreatePlatformOption);
        return createCursorForPlatformOptions(preConfiguredOptions);
    }

    /*
     ************************************************************************************
     *
     * Model SQLite database helper
     *
     ************************************************************************************
     */

    private static class DBHelper extends ModelSQLiteOpenHelper {

		public DBHelper(Context context) {
			// DB_NAME gives the file io.heirloom.config.db, opened at DB_VERSION.
			super(context, DB_NAME, DB_VERSION);
		}

        @Override
        public IContentProviderModel[] buildContentProviderModels() {
            // These three models define the tables the helper manages; a new table for this
            // provider needs its model added here.
            return new IContentProviderModel[] {
                    new ConfigItem(),
                    new PlatformOption(),
                    new SelectedPlatformOption()
            };
        }
    }
}
