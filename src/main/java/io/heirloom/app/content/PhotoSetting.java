/*
 * Models a photo setting entry of one of the ITypes kinds, carrying the photo's id, description
 * and locked flag. The model has no table: the three table methods throw, but it still converts to
 * and from ContentValues and reads from a Cursor. The Builder copies those fields from a Photo and
 * can assign ids from a counter shared by the whole class.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

public class PhotoSetting implements IContentProviderModel {
    public int mId = 0;
    public int mType = 0;
    public int mPhotoId = 0;
    public String mDescription = null;
    public boolean mLocked = false;

    /**
     * Adds the type column to the inherited Photo column names. The remaining keys used below are
     * written as literal strings.
     */
    public interface IColumns extends Photo.IColumns {
        String TYPE = "photo_setting_type";
    }

    public interface ITypes {
        int EDIT_DESCRIPTION = 0;
        int MORE_INFORMATION = 1;
        int EDIT_PRIVACY = 2;
        int ADD_TO_GROUP = 3;
        int SHARE_EXTERNAL = 4;
    }

    /**
     * Throwing makes any attempt to name, create or drop a table for this model fail immediately.
     */
    @Override
    public String getTableName() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public String getCreateTable() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public String getDropTable() {
        throw new IllegalStateException("Not supported");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();

        // mId is not written here, but initFrom requires "_id". initFrom also needs type, photo_id
        // and locked, because any missing integer unboxes null and throws NullPointerException.
        retVal.put(IColumns.TYPE, mType);
        retVal.put("photo_id", mPhotoId);
        retVal.put("description", mDescription);
        // locked is stored as 1 or 0 and read back as true for any non-zero value.
        retVal.put("locked", mLocked ? 1 : 0);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        mId = cv.getAsInteger("_id");
        mType = cv.getAsInteger(IColumns.TYPE);
        mPhotoId = cv.getAsInteger("photo_id");
        mDescription = cv.getAsString("description");
        mLocked = (cv.getAsInteger("locked") != 0 ? true : false);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        PhotoSetting retVal = new PhotoSetting();

        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        retVal.mType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TYPE));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow("photo_id"));
        retVal.mDescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        retVal.mLocked = (cursor.getInt(cursor.getColumnIndexOrThrow("locked")) != 0);

        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " start: [" + this.getClass().getSimpleName() + "]");
        Log.d(logTag, prefix + " mId=[" + mId + "]");
        Log.d(logTag, prefix + " mType=[" + mType + "]");
        Log.d(logTag, prefix + " mDescription=[" + mDescription + "]");
        Log.d(logTag, prefix + " mLocked=[" + mLocked + "]");
        Log.d(logTag, prefix + " end: [" + this.getClass().getSimpleName() + "]");
    }

    public static class Builder extends AbstractBuilder<PhotoSetting> {
        /**
         * Static, so every Builder draws from one sequence. The value is incremented before it is
         * returned, so the first auto id is 5001.
         */
        private static int mPhotoSettingIndex = 5000;

        /**
         * The counter is static, so the lock on Builder.class is what orders increments across
         * different builder instances. Two calls from separate builders yield 5001 and then 5002.
         */
        synchronized private int incrementPhotoSettingIndex() {
            synchronized (Builder.class) {
                mPhotoSettingIndex++;
                return mPhotoSettingIndex;
            }
        }

        public Builder withAutoIncrementedId() {
            init();
            mBuilt.mId = incrementPhotoSettingIndex();
            return this;
        }

        public Builder withId(int id) {
            init();
            mBuilt.mId = id;
            return this;
        }

        public Builder withType(int type) {
            init();
            mBuilt.mType = type;
            return this;
        }

        /**
         * photo must be non-null. Only the photo id, description and locked flag are copied; the
         * id and type set by other builder calls are left unchanged.
         */
        public Builder withPhoto(Photo photo) {
            init();
            mBuilt.mPhotoId = photo.mPhotoId;
            mBuilt.mDescription = photo.mDescription;
            mBuilt.mLocked = photo.mLocked;
            return this;
        }

        @Override
        public PhotoSetting createInstance() {
            return new PhotoSetting();
        }
    }
}
