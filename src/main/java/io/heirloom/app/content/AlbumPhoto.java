/*
 * Links albums to photos as rows of the Album_Photos table, one row per album and photo pair
 * together with an order index, and converts those rows to and from ContentValues and Cursor rows
 * in the same way as the other content models.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.heirloom.app.common.model.IContentProviderModel;

/**
 * Many to many table that contains albums and their associated photos.
 */
public class AlbumPhoto implements IContentProviderModel {

    public int mAlbumId = 0;
    public int mPhotoId = 0;
    /**
     * Written and read as a long; its column is NOT NULL with no default, so every insert must
     * supply it, which toContentValues always does.
     */
    public long mOrderIndex = 0;

    @Override
    public String getTableName() {
        return "Album_Photos";
    }

    @Override
    public String getCreateTable() {
        // No primary key or uniqueness constraint is declared, so the table itself does not stop
        // the same album_id and photo_id pair from being stored twice.
        String createTable = "CREATE TABLE " + getTableName() + " (";
        createTable += IColumns.ALBUM_ID + " INTEGER NOT NULL, ";
        createTable += IColumns.PHOTO_ID + " INTEGER NOT NULL, ";
        createTable += IColumns.ORDER_INDEX + " LONG NOT NULL);";

        return createTable;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.ALBUM_ID, mAlbumId);
        retVal.put(IColumns.PHOTO_ID, mPhotoId);
        retVal.put(IColumns.ORDER_INDEX, mOrderIndex);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Each key must be present; getAsInteger and getAsLong return null for a missing key, and
        // unboxing that null throws NullPointerException.
        mAlbumId = cv.getAsInteger(IColumns.ALBUM_ID);
        mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);
        mOrderIndex = cv.getAsLong(IColumns.ORDER_INDEX);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        AlbumPhoto retVal = new AlbumPhoto();
        retVal.mAlbumId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ALBUM_ID));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_ID));
        retVal.mOrderIndex = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + "dump: AlbumPhoto - start");
        Log.d(logTag, prefix + "dump: AlbumPhoto - mAlbumId=[" + mAlbumId + "]");
        Log.d(logTag, prefix + "dump: AlbumPhoto - mPhotoId=[" + mPhotoId + "]");
        Log.d(logTag, prefix + "dump: AlbumPhoto - mOrder=[" + mOrderIndex + "]");
        Log.d(logTag, prefix + "dump: AlbumPhoto - end");
    }

    /**
     * Unlike the other models, this interface does not extend BaseColumns, so the table declares
     * no _ID column.
     */
    public static interface IColumns {
        public static final String ALBUM_ID = "album_id";
        public static final String PHOTO_ID = "photo_id";
        public static final String ORDER_INDEX = "order_index";
    }
}
