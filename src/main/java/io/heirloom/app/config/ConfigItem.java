/*
 * Models one row of the AppConfigItems table: a unique name, a type tag and a value kept as text.
 * It supplies the table's SQL, converts itself to and from ContentValues and cursors for the
 * provider utilities, and offers typed readers that check the type tag before parsing the text.
 * Its three value fields carry Gson annotations for mapping to JSON.
 */
package io.heirloom.app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.common.model.IContentProviderModel;

public class ConfigItem implements IContentProviderModel {

    /*
     **********************************************************************************************
     *
     * Public Interfaces
     *
     **********************************************************************************************
     */

    /**
     * Supported columns
     */
    public interface IColumns extends BaseColumns {

        String NAME  = "name";
        String TYPE  = "type";
        String VALUE = "value";
    }

    public interface ITypes {

        /**
         * The typed readers compare against these strings exactly, so an integer item must be
         * stored with type "Int", not "Integer".
         */
        String STRING = "String";
        String INTEGER = "Int";
        String LONG   = "Long";
        String BOOLEAN = "Boolean";
    }

    /*
     **********************************************************************************************
     *
     * Public Methods
     *
     **********************************************************************************************
     */

    @Override
    public String getTableName() {
        return "AppConfigItems";
    }

    @Override
    public String getCreateTable() {
        String createTable = "CREATE TABLE " + getTableName() + " ( ";
        createTable += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // Inserting a row whose name already exists deletes the old row and stores the new one, so
        // each name appears once.
        createTable += IColumns.NAME  + " TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ";
        createTable += IColumns.TYPE  + " TEXT NOT NULL, ";
        createTable += IColumns.VALUE + " TEXT NOT NULL );";

        return createTable;
    }

    @Override
    public String getDropTable() {
        String dropTable = "DROP TABLE IF EXISTS " + getTableName();
        return dropTable;
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so the database assigns it on insert.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.NAME,      mName);
        retVal.put(IColumns.TYPE,      mType);
        retVal.put(IColumns.VALUE,      mValue);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // getAsInteger gives an Integer that is unboxed into an int, so cv must carry _id.
        mId = cv.getAsInteger(IColumns._ID);
        mName = cv.getAsString(IColumns.NAME);
        mType = cv.getAsString(IColumns.TYPE);
        mValue = cv.getAsString(IColumns.VALUE);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        ConfigItem retVal = new ConfigItem();
        // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of the
        // four columns, so a projection must include them all.
        retVal.mId      = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mName    = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        retVal.mType    = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TYPE));
        retVal.mValue   = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.VALUE));
        return retVal;
    }

    @Override
    public void dump(String logTag, String tab) {
        Log.d(logTag, tab + " dump: AppConfigItem - start");
        Log.d(logTag, tab + " dump: AppConfigItem: mId=[" + mId + "]");
        Log.d(logTag, tab + " dump: AppConfigItem: mName=[" + mName + "]");
        Log.d(logTag, tab + " dump: AppConfigItem: mType=[" + mType + "]");
        Log.d(logTag, tab + " dump: AppConfigItem: mValue=[" + mValue + "]");
        Log.d(logTag, tab + " dump: AppConfigItem - end");
    }

    public String asString() {
        if ( ! ConfigItem.ITypes.STRING.equals(mType) ) {
            // Unlike the other readers there is no default: a null value is returned as it is.
            throw new IllegalArgumentException("Cannot get String .. current type [" + mType + "]");
        }
        return mValue;
    }

    public int asInteger(int defaultIfNull) {
        if ( ! ConfigItem.ITypes.INTEGER.equals(mType) ) {
            throw new IllegalArgumentException("Cannot get Integer .. current type [" + mType + "]");
        }
        // With type "Int", value "42" gives 42 and an empty or null value gives defaultIfNull;
        // text that is not a number throws NumberFormatException.
        return (TextUtils.isEmpty(mValue) == false) ? Integer.valueOf(mValue) : defaultIfNull;
    }


    public boolean asBoolean(boolean defaultIfNull) {
        if ( ! ConfigItem.ITypes.BOOLEAN.equals(mType) ) {
            throw new IllegalArgumentException("Cannot get Boolean .. current type [" + mType + "]");
        }
        // Boolean.valueOf yields true only for "true" in any letter case; any other non-empty
        // text, such as "yes", gives false.
        return (TextUtils.isEmpty(mValue) == false) ? Boolean.valueOf(mValue) : defaultIfNull;
    }

    public long asLong(long defaultIfNull) {
        if ( ! ConfigItem.ITypes.LONG.equals(mType) ) {
            throw new IllegalArgumentException("Cannot get Long .. current type [" + mType + "]");
        }
        // Non-numeric text throws NumberFormatException, as in asInteger.
        return (TextUtils.isEmpty(mValue) == false) ? Long.valueOf(mValue) : defaultIfNull;
    }

    /*
     **********************************************************************************************
     *
     * Instance Data Members
     *
     **********************************************************************************************
     */

    public int      mId                 = 0;

    @Expose
    @SerializedName("name")
    public String   mName               = null;

    @Expose
    @SerializedName("type")
    public String   mType               = null;

    @Expose
    @SerializedName("value")
    public String   mValue               = null;

}
