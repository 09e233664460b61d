/*
 * Maps an album between three forms: the fields of an Album object, a row of the Albums SQLite
 * table whose schema getCreateTable builds, and the ContentValues or Cursor used to write and read
 * that row. toContentValues writes every column except _ID, so SQLite assigns that key, while
 * initFrom and fromCursor read it back into mId. Booleans travel as 0/1 integers, and the creation
 * date travels as a long produced and parsed by a HeirloomDateFormatter. The nested Builder fills
 * an Album either field by field with argument checks or all at once from an AlbumResponse.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.net.response.AlbumResponse;

import java.util.Date;

/**
 * Represents a Heirloom album
 */
public class Album implements IContentProviderModel {
    /**
     * Row key from the _ID column; it is filled only when reading from ContentValues or a Cursor
     * and is never written by toContentValues.
     */
    public int mId = 0;
    /**
     * Kept in album_id, which is unique in the table; the Builder rejects negative values but
     * accepts 0, the default.
     */
    public int mAlbumId = 0;
    public String mName = null;
    public int mCoverArtPhotoId = 0;
    public String mUriCoverArt = null;
    public int mPhotoCount = 0;
    /**
     * Stored as integer 1 or 0; any nonzero stored value reads back as true.
     */
    public boolean mCanAdd = false;
    public Date mCreatedAtDate = null;

    /**
     * Converts mCreatedAtDate to and from the long in created_at_date, and to text for dump;
     * fromCursor uses this instance's formatter to fill the Album it returns.
     */
    private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

    @Override
    public String getTableName() {
        return "Albums";
    }

