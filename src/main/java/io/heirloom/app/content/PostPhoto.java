/*
 * Links a photo to a conversation post as one row of the PostsPhotos table, together with an order
 * index. The Builder gathers the post id, photo id and order, and the IContentProviderModel
 * methods move those fields between the table, ContentValues and Cursor rows. _id is never written
 * by this code and is left to the database.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

/**
 * Represents a photo attached to a ConversationPost.  PostPhotos link to
 * their ConversationPost by its post id.
 *
 */
public class PostPhoto implements IContentProviderModel {
    /**
     * Instance members
     */
    public int mId;
    public int mPostId;
    public int mPhotoId;
    public int mOrderIndex;

    /* Constructor(s) */

    /**
     * default constructor
     */
    public PostPhoto() {
        this.mId = 0;
        this.mPostId = 0;
        this.mPhotoId = 0;
        this.mOrderIndex = 0;
    }

    public static class Builder extends AbstractBuilder<PostPhoto> {
        public Builder() {
            super();
        }

        /**
         * There is no null check here or in withConversationPost: a null photo or post throws
         * NullPointerException when its id is read.
         */
        public Builder withPhoto(Photo photo) {
            init();
            mBuilt.mPhotoId = photo.mPhotoId;
            return this;
        }

        public Builder withConversationPost(ConversationPost post) {
            init();
            mBuilt.mPostId = post.mPostId;
            return this;
        }

        public Builder withOrder(int orderIndex) {
            init();
            mBuilt.mOrderIndex = orderIndex;
            return this;
        }

        @Override
        public PostPhoto createInstance() {
            return new PostPhoto();
        }

    }

    public interface IColumns extends BaseColumns {
        public static final String POST_ID = "post_id";
        public static final String PHOTO_ID = "photo_id";
        public static final String ORDER_INDEX = "order_index";
    }

    /**
     * IContentProviderModel interface methods
     */

    @Override
    public String getTableName() {
        return "PostsPhotos";
    }

    @Override
    public String getCreateTable() {
        final String SEPARATOR = ", ";
        String retVal =
                "CREATE TABLE "  + this.getTableName() + " ( ";
        retVal += BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY" + SEPARATOR;
        // Nothing makes post_id and photo_id unique together, so linking the same photo to the
        // same post twice stores two rows.
        retVal += IColumns.POST_ID + " INTEGER NOT NULL" + SEPARATOR;
        retVal += IColumns.PHOTO_ID + " INTEGER NOT NULL" + SEPARATOR;
        retVal += IColumns.ORDER_INDEX + " INTEGER NOT NULL";

        retVal += " )";

        return retVal;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + this.getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // _id is omitted so SQLite assigns one on insert.
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.POST_ID, this.mPostId);
        retVal.put(IColumns.PHOTO_ID, this.mPhotoId);
        retVal.put(IColumns.ORDER_INDEX, this.mOrderIndex);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Each key, including _id, must be present; a missing one gives a null Integer, and
        // unboxing it throws NullPointerException.
        this.mId = cv.getAsInteger(IColumns._ID);
        this.mPostId = cv.getAsInteger(IColumns.POST_ID);
        this.mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);
        this.mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        PostPhoto retVal = new PostPhoto();

        // getColumnIndex returns -1 for a column absent from the cursor, and that -1 is passed
        // straight to getInt; the cursor must already sit on a row.
        retVal.mId = cursor.getInt(cursor.getColumnIndex(IColumns._ID));
        retVal.mPostId = cursor.getInt(cursor.getColumnIndex(IColumns.POST_ID));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndex(IColumns.PHOTO_ID));
        retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndex(IColumns.ORDER_INDEX));

        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " dump: [" + PostPhoto.class.getSimpleName() + "] - start");
        Log.d(logTag, prefix + " dump: mId=[" + this.mId + "]");
        Log.d(logTag, prefix + " dump: mPostId=[" + this.mPostId + "]");
        Log.d(logTag, prefix + " dump: mPhotoId=[" + this.mPhotoId + "]");
        Log.d(logTag, prefix + " dump: mOrderIndex=[" + this.mOrderIndex + "]");
        Log.d(logTag, prefix + " dump: [" + PostPhoto.class.getSimpleName() + "] - end");
    }
}
