/*
 * Row model for the Tasks table. It supplies the table name and the CREATE and DROP SQL, turns its
 * public fields into ContentValues for writes, and rebuilds fields from ContentValues or a Cursor
 * for reads. The cancelled and error flags are stored as 1 or 0 and read back as true only for
 * exactly 1. toContentValues does not write the id.
 */
package io.heirloom.app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.model.IContentProviderModel;

//// TASK /////////////////////////////////////////////////////////////////////////////////////

public class Task implements IContentProviderModel {

	/**
	 * Column names shared by the SQL, the ContentValues keys and the cursor reads. _ID comes from
	 * BaseColumns.
	 */
	public static interface IColumns extends BaseColumns {
		String SERVICE_NAME = "service_name";
		String ACTION_START = "action_start";
		String ACTION_CANCEL = "action_cancel";
		String PAYLOAD = "payload";
		String CREATED = "created";
		String COMPLETED = "completed";
		String STARTED = "started";
		String PROGRESS = "progress";
		String STATE = "state";
		String CATEGORY = "category";
		String CANCELLED = "cancelled";
		String ERROR = "error";
		String NUMBER_OF_ERRORS = "number_of_errors";
	}

	/**
	 * Codes stored in the state column; mState starts at 0, which is PENDING.
	 */
	public static interface IStates {
		int PENDING = 0;
		int STARTED = 1;
		int COMPLETED = 3;
	}

	/**
	 * 0 until filled from a row by initFrom or fromCursor.
	 */
	public int mId = 0;
	public String mServiceName = null;
	public String mActionStart = null;
	public String mActionCancel = null;
	public String mPayload = null;
	public long mCreated = 0;
	public long mCompleted = 0;
	public long mStarted = 0;
	public int mProgress = 0;
	public int mState = 0;
	public String mCategory = null;
	public boolean mCancelled = false;
	public boolean mError = false;
	public int mNumberOfErrors = 0;