    @Override
    public String getCreateTable() {
        String createTable = "CREATE TABLE " + getTableName() + " ( ";
        createTable += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // With ON CONFLICT REPLACE, inserting a row whose album_id already exists deletes the old
        // row first. Saving album 42 twice therefore leaves one row with the later values and a
        // newly assigned _ID, because _ID is not supplied.
        createTable += IColumns.ALBUM_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, ";
        createTable += IColumns.NAME + " TEXT NOT NULL, ";
        createTable += IColumns.COVER_ART_PHOTO_ID + " INTEGER DEFAULT 0, ";
        createTable += IColumns.URI_COVER_ART + " TEXT, ";
        createTable += IColumns.PHOTO_COUNT + " INTEGER DEFAULT 0, ";
        createTable += IColumns.CAN_ADD + " INTEGER DEFAULT 0, ";
        // LONG is not a built-in SQLite type; SQLite's affinity rules give it NUMERIC affinity,
        // which still stores whole numbers as integers.
        createTable += IColumns.CREATED_AT_DATE + " LONG DEFAULT 0)";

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
        retVal.put(IColumns.NAME, mName);
        retVal.put(IColumns.COVER_ART_PHOTO_ID, mCoverArtPhotoId);
        retVal.put(IColumns.URI_COVER_ART, mUriCoverArt);
        retVal.put(IColumns.PHOTO_COUNT, mPhotoCount);
        retVal.put(IColumns.CAN_ADD, (mCanAdd ? 1 : 0));
        retVal.put(IColumns.CREATED_AT_DATE, mDateFormatter.longValueOf(mCreatedAtDate));
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // cv must hold every column, including _ID; getAsInteger and getAsLong return null for a
        // missing key, and unboxing that null throws NullPointerException.
        mId = cv.getAsInteger(IColumns._ID);
        mAlbumId = cv.getAsInteger(IColumns.ALBUM_ID);
        mName = cv.getAsString(IColumns.NAME);
        mCoverArtPhotoId = cv.getAsInteger(IColumns.COVER_ART_PHOTO_ID);
        mUriCoverArt = cv.getAsString(IColumns.URI_COVER_ART);
        mPhotoCount = cv.getAsInteger(IColumns.PHOTO_COUNT);
        // can_add 0 gives false; any other value, such as 1, gives true.
        mCanAdd = ((cv.getAsInteger(IColumns.CAN_ADD) == 0) ? false : true);

        long createdAtDateLong = cv.getAsLong(IColumns.CREATED_AT_DATE);
        mCreatedAtDate = mDateFormatter.fromLong(createdAtDateLong);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Returns a new Album built from the cursor's current row and leaves this instance
        // unchanged; getColumnIndexOrThrow throws IllegalArgumentException if a column is absent
        // from the projection.
        Album retVal = new Album();
        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mAlbumId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ALBUM_ID));
        retVal.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        retVal.mCoverArtPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.COVER_ART_PHOTO_ID));
        retVal.mUriCoverArt = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_COVER_ART));
        retVal.mPhotoCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_COUNT));
        retVal.mCanAdd = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_ADD)) == 0 ? false : true);

        long createdAtDateLong = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CREATED_AT_DATE));
        retVal.mCreatedAtDate = mDateFormatter.fromLong(createdAtDateLong);

        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " dump: Album - start");
        Log.d(logTag, prefix + " dump: mId=[" + mId + "]");
        Log.d(logTag, prefix + " dump: mAlbumId=[" + mAlbumId + "]");
        Log.d(logTag, prefix + " dump: mName=[" + mName + "]");
        Log.d(logTag, prefix + " dump: mCoverArtPhotoId=[" + mCoverArtPhotoId + "]");
        Log.d(logTag, prefix + " dump: mPhotoCount=[" + mPhotoCount + "]");
        Log.d(logTag, prefix + " dump: mCanAdd=[" + mCanAdd + "]");
        String createdAtDateStr = mDateFormatter.stringValueOf(mCreatedAtDate);
        Log.d(logTag, prefix + " dump: mCreatedAtDate=[" + createdAtDateStr + "]");
        Log.d(logTag, prefix + " dump: Album - end");
    }

    public static interface IColumns extends BaseColumns {
        public static final String ALBUM_ID = "album_id";
        public static final String NAME = "name";
        public static final String COVER_ART_PHOTO_ID = "cover_art_photo_id";
        public static final String URI_COVER_ART = "uri_cover_art";
        public static final String PHOTO_COUNT = "photo_count";
        public static final String CAN_ADD = "can_add";
        public static final String CREATED_AT_DATE = "created_at_date";
    }

    /**
     * Each with... method checks its argument and throws IllegalArgumentException before touching
     * anything, then calls init() before writing to mBuilt, so a rejected value leaves the album
     * being built unchanged.
     */
    public static class Builder extends AbstractBuilder<Album> {

        @Override
        public Album createInstance() {
            return new Album();
        }

        public Builder withAlbumId(int albumId) {
            if (albumId < 0) {
                throw new IllegalArgumentException("albumId");
            }

            init();

            mBuilt.mAlbumId = albumId;

            return this;
        }

        public Builder withName(String name) {
            // TextUtils.isEmpty is true for null and for a zero-length string, so both are
            // rejected.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name");
            }

            init();

            mBuilt.mName = name;

            return this;
        }

        public Builder withUriCoverArt(String uriCoverArt) {
            if (TextUtils.isEmpty(uriCoverArt)) {
                throw new IllegalArgumentException("uriCoverArt");
            }

            init();

            mBuilt.mUriCoverArt = uriCoverArt;
            return this;
        }

        public Builder withPhotoCount(int photoCount) {
            if (photoCount < 0) {
                throw new IllegalArgumentException("photoCount");
            }

            init();

            mBuilt.mPhotoCount = photoCount;
            return this;
        }

        /**
         * Copies the album id, name, photo count and creation date from the response as they are,
         * without the range and emptiness checks of the single setters. Cover art and the add
         * permission are copied only when present; otherwise mUriCoverArt, mCoverArtPhotoId and
         * mCanAdd keep whatever the album already held.
         */
        public Builder withResponse(AlbumResponse response) {
            if (response == null) {
                throw new IllegalArgumentException("response");
            }

            init();

            mBuilt.mAlbumId = response.mAlbumId;
            mBuilt.mName = response.mName;
            mBuilt.mPhotoCount = response.mPhotoCount;
            mBuilt.mCreatedAtDate = response.mCreatedAtDate;

            if (response.mCoverArtPhoto != null) {
                withCoverArt(response.mCoverArtPhoto);
            }


            if (response.mPolicy != null) {
                withPolicy(response.mPolicy);
            }

            return this;
        }

        private Builder withCoverArt(Photo coverArt) {
            if (coverArt == null) {
                throw new IllegalArgumentException("coverArt");
            }

            init();

            // The cover art URI comes from the photo's thumbnail URI and is paired with that same
            // photo's id.
            mBuilt.mUriCoverArt = coverArt.getCoverArtUriThumbnail();
            mBuilt.mCoverArtPhotoId = coverArt.mPhotoId;

            return this;
        }

        private Builder withPolicy(AlbumResponse.AlbumPolicy policy) {
            if (policy == null) {
                throw new IllegalArgumentException("policy");
            }

            init();

            mBuilt.mCanAdd = policy.mCanAdd;

            return this;
        }
    }
}
