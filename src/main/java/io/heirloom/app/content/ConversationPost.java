/*
 * Models a post in a conversation (a text message, single photo, photo collection or album) and
 * carries it between a server response, a SQLite row, an Intent and a Bundle. The Builder turns a
 * ConversationPostResponse into an object: it maps the response's type string to an ITypes code
 * and flattens the owner, policy and cover photo into plain fields. The Builder can also hand out
 * process-local post ids from a shared counter. toContentValues, fromCursor and initFrom move the
 * fields to and from the ConversationPosts table, storing booleans as 1 or 0 and the creation date
 * as a long. serialize/deserialize and toBundle/fromBundle write the same fields under keys
 * prefixed with the class name.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.net.response.ConversationPostResponse;

import java.util.Date;
import java.util.HashMap;

public class ConversationPost implements IContentProviderModel, IntentExtrasSerializable, IBundleModel {
    /**
     * Integer codes stored in the type column. Builder.withType maps the server's type strings
     * onto them.
     */
    public static interface ITypes {
        public static final int TEXT = 0;
        public static final int PHOTO = 1;
        public static final int PHOTOS_COLLECTION = 2;
        public static final int ALBUM = 3;
    }

    /**
     * Converts mCreatedAtDate to and from the long kept in the table, Intent and Bundle, and
     * formats it for dump. Each instance holds its own formatter.
     */
    private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

    /**
     * Local row id. toContentValues never writes it, so its value comes only from storage, an
     * Intent or a Bundle.
     */
    public int mId = 0;
    /**
     * Post id. Unlike mId it is written to the table, where its column is unique.
     */
    public int mPostId = 0;
    public int mType = 0;
    public int mConversationId = 0;
    public String mMessage = null;
    public int mOwnerUserId = 0;
    public String mOwnerUsername = null;
    public String mOwnerName = null;
    public String mOwnerImageUrl = null;
    public boolean mCanDelete = false;
    public int mOrderIndex = 0;
    public boolean mCanLike = false;
    public boolean mCanUnlike = false;
    public int mLikeCount = 0;
    public Date mCreatedAtDate = null;
    public boolean mIsUnread = false;
    public String mAlbumName = null;
    public String mCoverPhotoUri = null;

    public ConversationPost() {
    }

    public static class Builder extends AbstractBuilder<ConversationPost> {
        // Starting value for locally generated post ids
        private static int mConversationPostIdIndex = 6034;

        /**
         * Maps server type strings to ITypes codes. It is static and shared, filled once in the
         * static block and only read afterwards.
         */
        private static HashMap<String, Integer> mPostTypesByResponseType = new HashMap<>();

        static {
            mPostTypesByResponseType.put("msg", ITypes.TEXT);
            mPostTypesByResponseType.put("single_photo", ITypes.PHOTO);
            mPostTypesByResponseType.put("multi_photo", ITypes.PHOTOS_COLLECTION);
            mPostTypesByResponseType.put("album", ITypes.ALBUM);
        }

        /**
         * Rejects null, then defers to withConversationId, so the same non-negative check applies
         * to the conversation's id.
         */
        public Builder withConversation(Conversation conversation) {
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            return withConversationId(conversation.mConversationId);
        }

        /**
         * Zero is allowed and only negatives throw IllegalArgumentException. The same rule holds
         * for the conversation and post ids below.
         */
        public Builder withOrder(int orderIndex) {
            if (orderIndex < 0) {
                throw new IllegalArgumentException("orderIndex");
            }

            init();
            mBuilt.mOrderIndex = orderIndex;
            return this;
        }

        public Builder withConversationId(int conversationId) {
            if (conversationId < 0) {
                throw new IllegalArgumentException("conversationId");
            }

            init();
            mBuilt.mConversationId = conversationId;
            return this;
        }

        public Builder withPostId(int postId) {
            if (postId < 0) {
                throw new IllegalArgumentException("postId");
            }

            init();
            mBuilt.mPostId = postId;
            return this;
        }

        /**
         * No check is made here. A null message is stored as is and becomes NULL in the message
         * column.
         */
        public Builder withMessage(String message) {
            init();
            mBuilt.mMessage = message;
            return this;
        }

        /**
         * Takes the next value from the shared static counter, which is read and advanced under a
         * lock so concurrent builders get distinct ids. For example, the first call in a process
         * yields 6034 and the second yields 6035.
         */
        public Builder withAutoIncrementedId() {
            init();
            mBuilt.mPostId = incrementId();
            return this;
        }

        /**
         * Copies the scalar fields first, then hands the nested objects to withOwner, withPolicy
         * and withCoverPhoto, which skip nulls, and calls withType last. A null or empty response
         * type therefore throws IllegalArgumentException after the other fields have already been
         * set on the object being built.
         */
        public Builder withResponse(ConversationPostResponse response) {
            if (response == null) {
                throw new IllegalArgumentException("response");
            }

            init();

            mBuilt.mPostId = response.mPostId;
            mBuilt.mMessage = response.mMessage;
            mBuilt.mConversationId = response.mConversationId;
            mBuilt.mLikeCount = response.mLikeCount;
            mBuilt.mCreatedAtDate = response.mCreatedAtDate;
            mBuilt.mIsUnread = response.mIsUnread;
            mBuilt.mAlbumName = response.mAlbumName;

            withOwner(response.mOwner);
            withPolicy(response.mPolicy);
            withCoverPhoto(response.mCoverPhoto);
            withType(response.mType);

            return this;
        }

        /**
         * A null owner leaves the owner fields as they were. Otherwise the image URL is cleared
         * first, so an owner without an avatar or without versions does not keep a URL from an
         * earlier call. When both are present, the URL of the extra-small version is used.
         */
        public Builder withOwner(PhotoOwner owner) {
            if (owner != null) {
                init();
                mBuilt.mOwnerUsername = owner.mUsername;
                mBuilt.mOwnerUserId = owner.mId;
                mBuilt.mOwnerName = owner.mName;

                Photo avatarPhoto = owner.mAvatarPhoto;
                mBuilt.mOwnerImageUrl = null;
                if (avatarPhoto != null) {
                    PhotoImageVersions versions = avatarPhoto.mPhotoVersions;
                    if (versions != null) {
                        mBuilt.mOwnerImageUrl = versions.getXSmallPhotoUrl();
                    }
                }
            }

            return this;
        }

        /**
         * Null leaves the three permission flags unchanged, which means false on a fresh object.
         * Otherwise all three are copied together.
         */
        public Builder withPolicy(ConversationPostResponse.ConversationPostPolicy policy) {
            if (policy != null) {
                init();
                mBuilt.mCanDelete = policy.mCanDelete;
                mBuilt.mCanLike = policy.mCanLike;
                mBuilt.mCanUnlike = policy.mCanUnlike;
            }

            return this;
        }

        /**
         * Null leaves mCoverPhotoUri unchanged. Otherwise it stores the photo's thumbnail
         * cover-art URI, not the photo itself.
         */
        public Builder withCoverPhoto(Photo coverPhoto) {
            if (coverPhoto != null) {
                init();
                mBuilt.mCoverPhotoUri = coverPhoto.getCoverArtUriThumbnail();
            }

            return this;
        }

        /**
         * A null or empty string throws. A known string maps through the table, and any other
         * string falls back to PHOTO: "album" gives 3, while an unlisted "video" gives 1.
         */
        public Builder withType(String responseType) {
            if (TextUtils.isEmpty(responseType)) {
                throw new IllegalArgumentException("responseType");
            }

            init();

            if (!mPostTypesByResponseType.containsKey(responseType)) {
                mBuilt.mType = ITypes.PHOTO;
            } else {
                mBuilt.mType = mPostTypesByResponseType.get(responseType);
            }

            return this;
        }

        @Override
        public ConversationPost createInstance() {
            return new ConversationPost();
        }

        /**
         * Returns the current value and then advances it. Holding the class-level lock makes the
         * read and the increment a single step, so two threads cannot receive the same value.
         */
        private static int incrementId() {
            synchronized (Builder.class) {
                int retVal = Builder.mConversationPostIdIndex;
                ++Builder.mConversationPostIdIndex;
                return retVal;
            }
        }
    }

    @Override
    public String getTableName() {
        return "ConversationPosts";
    }

    @Override
    public String getCreateTable() {
        String retVal = "CREATE TABLE " + getTableName() + " ( ";

        // As an INTEGER PRIMARY KEY this column aliases SQLite's rowid, and it is assigned on
        // insert because toContentValues leaves it out.
        retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // ON CONFLICT REPLACE means that inserting an existing post_id deletes the old row and
        // inserts the new one instead of failing. Storing a post fetched again therefore
        // overwrites the earlier row, and the replacement may get a different _id.
        retVal += IColumns.POST_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, ";
        retVal += IColumns.TYPE + " INTEGER NOT NULL, ";
        retVal += IColumns.CONVERSATION_ID + " INTEGER NOT NULL, ";
        retVal += IColumns.MESSAGE + " TEXT, ";
        retVal += IColumns.OWNER_USER_ID + " INTEGER DEFAULT 0, ";
        retVal += IColumns.OWNER_USERNAME + " TEXT, ";
        retVal += IColumns.OWNER_IMAGE_URL + " TEXT, ";
        retVal += IColumns.OWNER_NAME + " TEXT, ";
        retVal += IColumns.CAN_DELETE + " INTEGER DEFAULT 0, ";
        retVal += IColumns.ORDER_INDEX + " INTEGER DEFAULT 0, ";
        retVal += IColumns.CAN_LIKE + " INTEGER DEFAULT 0, ";
        retVal += IColumns.CAN_UNLIKE + " INTEGER DEFAULT 0, ";
        retVal += IColumns.LIKE_COUNT + " INTEGER DEFAULT 0, ";
        retVal += IColumns.CREATED_AT_DATE + " LONG DEFAULT 0, ";
        retVal += IColumns.IS_UNREAD + " INTEGER DEFAULT 0,";
        retVal += IColumns.ALBUM_NAME + " TEXT, ";
        retVal += IColumns.COVER_PHOTO_URI + " TEXT";

        retVal += ")";
        return retVal;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // _ID is left out so the database assigns it. Booleans become 1 or 0 because their columns
        // are INTEGER, and fromCursor and initFrom turn any non-zero value back into true.
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.POST_ID, mPostId);
        retVal.put(IColumns.TYPE, mType);
        retVal.put(IColumns.CONVERSATION_ID, mConversationId);
        retVal.put(IColumns.MESSAGE, mMessage);
        retVal.put(IColumns.OWNER_USER_ID, mOwnerUserId);
        retVal.put(IColumns.OWNER_USERNAME, mOwnerUsername);
        retVal.put(IColumns.OWNER_IMAGE_URL, mOwnerImageUrl);
        retVal.put(IColumns.OWNER_NAME, mOwnerName);
        retVal.put(IColumns.CAN_DELETE, mCanDelete ? 1 : 0);
        retVal.put(IColumns.ORDER_INDEX, mOrderIndex);
        retVal.put(IColumns.CAN_LIKE, mCanLike ? 1 : 0);
        retVal.put(IColumns.CAN_UNLIKE, mCanUnlike ? 1 : 0);
        retVal.put(IColumns.LIKE_COUNT, mLikeCount);
        retVal.put(IColumns.CREATED_AT_DATE, mDateFormatter.longValueOf(mCreatedAtDate));
        retVal.put(IColumns.IS_UNREAD, mIsUnread ? 1 : 0);
        retVal.put(IColumns.ALBUM_NAME, mAlbumName);
        retVal.put(IColumns.COVER_PHOTO_URI, mCoverPhotoUri);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Every integer key, _ID included, must be present: getAsInteger or getAsLong returns null
        // for a missing key, and unboxing that null into a primitive throws NullPointerException.
        // String keys may be absent or null.
        mId = cv.getAsInteger(IColumns._ID);
        mPostId = cv.getAsInteger(IColumns.POST_ID);
        mType = cv.getAsInteger(IColumns.TYPE);
        mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
        mMessage = cv.getAsString(IColumns.MESSAGE);
        mOwnerUserId = cv.getAsInteger(IColumns.OWNER_USER_ID);
        mOwnerUsername = cv.getAsString(IColumns.OWNER_USERNAME);
        mOwnerName = cv.getAsString(IColumns.OWNER_NAME);
        mOwnerImageUrl = cv.getAsString(IColumns.OWNER_IMAGE_URL);
        mCanDelete = cv.getAsInteger(IColumns.CAN_DELETE) != 0;
        mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
        mCanLike = cv.getAsInteger(IColumns.CAN_LIKE) != 0;
        mCanUnlike = cv.getAsInteger(IColumns.CAN_UNLIKE) != 0;
        mLikeCount = cv.getAsInteger(IColumns.LIKE_COUNT);
        mCreatedAtDate = mDateFormatter.fromLong(cv.getAsLong(IColumns.CREATED_AT_DATE));
        mIsUnread = cv.getAsInteger(IColumns.IS_UNREAD) != 0;
        mAlbumName = cv.getAsString(IColumns.ALBUM_NAME);
        mCoverPhotoUri = cv.getAsString(IColumns.COVER_PHOTO_URI);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Fills a new object rather than this one, and decodes the date with the receiver's
        // formatter. getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any
        // of these columns, so a query projection must include every one of them.
        ConversationPost retVal = new ConversationPost();

        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mPostId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.POST_ID));
        retVal.mType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TYPE));
        retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));
        retVal.mMessage = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.MESSAGE));
        retVal.mOwnerUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.OWNER_USER_ID));
        retVal.mOwnerUsername = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.OWNER_USERNAME));
        retVal.mOwnerName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.OWNER_NAME));
        retVal.mOwnerImageUrl = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.OWNER_IMAGE_URL));
        retVal.mCanDelete = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DELETE)) != 0;
        retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));
        retVal.mCanLike = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_LIKE)) != 0;
        retVal.mCanUnlike = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_UNLIKE)) != 0;
        retVal.mLikeCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.LIKE_COUNT));
        retVal.mCreatedAtDate = mDateFormatter.fromLong(cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CREATED_AT_DATE)));
        retVal.mIsUnread = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.IS_UNREAD)) != 0;
        retVal.mAlbumName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.ALBUM_NAME));
        retVal.mCoverPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.COVER_PHOTO_URI));

        return retVal;
    }

    @Override
    public void dump(String logTag, String callerTag) {
        // Logs every field at debug level. The date is shown in the formatter's string form rather
        // than through Date.toString.
        Log.d(logTag, callerTag + "dump: ConversationPost - start");
        Log.d(logTag, callerTag + "dump: mId=[" + mId + "]");
        Log.d(logTag, callerTag + "dump: mPostId=[" + mPostId + "]");
        Log.d(logTag, callerTag + "dump: mType=[" + mType + "]");
        Log.d(logTag, callerTag + "dump: mConversationId=[" + mConversationId + "]");
        Log.d(logTag, callerTag + "dump: mMessage=[" + mMessage + "]");
        Log.d(logTag, callerTag + "dump: mOwnerUserId=[" + mOwnerUserId + "]");
        Log.d(logTag, callerTag + "dump: mOwnerUsername=[" + mOwnerUsername + "]");
        Log.d(logTag, callerTag + "dump: mOwnerName=[" + mOwnerName + "]");
        Log.d(logTag, callerTag + "dump: mOwnerImageUrl=[" + mOwnerImageUrl + "]");
        Log.d(logTag, callerTag + "dump: mCanDelete=[" + mCanDelete + "]");
        Log.d(logTag, callerTag + "dump: mOrderIndex=[" + mOrderIndex + "]");
        Log.d(logTag, callerTag + "dump: mCanLike=[" + mCanLike + "]");
        Log.d(logTag, callerTag + "dump: mCanUnlike=[" + mCanUnlike + "]");
        Log.d(logTag, callerTag + "dump: mLikeCount=[" + mLikeCount + "]");
        Log.d(logTag, callerTag + "dump: mCreatedAtDate=[" + mDateFormatter.stringValueOf(mCreatedAtDate) + "]");
        Log.d(logTag, callerTag + "dump: mIsUnread=[" + mIsUnread + "]");
        Log.d(logTag, callerTag + "dump: mAlbumName=[" + mAlbumName + "]");
        Log.d(logTag, callerTag + "dump: mCoverPhotoUri=[" + mCoverPhotoUri + "]");
        Log.d(logTag, callerTag + "dump: ConversationPost - end");
    }

    /**
     * Key prefix shared by the Intent and Bundle forms. For example, the post id travels under
     * "ConversationPost_post_id", which keeps these keys distinct from extras that lack the
     * prefix.
     */
    private String createIntentFieldPrefix() {
        return ConversationPost.class.getSimpleName() + "_";
    }

    @Override
    public void serialize(Intent intent) {
        // Booleans go in as native booleans here, not as the 1 or 0 used in the table, and the
        // date goes in as the formatter's long.
        String prefix = createIntentFieldPrefix();

        intent.putExtra(prefix + IColumns._ID, mId);
        intent.putExtra(prefix + IColumns.POST_ID, mPostId);
        intent.putExtra(prefix + IColumns.TYPE, mType);
        intent.putExtra(prefix + IColumns.CONVERSATION_ID, mConversationId);
        intent.putExtra(prefix + IColumns.MESSAGE, mMessage);
        intent.putExtra(prefix + IColumns.OWNER_USER_ID, mOwnerUserId);
        intent.putExtra(prefix + IColumns.OWNER_NAME, mOwnerName);
        intent.putExtra(prefix + IColumns.OWNER_USERNAME, mOwnerUsername);
        intent.putExtra(prefix + IColumns.OWNER_IMAGE_URL, mOwnerImageUrl);
        intent.putExtra(prefix + IColumns.ORDER_INDEX, mOrderIndex);
        intent.putExtra(prefix + IColumns.CAN_DELETE, mCanDelete);
        intent.putExtra(prefix + IColumns.CAN_LIKE, mCanLike);
        intent.putExtra(prefix + IColumns.CAN_UNLIKE, mCanUnlike);
        intent.putExtra(prefix + IColumns.LIKE_COUNT, mLikeCount);
        intent.putExtra(prefix + IColumns.CREATED_AT_DATE, mDateFormatter.longValueOf(mCreatedAtDate));
        intent.putExtra(prefix + IColumns.IS_UNREAD, mIsUnread);
        intent.putExtra(prefix + IColumns.ALBUM_NAME, mAlbumName);
        intent.putExtra(prefix + IColumns.COVER_PHOTO_URI, mCoverPhotoUri);
    }

    @Override
    public void deserialize(Intent intent) {
        String prefix = createIntentFieldPrefix();

        // Absent keys fall back to -1 for the ids, type, owner id and order, to 0 for the like
        // count and date, to false for the flags, and to null for strings. A missing post id
        // therefore reads as -1 rather than 0, and a type of -1 matches none of the ITypes codes.
        mId = intent.getIntExtra(prefix + IColumns._ID, -1);
        mPostId = intent.getIntExtra(prefix + IColumns.POST_ID, -1);
        mType = intent.getIntExtra(prefix + IColumns.TYPE, -1);
        mConversationId = intent.getIntExtra(prefix + IColumns.CONVERSATION_ID, -1);
        mMessage = intent.getStringExtra(prefix + IColumns.MESSAGE);
        mOwnerUserId = intent.getIntExtra(prefix + IColumns.OWNER_USER_ID, -1);
        mOwnerName = intent.getStringExtra(prefix + IColumns.OWNER_NAME);
        mOwnerUsername = intent.getStringExtra(prefix + IColumns.OWNER_USERNAME);
        mOwnerImageUrl = intent.getStringExtra(prefix + IColumns.OWNER_IMAGE_URL);
        mOrderIndex = intent.getIntExtra(prefix + IColumns.ORDER_INDEX, -1);
        mCanDelete = intent.getBooleanExtra(prefix + IColumns.CAN_DELETE, false);
        mCanLike = intent.getBooleanExtra(prefix + IColumns.CAN_LIKE, false);
        mCanUnlike = intent.getBooleanExtra(prefix + IColumns.CAN_UNLIKE, false);
        mLikeCount = intent.getIntExtra(prefix + IColumns.LIKE_COUNT, 0);
        mCreatedAtDate = mDateFormatter.fromLong(intent.getLongExtra(prefix + IColumns.CREATED_AT_DATE, 0));
        mIsUnread = intent.getBooleanExtra(prefix + IColumns.IS_UNREAD, false);
        mAlbumName = intent.getStringExtra(prefix + IColumns.ALBUM_NAME);
        mCoverPhotoUri = intent.getStringExtra(prefix + IColumns.COVER_PHOTO_URI);
    }

    @Override
    public void toBundle(Bundle bundle) {
        // Uses the same keys and value types as serialize, so a post written to a Bundle and one
        // written to an Intent carry identical key names.
        String prefix = createIntentFieldPrefix();

        bundle.putInt(prefix + IColumns._ID, mId);
        bundle.putInt(prefix + IColumns.POST_ID, mPostId);
        bundle.putInt(prefix + IColumns.TYPE, mType);
        bundle.putInt(prefix + IColumns.CONVERSATION_ID, mConversationId);
        bundle.putString(prefix + IColumns.MESSAGE, mMessage);
        bundle.putInt(prefix + IColumns.OWNER_USER_ID, mOwnerUserId);
        bundle.putString(prefix + IColumns.OWNER_NAME, mOwnerName);
        bundle.putString(prefix + IColumns.OWNER_USERNAME, mOwnerUsername);
        bundle.putString(prefix + IColumns.OWNER_IMAGE_URL, mOwnerImageUrl);
        bundle.putInt(prefix + IColumns.ORDER_INDEX, mOrderIndex);
        bundle.putBoolean(prefix + IColumns.CAN_DELETE, mCanDelete);
        bundle.putBoolean(prefix + IColumns.CAN_LIKE, mCanLike);
        bundle.putBoolean(prefix + IColumns.CAN_UNLIKE, mCanUnlike);
        bundle.putInt(prefix + IColumns.LIKE_COUNT, mLikeCount);
        bundle.putLong(prefix + IColumns.CREATED_AT_DATE, mDateFormatter.longValueOf(mCreatedAtDate));
        bundle.putBoolean(prefix + IColumns.IS_UNREAD, mIsUnread);
        bundle.putString(prefix + IColumns.ALBUM_NAME, mAlbumName);
        bundle.putString(prefix + IColumns.COVER_PHOTO_URI, mCoverPhotoUri);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        String prefix = createIntentFieldPrefix();

        // The defaults mirror deserialize: -1 for absent ids, type, owner id and order, 0 for the
        // like count and date, and false for the flags.
        mId = bundle.getInt(prefix + IColumns._ID, -1);
        mPostId = bundle.getInt(prefix + IColumns.POST_ID, -1);
        mType = bundle.getInt(prefix + IColumns.TYPE, -1);
        mConversationId = bundle.getInt(prefix + IColumns.CONVERSATION_ID, -1);
        mMessage = bundle.getString(prefix + IColumns.MESSAGE);
        mOwnerUserId = bundle.getInt(prefix + IColumns.OWNER_USER_ID, -1);
        mOwnerName = bundle.getString(prefix + IColumns.OWNER_NAME);
        mOwnerUsername = bundle.getString(prefix + IColumns.OWNER_USERNAME);
        mOwnerImageUrl = bundle.getString(prefix + IColumns.OWNER_IMAGE_URL);
        mOrderIndex = bundle.getInt(prefix + IColumns.ORDER_INDEX, -1);
        mCanDelete = bundle.getBoolean(prefix + IColumns.CAN_DELETE, false);
        mCanLike = bundle.getBoolean(prefix + IColumns.CAN_LIKE, false);
        mCanUnlike = bundle.getBoolean(prefix + IColumns.CAN_UNLIKE, false);
        mLikeCount = bundle.getInt(prefix + IColumns.LIKE_COUNT, 0);
        mCreatedAtDate = mDateFormatter.fromLong(bundle.getLong(prefix + IColumns.CREATED_AT_DATE, 0));
        mIsUnread = bundle.getBoolean(prefix + IColumns.IS_UNREAD, false);
        mAlbumName = bundle.getString(prefix + IColumns.ALBUM_NAME);
        mCoverPhotoUri = bundle.getString(prefix + IColumns.COVER_PHOTO_URI);
    }

    /**
     * Column names used by the table schema, ContentValues and Cursor reads, and, with the
     * class-name prefix, by the Intent and Bundle keys. _ID is inherited from BaseColumns as
     * "_id".
     */
    public interface IColumns extends BaseColumns {
        public static final String POST_ID = "post_id";
        public static final String TYPE = "type";
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String MESSAGE = "message";
        public static final String OWNER_USER_ID = "owner_user_id";
        public static final String OWNER_USERNAME = "owner_username";
        public static final String OWNER_NAME = "owner_name";
        public static final String OWNER_IMAGE_URL = "owner_image_url";
        public static final String CAN_DELETE = "can_delete";
        public static final String ORDER_INDEX = "order_index";
        public static final String CAN_LIKE = "can_like";
        public static final String CAN_UNLIKE = "can_unlike";
        public static final String LIKE_COUNT = "like_count";
        public static final String CREATED_AT_DATE = "created_at_date";
        public static final String IS_UNREAD = "is_unread";
        public static final String ALBUM_NAME = "album_name";
        public static final String COVER_PHOTO_URI = "cover_photo_uri";
    }
}
