/*
 * Converts one comment on a conversation post between a SQLite table, ContentValues, Cursor rows,
 * a Bundle and Intent extras, keeping the same eight fields in every form. getCreateTable and the
 * IColumns names define the schema that toContentValues, initFrom and fromCursor read and write.
 * toBundle/fromBundle and serialize/deserialize use those same column names with FIELD_PREFIX in
 * front. The nested Builder fills an instance from a post, a response, a user or single values,
 * and each with-method calls init() before it writes to mBuilt. toContentValues never writes the
 * local row id mId, so the database assigns it.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.net.response.PostCommentResponse;

/**
 * Represents a comment about a post in a ConversationPost.
 *
 */
public class PostComment
    implements IContentProviderModel, IntentExtrasSerializable, IBundleModel {

    /**
     * Evaluates to "PostComment_", so keys read e.g. "PostComment_comment_id"; extras from classes
     * with other simple names can share one Bundle or Intent without their keys colliding.
     */
    private static final String FIELD_PREFIX =
        PostComment.class.getSimpleName() + "_";

    /**
     * Local row id stored in _id; stays 0 until it is read back from a row, ContentValues, a
     * Bundle or an Intent.
     */
    public int mId;
    public int mCommentId;
    public int mPostId;
    public String mMessage;
    public int mOwnerId;
    public String mOwnerUsername;
    public String mOwnerName;
    public int mOrderIndex;

    public PostComment() {
        this.mId = 0;
        this.mCommentId = 0;
        this.mPostId = 0;
        this.mMessage = null;
        this.mOwnerId = 0;
        this.mOwnerUsername = null;
        this.mOwnerName = null;
        this.mOrderIndex = 0;
    }

    /**
     * IContentProviderModel interface methods
     */

    @Override
    public String getTableName() {
        return "PostComments";
    }

    @Override
    public String getCreateTable() {
        final String SEPARATOR = ", ";
        String retVal =
            "CREATE TABLE "  + this.getTableName() + " ( ";
        retVal += BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY" + SEPARATOR;
        // With ON CONFLICT REPLACE, inserting a row whose comment_id already exists deletes the
        // old row and inserts the new one, so saving the same comment again updates it instead of
        // failing, and the replacement gets a newly assigned _id.
        retVal += IColumns.COMMENT_ID + " INTEGER NOT NULL " +
            "UNIQUE ON CONFLICT REPLACE" + SEPARATOR;
        retVal += IColumns.POST_ID + " INTEGER NOT NULL" + SEPARATOR;
        // The message column is NOT NULL, so a comment whose mMessage is still null (no
        // withMessage or withResponse) fails to insert.
        retVal += IColumns.MESSAGE + " TEXT NOT NULL" + SEPARATOR;
        // Owner columns accept NULL, so a comment with no owner data can still be stored.
        retVal += IColumns.OWNER_ID + " INTEGER" + SEPARATOR;
        retVal += IColumns.OWNER_USERNAME + " TEXT" + SEPARATOR;
        retVal += IColumns.OWNER_NAME + " TEXT" + SEPARATOR;
        retVal += IColumns.ORDER_INDEX + " INTEGER";

        retVal += " )";

        return retVal;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + this.getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out so SQLite assigns it on insert; together with comment_id's REPLACE rule,
        // the same comment can be inserted repeatedly.
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.COMMENT_ID, this.mCommentId);
        retVal.put(IColumns.POST_ID, this.mPostId);
        retVal.put(IColumns.MESSAGE, this.mMessage);
        retVal.put(IColumns.OWNER_ID, this.mOwnerId);
        retVal.put(IColumns.OWNER_USERNAME, this.mOwnerUsername);
        retVal.put(IColumns.OWNER_NAME, this.mOwnerName);
        retVal.put(IColumns.ORDER_INDEX, this.mOrderIndex);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Every int key, including _id, must be present: getAsInteger returns null for a missing
        // key, and unboxing that null into an int field throws NullPointerException. Missing
        // string keys just give null.
        this.mId = cv.getAsInteger(IColumns._ID);
        this.mCommentId = cv.getAsInteger(IColumns.COMMENT_ID);
        this.mPostId = cv.getAsInteger(IColumns.POST_ID);
        this.mMessage = cv.getAsString(IColumns.MESSAGE);
        this.mOwnerId = cv.getAsInteger(IColumns.OWNER_ID);
        this.mOwnerUsername = cv.getAsString(IColumns.OWNER_USERNAME);
        this.mOwnerName = cv.getAsString(IColumns.OWNER_NAME);
        this.mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
    }

    /**
     * Returns a new PostComment built from the cursor's current row instead of filling this one.
     * The cursor must already sit on a row, and getColumnIndexOrThrow throws
     * IllegalArgumentException if the projection left out any of the eight columns.
     */
    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        PostComment retVal = new PostComment();

        retVal.mId = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mCommentId = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns.COMMENT_ID));
        retVal.mPostId = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns.POST_ID));
        retVal.mMessage = cursor.getString(
            cursor.getColumnIndexOrThrow(IColumns.MESSAGE));
        retVal.mOwnerId = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns.OWNER_ID));
        retVal.mOwnerUsername = cursor.getString(
            cursor.getColumnIndexOrThrow(IColumns.OWNER_USERNAME));
        retVal.mOwnerName = cursor.getString(
            cursor.getColumnIndexOrThrow(IColumns.OWNER_NAME));
        retVal.mOrderIndex = cursor.getInt(
            cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));

        return retVal;
    }

    /**
     * Writes one debug line per field between start and end lines tagged with the class name, with
     * prefix at the front of every line.
     */
    @Override
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + " dump: [" + this.getClass().getSimpleName() + "] - start");
        Log.d(logTag, prefix + " dump: mId=[" + this.mId + "]");
        Log.d(logTag, prefix + " dump: mCommentId=[" + this.mCommentId + "]");
        Log.d(logTag, prefix + " dump: mPostId=[" + this.mPostId + "]");
        Log.d(logTag, prefix + " dump: mMessage=[" + this.mMessage + "]");
        Log.d(logTag, prefix + " dump: mOwnerId=[" + this.mOwnerId + "]");
        Log.d(logTag, prefix + " dump: mOwnerUsername=[" + this.mOwnerUsername + "]");
        Log.d(logTag, prefix + " dump: mOwnerName=[" + this.mOwnerName + "]");
        Log.d(logTag, prefix + " dump: mOrderIndex=[" + this.mOrderIndex + "]");
        Log.d(logTag, prefix + " dump: [" + this.getClass().getSimpleName() + "] - end");
    }

    /**
     * IContentProviderModel interface methods - END
     */

    /**
     * Serialization
     */

    @Override
    public void toBundle(Bundle bundle) {
        // FIELD_PREFIX + "_id" yields "PostComment__id", the same key deserialize builds from
        // BaseColumns._ID, so Bundle and Intent use identical key names.
        bundle.putInt(FIELD_PREFIX + "_id", this.mId);
        bundle.putInt(FIELD_PREFIX + IColumns.COMMENT_ID, this.mCommentId);
        bundle.putInt(FIELD_PREFIX + IColumns.POST_ID, this.mPostId);
        bundle.putString(FIELD_PREFIX + IColumns.MESSAGE, this.mMessage);
        bundle.putInt(FIELD_PREFIX + IColumns.OWNER_ID, this.mOwnerId);
        bundle.putString(FIELD_PREFIX + IColumns.OWNER_USERNAME, this.mOwnerUsername);
        bundle.putString(FIELD_PREFIX + IColumns.OWNER_NAME, this.mOwnerName);
        bundle.putInt(FIELD_PREFIX + IColumns.ORDER_INDEX, this.mOrderIndex);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        // Missing int keys read back as 0 and missing strings as null, matching the constructor's
        // values; deserialize differs by defaulting ints to -1.
        this.mId = bundle.getInt(FIELD_PREFIX + "_id");
        this.mCommentId = bundle.getInt(FIELD_PREFIX + IColumns.COMMENT_ID);
        this.mPostId = bundle.getInt(FIELD_PREFIX + IColumns.POST_ID);
        this.mMessage = bundle.getString(FIELD_PREFIX + IColumns.MESSAGE);
        this.mOwnerId = bundle.getInt(FIELD_PREFIX + IColumns.OWNER_ID);
        this.mOwnerUsername = bundle.getString(FIELD_PREFIX + IColumns.OWNER_USERNAME);
        this.mOwnerName = bundle.getString(FIELD_PREFIX + IColumns.OWNER_NAME);
        this.mOrderIndex = bundle.getInt(FIELD_PREFIX + IColumns.ORDER_INDEX);
    }

    @Override
    public void serialize(Intent intent) {
        intent.putExtra(FIELD_PREFIX + "_id", this.mId);
        intent.putExtra(FIELD_PREFIX + IColumns.COMMENT_ID, this.mCommentId);
        intent.putExtra(FIELD_PREFIX + IColumns.POST_ID, this.mPostId);
        intent.putExtra(FIELD_PREFIX + IColumns.MESSAGE, this.mMessage);
        intent.putExtra(FIELD_PREFIX + IColumns.OWNER_ID, this.mOwnerId);
        intent.putExtra(FIELD_PREFIX + IColumns.OWNER_USERNAME, this.mOwnerUsername);
        intent.putExtra(FIELD_PREFIX + IColumns.OWNER_NAME, this.mOwnerName);
        intent.putExtra(FIELD_PREFIX + IColumns.ORDER_INDEX, this.mOrderIndex);
    }

    @Override
    public void deserialize(Intent intent) {
        // Absent int extras become -1 rather than 0, so a comment restored from an Intent that
        // lacks these extras can be told apart from a freshly constructed one.
        this.mId = intent.getIntExtra(FIELD_PREFIX + BaseColumns._ID, -1);
        this.mCommentId = intent.getIntExtra(FIELD_PREFIX + IColumns.COMMENT_ID, -1);
        this.mPostId = intent.getIntExtra(FIELD_PREFIX + IColumns.POST_ID, -1);
        this.mMessage = intent.getStringExtra(FIELD_PREFIX + IColumns.MESSAGE);
        this.mOwnerId = intent.getIntExtra(FIELD_PREFIX + IColumns.OWNER_ID, -1);
        this.mOwnerUsername = intent.getStringExtra(FIELD_PREFIX + IColumns.OWNER_USERNAME);
        this.mOwnerName = intent.getStringExtra(FIELD_PREFIX + IColumns.OWNER_NAME);
        this.mOrderIndex = intent.getIntExtra(FIELD_PREFIX +  IColumns.ORDER_INDEX, -1);
    }

    /**
     * Builder
     */

    public static class Builder extends AbstractBuilder<PostComment> {

        /**
         * Sets only the post id; message, owner and comment id keep whatever earlier calls set, so
         * the order of with-calls decides which values win. A null post throws
         * IllegalArgumentException.
         */
        public Builder withPost(ConversationPost post) {
            if (null == post) {
                throw new IllegalArgumentException("post");
            }

            this.init();
            this.mBuilt.mPostId = post.mPostId;

            return this;
        }

        /**
         * Copies the response's comment id, post id and message, and its owner only when one is
         * present. Without an owner, the owner fields keep what an earlier withUser set. Example:
         * withUser(u).withResponse(r) with r.mOwner set ends with r's owner, not u's.
         */
        public Builder withResponse(PostCommentResponse response) {
            if (null == response) {
                throw new IllegalArgumentException("response");
            }

            this.init();
            this.mBuilt.mCommentId = response.mCommentId;
            this.mBuilt.mPostId = response.mPostId;
            this.mBuilt.mMessage = response.mMessage;
            if (null != response.mOwner) {
                this.withOwner(response.mOwner);
            }

            return this;
        }

        /**
         * Fills the three owner fields from a User; a later withResponse whose response carries an
         * owner overwrites them.
         */
        public Builder withUser(User user) {
            if (null == user) {
                throw new IllegalArgumentException("user");
            }

            this.init();
            this.mBuilt.mOwnerId = user.mUserId;
            this.mBuilt.mOwnerName = user.mName;
            this.mBuilt.mOwnerUsername = user.mUsername;

            return this;
        }

        /**
         * Private; reached only from withResponse, which calls it only after checking that the
         * owner is non-null.
         */
        private Builder withOwner(PhotoOwner owner) {
            if (null == owner) {
                throw new IllegalArgumentException("user");
            }

            this.init();
            this.mBuilt.mOwnerId = owner.mId;
            this.mBuilt.mOwnerUsername = owner.mUsername;
            this.mBuilt.mOwnerName = owner.mName;

            return this;
        }

        /**
         * Accepts null, but the message column is NOT NULL, so a null message must be replaced
         * before the comment is inserted.
         */
        public Builder withMessage(String message) {
            this.init();
            this.mBuilt.mMessage = message;

            return this;
        }

        public Builder withOrder(int orderIndex) {
            this.init();
            this.mBuilt.mOrderIndex = orderIndex;

            return this;
        }

        @Override
        public PostComment createInstance() {
            return new PostComment();
        }
    }

    /**
     * These names serve the schema, the ContentValues, the Cursor reads and, after FIELD_PREFIX,
     * the Bundle and Intent keys; extending BaseColumns supplies _ID. Renaming one changes all
     * those forms at once, and data already stored under the old name is no longer read.
     */
    public interface IColumns extends BaseColumns {
        public static final String COMMENT_ID = "comment_id";
        public static final String POST_ID = "post_id";
        public static final String MESSAGE = "message";
        public static final String OWNER_ID = "owner_id";
        public static final String OWNER_USERNAME = "owner_username";
        public static final String OWNER_NAME = "owner_name";
        public static final String ORDER_INDEX = "order_index";
    }
}
