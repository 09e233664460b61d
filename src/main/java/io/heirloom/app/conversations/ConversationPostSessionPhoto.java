package io.heirloom.app.conversations;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

/**
 * IMPORTANT: If you make changes to this, be sure to update the
 * corresponding content provider methods
 *
 */
public class ConversationPostSessionPhoto implements IContentProviderModel {

    /**
     * The column name differs from the field name mPhotoId. Queries must use this constant.
     */
    public interface IColumns extends BaseColumns {
        String PHOTO_ID = "PHOTO_PRIMARY_KEY_ID";
    }

    public int mId = 0;
    public int mPhotoId = 0;


    /** {@inheritDoc} */
    @Override
    public String getTableName() {
        return "ConversationPostSessionPhotos";
    }


    /** {@inheritDoc} */
    @Override
    public String getCreateTable() {
        String retVal = "CREATE TABLE " + getTableName() + " ( ";
        retVal += BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // A repeated photo id replaces the existing row instead of failing the insert, so each
        // photo appears at most once. The replacing row gets a fresh _ID.
        retVal += IColumns.PHOTO_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE";
        retVal += ");"; // end table
        return retVal;
    }


    /** {@inheritDoc} */
    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }


    /**
     * @return a {@link android.content.ContentValues} instance filled out with
     * the photo id.
     */
    @Override
    public ContentValues toContentValues() {
        // _ID is left out, so SQLite assigns it, because INTEGER PRIMARY KEY aliases the rowid.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.PHOTO_ID, mPhotoId);
        return retVal;
    }


    /** {@inheritDoc} */
    @Override
    public void initFrom(ContentValues cv) {
        // Both keys must be present. getAsInteger returns null for a missing key, and unboxing
        // null into an int throws.
        mId = cv.getAsInteger(BaseColumns._ID);
        mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);
    }

    /** {@inheritDoc} */
    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        ConversationPostSessionPhoto retVal = new ConversationPostSessionPhoto();
        // The cursor must contain both columns, because getColumnIndex returns -1 for a missing
        // one.
        retVal.mId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndex(IColumns.PHOTO_ID));
        return retVal;
    }


    /**
     * Debug method that dumps the state of the model to logcat.
     *
     * @param logTag the tag name to use when logging
     * @param indent a String contain the (possibly space) indentation
     */
    @Override
    public void dump(String logTag, String indent) {
        Log.d(logTag, indent + " dump: [" + ConversationPostSessionPhoto.class.getSimpleName() + "] - start");
        Log.d(logTag, indent + " dump: mId=[" + mId + "]");
        Log.d(logTag, indent + " dump: mPhotoId=[" + mPhotoId + "]");
        Log.d(logTag, indent + " dump: [" + ConversationPostSessionPhoto.class.getSimpleName() + "] - end");
    }


    public static class Builder extends AbstractBuilder<ConversationPostSessionPhoto> {

        public Builder withPhotoId(int photoId) {
            init();
            mBuilt.mPhotoId = photoId;
            return this;
        }


        @Override
        public ConversationPostSessionPhoto createInstance() {
            return new ConversationPostSessionPhoto();
        }
    }
}