	/// IContentProviderModel
	////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getTableName() {
		return "Tasks";
	}

	@Override
	public String getCreateTable() {

		String retVal;

		// Builds e.g. "CREATE TABLE Tasks ( _id INTEGER NOT NULL PRIMARY KEY, service_name TEXT
		// NOT NULL, ...". Every text column is NOT NULL, so a Task whose service name, actions,
		// payload or category is still null fails the insert.
		retVal = "CREATE TABLE " + getTableName() + " ( ";
		retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
		retVal += IColumns.SERVICE_NAME + " TEXT NOT NULL, ";
		retVal += IColumns.ACTION_START + " TEXT NOT NULL, ";
		retVal += IColumns.ACTION_CANCEL + " TEXT NOT NULL, ";
		retVal += IColumns.PAYLOAD + " TEXT NOT NULL, ";
		retVal += IColumns.CREATED + " LONG NOT NULL, ";
		retVal += IColumns.STARTED + " LONG NOT NULL, ";
		retVal += IColumns.COMPLETED + " LONG NOT NULL, ";
		// SQLite gives a column declared LONG numeric affinity, so whole numbers are stored as
		// integers.
		retVal += IColumns.PROGRESS + " LONG NOT NULL, ";
		retVal += IColumns.STATE + " INTEGER NOT NULL, ";
		retVal += IColumns.CATEGORY + " TEXT NOT NULL, ";
		// Only the two flags and the error count have defaults, so an insert without them stores
		// 0.
		retVal += IColumns.CANCELLED + " INTEGER DEFAULT 0, ";
		retVal += IColumns.ERROR + " INTEGER DEFAULT 0, ";
		retVal += IColumns.NUMBER_OF_ERRORS + " INTEGER DEFAULT 0 ";
		retVal += ")";

		return retVal;
	}

	@Override
	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	@Override
	public ContentValues toContentValues() {
		// _ID is not put, so these values never carry a row id.
		ContentValues retVal = new ContentValues();

		retVal.put(IColumns.SERVICE_NAME, mServiceName);
		retVal.put(IColumns.ACTION_START, mActionStart);
		retVal.put(IColumns.ACTION_CANCEL, mActionCancel);
		retVal.put(IColumns.PAYLOAD, mPayload);
		retVal.put(IColumns.CREATED, mCreated);
		retVal.put(IColumns.STARTED, mStarted);
		retVal.put(IColumns.COMPLETED, mCompleted);
		retVal.put(IColumns.PROGRESS, mProgress);
		retVal.put(IColumns.STATE, mState);
		retVal.put(IColumns.CATEGORY, mCategory);
		retVal.put(IColumns.CANCELLED, (mCancelled ? 1 : 0));
		retVal.put(IColumns.ERROR, (mError ? 1 : 0));
		retVal.put(IColumns.NUMBER_OF_ERRORS, mNumberOfErrors);

		return retVal;
	}

	@Override
	public void initFrom(ContentValues cv) {

		// getAsInteger and getAsLong return null for missing keys, and unboxing that null throws.
		// cv must hold _ID, the three time columns, state and all three flag columns. Progress is
		// read when present; otherwise mProgress keeps its current value.
		mId = cv.getAsInteger(IColumns._ID);
		mServiceName = cv.getAsString(IColumns.SERVICE_NAME);
		mActionStart = cv.getAsString(IColumns.ACTION_START);
		mActionCancel = cv.getAsString(IColumns.ACTION_CANCEL);
		mPayload = cv.getAsString(IColumns.PAYLOAD);
		mCreated = cv.getAsLong(IColumns.CREATED);
		mStarted = cv.getAsLong(IColumns.STARTED);
		mCompleted = cv.getAsLong(IColumns.COMPLETED);
		Integer progress = cv.getAsInteger(IColumns.PROGRESS);
		if (progress != null) {
			mProgress = progress;
		}
		mState = cv.getAsInteger(IColumns.STATE);
		mCategory = cv.getAsString(IColumns.CATEGORY);
		// A flag is true only for exactly 1; 0 or any other number gives false.
		mCancelled = cv.getAsInteger(IColumns.CANCELLED) == 1;
		mError = cv.getAsInteger(IColumns.ERROR) == 1;
		mNumberOfErrors = cv.getAsInteger(IColumns.NUMBER_OF_ERRORS);
	}

	@Override
	public IContentProviderModel fromCursor(Cursor cursor) {
		Task retVal = new Task();

		retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
		retVal.mServiceName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.SERVICE_NAME));
		retVal.mActionStart = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.ACTION_START));
		retVal.mActionCancel = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.ACTION_CANCEL));
		retVal.mPayload = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PAYLOAD));
		retVal.mCreated = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CREATED));
		retVal.mStarted = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.STARTED));
		retVal.mCompleted = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.COMPLETED));
		retVal.mProgress = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PROGRESS));
		retVal.mState = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.STATE));
		retVal.mCategory = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.CATEGORY));
		retVal.mCancelled = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CANCELLED)) == 1;
		retVal.mError = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ERROR)) == 1;
		retVal.mNumberOfErrors = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.NUMBER_OF_ERRORS));

		return retVal;
	}

	@Override
	public void dump(String LOG_TAG, String prefix) {
		Log.d(LOG_TAG, prefix + " dump: start");
		Log.d(LOG_TAG, prefix + " dump: mId=["+mId+"]");
		Log.d(LOG_TAG, prefix + " dump: mServiceName=["+mServiceName+"]");
		Log.d(LOG_TAG, prefix + " dump: mActionStart=["+mActionStart+"]");
		Log.d(LOG_TAG, prefix + " dump: mActionCancel=["+mActionCancel+"]");
		Log.d(LOG_TAG, prefix + " dump: mPayload=["+mPayload+"]");
		Log.d(LOG_TAG, prefix + " dump: mCreated=["+mCreated+"]");
		Log.d(LOG_TAG, prefix + " dump: mStarted=["+mStarted+"]");
		Log.d(LOG_TAG, prefix + " dump: mCompleted=["+mCompleted+"]");
		Log.d(LOG_TAG, prefix + " dump: mProgress=["+mProgress+"]");
		Log.d(LOG_TAG, prefix + " dump: mState=["+mState+"]");
		Log.d(LOG_TAG, prefix + " dump: mCategory=["+mCategory+"]");
		Log.d(LOG_TAG, prefix + " dump: mCancelled=["+mCancelled+"]");
		Log.d(LOG_TAG, prefix + " dump: mError=["+mError+"]");
		Log.d(LOG_TAG, prefix + " dump: mNumberOfErrors=["+mNumberOfErrors+"]");
		Log.d(LOG_TAG, prefix + " dump: end");
	}
	////IContentProviderModel/////////////////////////////////////////////////////////////////////
}
