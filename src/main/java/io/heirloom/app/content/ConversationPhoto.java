/*
 * Models one row that links a conversation to a photo at a given position, and moves it between an
 * in-memory object, ContentValues, a Cursor and the SQLite table whose schema it builds. The
 * Builder copies the conversation id, photo id and order from domain objects. toContentValues
 * produces the values for an insert. initFrom and fromCursor read a stored row back, including the
 * database-assigned _ID.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

public class ConversationPhoto implements IContentProviderModel {
    /**
     * Row id from the _ID column. It stays 0 until the object is read back through initFrom or
     * fromCursor, because toContentValues never writes it.
     */
    public int mId = 0;
    public int mConversationId = 0;
    public int mPhotoId = 0;
    public int mOrderIndex = 0;

    public ConversationPhoto() {
    }

    /**
     * Each with-method calls init() before it writes to mBuilt, so the calls can be chained in any
     * order. A null conversation or photo is rejected with IllegalArgumentException.
     */
    public static class Builder extends AbstractBuilder<ConversationPhoto> {
        public Builder withConversation(Conversation conversation) {
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            init();
            mBuilt.mConversationId = conversation.mConversationId;
            return this;
        }

        public Builder withPhoto(Photo photo) {
            if (photo == null) {
                throw new IllegalArgumentException("photo");
            }

            init();
            mBuilt.mPhotoId = photo.mPhotoId;
            return this;
        }

        /**
         * No range check is made here, so any int, including a negative one, is stored as the
         * order.
         */
        public Builder withOrder(int order) {
            init();
            mBuilt.mOrderIndex = order;
            return this;
        }

        @Override
        public ConversationPhoto createInstance() {
            return new ConversationPhoto();
        }
    }

    @Override
    public String getTableName() {
        return "ConversationsPhotos";
    }

    @Override
    public String getCreateTable() {
        String retVal = "CREATE TABLE " + getTableName() + " (";

        // An INTEGER PRIMARY KEY column aliases SQLite's rowid. An insert that omits _ID, as
        // toContentValues does, therefore gets an id assigned by the database.
        retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        retVal += IColumns.CONVERSATION_ID + " INTEGER NOT NULL, ";
        retVal += IColumns.PHOTO_ID + " INTEGER NOT NULL, ";
        retVal += IColumns.ORDER_INDEX + " INTEGER NOT NULL";

        retVal += ")";

        return retVal;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.CONVERSATION_ID, mConversationId);
        retVal.put(IColumns.PHOTO_ID, mPhotoId);
        retVal.put(IColumns.ORDER_INDEX, mOrderIndex);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Every key, _ID included, must be present. getAsInteger returns null for a missing key,
        // and unboxing that null into an int throws NullPointerException.
        mId = cv.getAsInteger(IColumns._ID);
        mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
        mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);
        mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Builds a new object rather than filling this one, so the receiver only serves as a
        // factory. A column missing from the cursor makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        ConversationPhoto retVal = new ConversationPhoto();

        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_ID));
        retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));

        return retVal;
    }

    @Override
    public void dump(String logTag, String callerTag) {
        Log.d(logTag, callerTag + " [" + ConversationPhoto.class.getSimpleName() + "] start");

        Log.d(logTag, callerTag + " mId=[" + mId + "]");
        Log.d(logTag, callerTag + " mConversationId=[" + mConversationId + "]");
        Log.d(logTag, callerTag + " mPhotoId=[" + mPhotoId + "]");
        Log.d(logTag, callerTag + " mOrderIndex=[" + mOrderIndex + "]");

        Log.d(logTag, callerTag + " [" + ConversationPhoto.class.getSimpleName() + "] end");
    }

    public interface IColumns extends BaseColumns {
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String PHOTO_ID = "photo_id";
        public static final String ORDER_INDEX = "order_index";
    }
}
