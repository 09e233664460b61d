/*
 * Keeps a capture session's bypass flag and camera roll image id as a row of the CaptureSessions
 * table, converting it to and from ContentValues and Cursor rows. The flag is written as 1 or 0,
 * and any nonzero value reads back as true. toContentValues leaves out _ID, so SQLite assigns it,
 * and the model has no field to hold it, so initFrom and fromCursor never read it. The Builder
 * either resets both fields to their defaults or carries over only the bypass flag from an
 * existing session.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

/**
 * Represents capture session information
 */
public class CaptureSession implements IContentProviderModel {

    public boolean mBypassEnabled = false;
    public long mCameraRollImageId = 0;

    @Override
    public String getTableName() {
        return "CaptureSessions";
    }

    @Override
    public String getCreateTable() {
        String createTable = "CREATE TABLE " + getTableName() + " ( ";
        createTable += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // NOT NULL DEFAULT 0 means an insert that omits this column stores the flag as false.
        createTable += IColumns.BYPASS_ENABLED + " INTEGER NOT NULL DEFAULT 0, ";
        createTable += IColumns.CAMERA_ROLL_IMAGE_ID + " LONG DEFAULT 0) ";

        return createTable;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.BYPASS_ENABLED, (mBypassEnabled ? 1 : 0));
        retVal.put(IColumns.CAMERA_ROLL_IMAGE_ID, mCameraRollImageId);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Both keys must be present; a missing key returns null, and unboxing that null throws
        // NullPointerException.
        mBypassEnabled = (cv.getAsInteger(IColumns.BYPASS_ENABLED) != 0 ? true : false);
        mCameraRollImageId = (cv.getAsLong(IColumns.CAMERA_ROLL_IMAGE_ID));
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        CaptureSession retVal = new CaptureSession();
        // Any nonzero stored value, not only 1, reads back as true.
        int multiCaptureEnabledInt = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.BYPASS_ENABLED));
        retVal.mBypassEnabled = multiCaptureEnabledInt != 0 ? true : false;
        retVal.mCameraRollImageId = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CAMERA_ROLL_IMAGE_ID));
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " dump: start [" + this.getClass().getSimpleName() + "]");
        Log.d(logTag, prefix + " dump: mBypassEnabled=[" + mBypassEnabled + "]");
        Log.d(logTag, prefix + " dump: mCameraRollImageId=[" + mCameraRollImageId + "]");
        Log.d(logTag, prefix + " dump: end [" + this.getClass().getSimpleName() + "]");
    }

    public static interface IColumns extends BaseColumns {
        public static final String BYPASS_ENABLED = "bypass_enabled";
        public static final String CAMERA_ROLL_IMAGE_ID = "camera_roll_image_id";
    }

    public static class Builder extends AbstractBuilder<CaptureSession> {

        public Builder withDefault() {
            init();
            mBuilt.mBypassEnabled = false;
            mBuilt.mCameraRollImageId = 0;
            return this;
        }

        /**
         * A null session leaves the fields unchanged. Otherwise only mBypassEnabled is copied and
         * mCameraRollImageId is not touched, so copying a session whose image id is 7 leaves the
         * built session with whatever id it already had.
         */
        public Builder withSession(CaptureSession session) {
            init();

            if (session != null) {
                mBuilt.mBypassEnabled = session.mBypassEnabled;
            }

            return this;
        }

        @Override
        public CaptureSession createInstance() {
            return new CaptureSession();
        }

    }

}
