/*
 * Stores each platform option the user selected as one row holding its URI, in a table whose URI
 * column rejects duplicates and NULL. toContentValues writes only the URI and leaves _id to the
 * database. initFrom and fromCursor read both columns back.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.model.IContentProviderModel;

/*
 * Model class that represents a user-selected platform option.
 *
 */
public class SelectedPlatformOption implements IContentProviderModel {
    /**
     * Members
     */
    public int mId;
    public String mPlatformOptionUri;

    public interface IColumns extends BaseColumns {
        /**
         * The Uri that represents the selected platform option.
         */
        public static final String PLATFORM_OPTION_URI = "platform_option_uri";
    }

    /**
     * Constructor(s)
     */
    public SelectedPlatformOption() {
        this.mId = 0;
        this.mPlatformOptionUri = null;
    }

    /**
     * IContentProviderModel interface methods
     */

    @Override
    public String getTableName() {
        return "SelectedPlatformOption";
    }

    @Override
    public String getCreateTable() {
        final String SEPARATOR = ", ";
        String retVal =
            "CREATE TABLE "  + this.getTableName() + " (";
        // The URI column below uses plain UNIQUE, which keeps SQLite's default ABORT, so inserting
        // a URI that is already stored fails instead of replacing the row as comment_id does in
        // PostComments.
        retVal += BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY" + SEPARATOR;

        // Uri to the platform that the user picked...
        retVal += IColumns.PLATFORM_OPTION_URI
            + " TEXT NOT NULL UNIQUE)";

        return retVal;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + this.getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.PLATFORM_OPTION_URI, this.mPlatformOptionUri);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Both keys must be present; a missing _id gives null, and unboxing it into mId throws
        // NullPointerException.
        this.mId = cv.getAsInteger(IColumns._ID);
        this.mPlatformOptionUri = cv.getAsString(IColumns.PLATFORM_OPTION_URI);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        SelectedPlatformOption retVal = new SelectedPlatformOption();

        // Returns a new instance built from the cursor's current row; getColumnIndexOrThrow throws
        // IllegalArgumentException if either column is missing.
        retVal.mId = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mPlatformOptionUri = cursor.getString(
            cursor.getColumnIndexOrThrow(IColumns.PLATFORM_OPTION_URI));

        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag,  prefix + " dump: [" + this.getTableName() + " start");
        Log.d(logTag, prefix + " dump: mId=[" + this.mId + "]");
        Log.d(logTag, prefix + " dump: mPlatformOptionUri=[" + this.mPlatformOptionUri + "]");
        Log.d(logTag,  prefix + " dump: [" + this.getTableName() + " end");
    }

    /**
     * IContentProviderModel interface methods - END
     */
}
