package io.heirloom.app.tasks;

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
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.common.ContentProviderUtils;
import io.heirloom.app.common.ModelSQLiteOpenHelper;
import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;

//// CONTENT PROVIDER /////////////////////////////////////////////////////////////////////////

public class TasksContentProvider extends ContentProvider {

	//// DBHelper /////////////////////////////////////////////////////////////////////////

	private static class DBHelper extends ModelSQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, TasksContentProvider.DB_NAME, TasksContentProvider.DB_VERSION);
		}

		@Override
		public IContentProviderModel[] buildContentProviderModels() {

			IContentProviderModel[] retVal = new IContentProviderModel[]{
				new Task()
			};

			return retVal;
		}
	}
	////DBHelper/////////////////////////////////////////////////////////////////////////////

	public static final String AUTHORITY = "io.heirloom.tasks";

	private static final String DB_NAME = "io.heirloom.tasks.db";
	private static final int DB_VERSION = 7;

	private static UriMatcher mUriMatcher = null;

	/**
	 * TASKS is derived as 1, so the two codes differ from each other and from UriMatcher.NO_MATCH,
	 * which is -1.
	 */
	private static class IMATCHES {
		public static final int TASK = 2;
		public static final int TASKS = TASK - 1;
	}

	static {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only a numeric segment, so tasks/abc matches neither pattern and every
		// operation rejects it with IllegalArgumentException.
		mUriMatcher.addURI(AUTHORITY, "tasks/#", IMATCHES.TASK);
		mUriMatcher.addURI(AUTHORITY, "tasks", IMATCHES.TASKS);
	}

	private static final String CONTENT_AUTHORITY_SLASH ="content://" + AUTHORITY + "/";

	private static Uri mBaseContentUri = Uri.parse(CONTENT_AUTHORITY_SLASH);

	public static Uri buildContentUriTasks() {
		return Uri.withAppendedPath(mBaseContentUri, "tasks");
	}

	public static Uri buildContentUriTask(long id) {
		return Uri.withAppendedPath(mBaseContentUri, "tasks/" + id);
	}

	private static ContentProviderUtils mCPUtils = new ContentProviderUtils();

	private SQLiteDatabase mDb = null;
	/** True on a thread that is inside applyBatch(). */
	private final ThreadLocal<Boolean> mBatchOnThread = new ThreadLocal<Boolean>();

	@Override
	public boolean onCreate() {
		ModelSQLiteOpenHelper dbHelper = new DBHelper(getContext());
		// The database is opened once here and shared by every operation through mDb.
		mDb = dbHelper.getWritableDatabase();
		return mDb != null;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		ContentProviderResult[] retVal;
		// Set before super.applyBatch, which runs the inserts, updates and deletes on this same
		// thread, so notifyChange sees the flag and stays silent.
		mBatchOnThread.set(Boolean.TRUE);
		try {
			retVal = super.applyBatch(operations);
		} finally {
			// Cleared in finally so the thread is not left marked if an operation throws; in that
			// case notifyUrlsForBatch is never reached.
			mBatchOnThread.remove();
		}

		mCPUtils.notifyUrlsForBatch(getContext(), operations);
		return retVal;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor retVal = null;
		int match = mUriMatcher.match(uri);

		switch (match) {
		case IMATCHES.TASKS:
			retVal = queryTasks(uri, projection, selection, selectionArgs, sortOrder);
			break;
		case IMATCHES.TASK:
			retVal = queryTask(uri, projection, selection, selectionArgs, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unsupported Uri [" + uri + "]");
		}

		return retVal;
	}

	@Override
	public String getType(Uri uri) {

		// Throws for every URI, including ones the matcher accepts.
		throw new IllegalArgumentException("Unsupported uri [" + uri + "]");
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {

		Uri retVal = null;
		int match = mUriMatcher.match(uri);

		switch (match) {
			case IMATCHES.TASKS: {
				retVal = insertTasks(uri, contentValues);
				// A null result means the insert failed, and then no notification is sent.
				// Observers hear about the table URI, not the new row's URI.
				if (retVal != null) {
					notifyChange(uri);
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unsupported Uri [" + uri + "]");
		}

		return retVal;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int retVal = 0;
		int match = mUriMatcher.match(uri);

		switch (match) {
			case IMATCHES.TASKS:
				retVal = deleteTasks(uri, selection, selectionArgs);
				break;
			case IMATCHES.TASK:
				retVal = deleteTask(uri, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unsupported Uri [" + uri + "]");
		}

		// Notifies only when rows changed, so a delete or update that touches nothing is silent.
		if (retVal > 0) {
			notifyChange(uri);
		}

		return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		int retVal = 0;
		int match = mUriMatcher.match(uri);

		switch (match) {
			case IMATCHES.TASKS:
				retVal = updateTasks(uri, contentValues, s, strings);
				break;
			case IMATCHES.TASK:
				retVal = updateTask(uri, contentValues, s, strings);
				break;
			default:
				throw new IllegalArgumentException("Unsupported Uri [" + uri + "]");
		}

		if (retVal > 0) {
			notifyChange(uri);
		}

		return retVal;
	}

	private Cursor queryTasks(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor retVal = null;
		Task model = new Task();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(model.getTableName());
		// Runs on the Tasks table with the caller's projection, selection, arguments and sort,
		// with no grouping.
		retVal = builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);

		return retVal;
	}

	private Cursor queryTask(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		long id = ContentUris.parseId(uri);
		String where = Task.IColumns._ID + "=" + id;
		// For tasks/7 with selection "state=0" this builds "(state=0) AND _id=7". The parentheses
		// stop an OR in the caller's text from escaping the id condition.
		selection = TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
		return queryTasks(uri, projection, selection, selectionArgs, sortOrder);
	}

	private Uri insertTasks(Uri uri, ContentValues contentValues) {

		Uri retVal = null;

		long id = mCPUtils.insertContentProviderModel(mDb, uri, Task.IColumns._ID, new Task(), contentValues);

		// A negative id from the helper means the insert failed.
		if (id < 0) {
			retVal = null;
		} else {
			retVal = buildContentUriTask(id);
		}

		return retVal;
	}

	private int deleteTasks(Uri uri, String selection, String[] selectionArgs) {
		return mCPUtils.deleteContentProviderModel(mDb, new Task(), selection, selectionArgs);
	}

	private int deleteTask(Uri uri, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		String where = Task.IColumns._ID + "=" + id;
		// Here the id comes first, e.g. "_id=7 AND (state=0)". The id is written into the SQL, so
		// selectionArgs fill only the placeholders in the caller's selection.
		selection = TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";

		return deleteTasks(uri, selection, selectionArgs);
	}

	private int updateTasks(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		return mCPUtils.updateContentProviderModel(mDb, new Task(), contentValues, selection, selectionArgs);
	}

	private int updateTask(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		long id = ContentUris.parseId(uri);
		String where = Task.IColumns._ID + "=" + id;
		// Same combination as deleteTask: the row id first, then the caller's selection in
		// parentheses.
		selection = TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";

		return updateTasks(uri, contentValues, selection, selectionArgs);
	}

	private void notifyChange(Uri uri) {
		// get() returns null on any thread that has not entered applyBatch. Boolean.TRUE.equals
		// treats that null as false, so the notification is sent.
		if (!Boolean.TRUE.equals(mBatchOnThread.get())) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}
}
