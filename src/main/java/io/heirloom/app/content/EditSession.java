/*
 * Models a session record that holds a flag for whether a filter drawer is open and a selected
 * filter URI, stored as one row of its own table. The model supplies the create and drop
 * statements, converts to and from ContentValues, and reads a record from the current Cursor row.
 * The flag is stored as an integer 0 or 1. The Builder produces instances through AbstractBuilder.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

public class EditSession implements IContentProviderModel {
    public interface IColumns extends BaseColumns {
        String FILTER_DRAWER_IS_OPEN = "filter_drawer_is_open";
        String SELECTED_FILTER_URI = "selected_filter_uri";
    }

    public boolean mFilterDrawerIsOpen = false;
    public String mSelectedFilterUri = null;

    @Override
    public String getTableName() {
        return "EditSessions";
    }

    @Override
    public String getCreateTable() {
        String createTable = "CREATE TABLE " + getTableName() + " ( ";
        // toContentValues never writes _ID, so on insert SQLite assigns the INTEGER PRIMARY KEY
        // itself.
        createTable += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        createTable += IColumns.FILTER_DRAWER_IS_OPEN + " INTEGER NOT NULL DEFAULT 0, ";
        createTable += IColumns.SELECTED_FILTER_URI + " TEXT) ";
        return createTable;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();
        // The column is INTEGER, so the flag is written as 1 or 0. initFrom and fromCursor read
        // any non-zero value back as true.
        retVal.put(IColumns.FILTER_DRAWER_IS_OPEN, (mFilterDrawerIsOpen ? 1 : 0));
        retVal.put(IColumns.SELECTED_FILTER_URI, mSelectedFilterUri);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // cv must hold the flag. getAsInteger returns null for a missing key, and the !=
        // comparison then unboxes that null and throws NullPointerException.
        mFilterDrawerIsOpen = cv.getAsInteger(IColumns.FILTER_DRAWER_IS_OPEN) != 0 ? true : false;
        mSelectedFilterUri = cv.getAsString(IColumns.SELECTED_FILTER_URI);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        EditSession retVal = new EditSession();
        int filterDrawerIsOpenInt = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.FILTER_DRAWER_IS_OPEN));
        retVal.mFilterDrawerIsOpen = filterDrawerIsOpenInt != 0;
        retVal.mSelectedFilterUri = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.SELECTED_FILTER_URI));
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " dump: start [" + this.getClass().getSimpleName() + "]");
        Log.d(logTag, prefix + " dump: mFilterDrawerIsOpen=[" + mFilterDrawerIsOpen + "]");
        Log.d(logTag, prefix + " dump: mSelectedFilterUri=[" + mSelectedFilterUri + "]");
        Log.d(logTag, prefix + " dump: end [" + this.getClass().getSimpleName() + "]");
    }

    public static class Builder extends AbstractBuilder<EditSession> {

        /**
         * Sets both fields to the same values a freshly constructed EditSession already has.
         */
        public Builder withDefault() {
            init();
            mBuilt.mFilterDrawerIsOpen = false;
            mBuilt.mSelectedFilterUri = null;
            return this;
        }

        public Builder withSession(EditSession session) {
            init();

            return this;
        }

        @Override
        public EditSession createInstance() {
            return new EditSession();
        }
    }
}
