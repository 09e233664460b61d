/*
 * Conversation model that moves one conversation's details between several forms: a SQLite table
 * row (schema, ContentValues and Cursor), an Android Bundle, Intent extras, and a network
 * ConversationResponse read through the nested Builder. The table, ContentValues, Cursor, Bundle
 * and Intent forms all key fields by the names in IColumns; Bundle and Intent keys also carry a
 * "Conversation_" prefix. Booleans become 0/1 integers in the table and stay booleans in Bundle
 * and Intent. The two Date fields travel as longs through the instance's HeirloomDateFormatter.
 * The Builder also hands out sequential ids from a counter that every builder shares, under a
 * class lock.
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
import io.heirloom.app.net.response.ConversationResponse;

import java.util.Date;

/**
 * Fields are public and mutable, and every conversion method below reads or writes them directly,
 * so a new field has to be added to IColumns, the schema and each conversion method to survive
 * every round trip.
 */
public class Conversation
        implements IContentProviderModel, IBundleModel, IntentExtrasSerializable {

    /**
     * Each instance owns its own formatter; fromCursor converts dates with the caller's formatter,
     * not the one inside the object it returns.
     */
    private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

    //
    // public member fields
    //

    public int  mId = 0;
    /**
     * mId mirrors the table's _ID row key, while mConversationId holds the CONVERSATION_ID column,
     * which the schema keeps unique.
     */
    public int  mConversationId = 0;
    public String mName = null;
    public int mOwnerUserId = 0;
    public String mOwnerUsername = null;
    public String mOwnerName = null;
    public boolean mIsOwner = false;
    public boolean mCanClose = false;
    public boolean mCanInvite = false;
    public boolean mCanLeave = false;
    /**
     * Kept as a Date in memory, but converted to a long by mDateFormatter in every stored or
     * transported form.
     */
    public Date mLastUpdatedAtDate = null;
    public int mUnreadCount = 0;
    public boolean mHasUnread = false;
    public int mLastPhotoId = 0;
    public String mLastPhotoThumbnailUri = null;
    public String mAvatarUrl = null;
    public Date mCreatedAtDate = null;
    public boolean mIsClosed = false;
    public int mMemberCount = 0;
    public int mInvitationCount = 0;

    //
    // IContentProviderModel interface
    //

    @Override
    public String getTableName() {
        // Shared by getCreateTable and getDropTable, so both statements always name the same
        // table.
        return "Conversations";
    }

    @Override
    public String getCreateTable() {
        // Builds the statement by string concatenation; readers look columns up by name
        // (ContentValues keys, getColumnIndexOrThrow), so column order here does not matter to
        // them.
        String retVal = "CREATE TABLE " + getTableName() + " ( ";
        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so an insert that leaves _ID out,
        // as toContentValues does, gets a key assigned by SQLite.
        retVal += IColumns._ID   + " INTEGER NOT NULL PRIMARY KEY";
        // ON CONFLICT REPLACE makes an insert with a conversation id already in the table delete
        // the old row and insert the new one, so saving the same conversation again replaces it
        // instead of failing.
        retVal += ", " + IColumns.CONVERSATION_ID + "  INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE";
        retVal += ", " + IColumns.NAME + " TEXT";
        retVal += ", " + IColumns.OWNER_USER_ID + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.OWNER_USERNAME + " TEXT";
        retVal += ", " + IColumns.OWNER_NAME + " TEXT";
        // Booleans are stored as INTEGER 0 or 1 and default to 0, which reads back as false.
        retVal += ", " + IColumns.IS_OWNER + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.CAN_CLOSE + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.CAN_INVITE + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.CAN_LEAVE + " INTEGER DEFAULT 0";
        // Holds the long produced by mDateFormatter.longValueOf, defaulting to 0 when no value is
        // given.
        retVal += ", " + IColumns.LAST_UPDATED_AT + " LONG DEFAULT 0";
        retVal += ", " + IColumns.UNREAD_COUNT + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.HAS_UNREAD + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.LAST_PHOTO_ID + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.LAST_PHOTO_THUMBNAIL_URI + " TEXT";
        retVal += ", " + IColumns.AVATAR_URL + " TEXT";
        retVal += ", " + IColumns.CREATED_AT + " LONG DEFAULT 0";
        retVal += ", " + IColumns.IS_CLOSED + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.MEMBER_COUNT + " INTEGER DEFAULT 0";
        retVal += ", " + IColumns.INVITATION_COUNT + " INTEGER DEFAULT 0";
        retVal += ")";
        return retVal;
    }

    @Override
    public String getDropTable() {
        // IF EXISTS lets the drop run on a database where the table was never created without
        // raising an error.
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // Puts every column except _ID, leaving the row key to SQLite; booleans become 1 or 0,
        // e.g. mIsOwner true puts is_owner=1.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.CONVERSATION_ID, mConversationId);
        retVal.put(IColumns.NAME, mName);
        retVal.put(IColumns.OWNER_USER_ID, mOwnerUserId);
        retVal.put(IColumns.OWNER_USERNAME, mOwnerUsername);
        retVal.put(IColumns.OWNER_NAME, mOwnerName);
        retVal.put(IColumns.IS_OWNER, (mIsOwner ? 1 : 0));
        retVal.put(IColumns.CAN_CLOSE, (mCanClose ? 1 : 0));
        retVal.put(IColumns.CAN_INVITE, (mCanInvite ? 1 : 0));
        retVal.put(IColumns.CAN_LEAVE, (mCanLeave ? 1 : 0));
        // Dates pass through longValueOf, the same conversion used for the Bundle and Intent
        // forms.
        retVal.put(IColumns.LAST_UPDATED_AT, mDateFormatter.longValueOf(mLastUpdatedAtDate));
        retVal.put(IColumns.UNREAD_COUNT, mUnreadCount);
        retVal.put(IColumns.HAS_UNREAD, (mHasUnread ? 1 : 0));
        retVal.put(IColumns.LAST_PHOTO_ID, mLastPhotoId);
        retVal.put(IColumns.LAST_PHOTO_THUMBNAIL_URI, mLastPhotoThumbnailUri);
        retVal.put(IColumns.AVATAR_URL, mAvatarUrl);
        retVal.put(IColumns.CREATED_AT, mDateFormatter.longValueOf(mCreatedAtDate));
        retVal.put(IColumns.IS_CLOSED, (mIsClosed ? 1 : 0));
        retVal.put(IColumns.MEMBER_COUNT, mMemberCount);
        retVal.put(IColumns.INVITATION_COUNT, mInvitationCount);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Every key read here, _ID included, must be present with a value: getAsInteger and
        // getAsLong return boxed values that are unboxed into primitive fields, so an absent
        // integer key throws NullPointerException.
        this.mId = cv.getAsInteger(IColumns._ID);
        this.mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
        this.mName = cv.getAsString(IColumns.NAME);
        this.mOwnerUserId = cv.getAsInteger(IColumns.OWNER_USER_ID);
        this.mOwnerUsername = cv.getAsString(IColumns.OWNER_USERNAME);
        this.mOwnerName = cv.getAsString(IColumns.OWNER_NAME);
        // Any nonzero flag reads as true, e.g. is_owner=2 gives mIsOwner true.
        this.mIsOwner = (cv.getAsInteger(IColumns.IS_OWNER) != 0);
        this.mCanClose = (cv.getAsInteger(IColumns.CAN_CLOSE) != 0);
        this.mCanInvite = (cv.getAsInteger(IColumns.CAN_INVITE) != 0);
        this.mCanLeave = (cv.getAsInteger(IColumns.CAN_LEAVE) != 0);
        this.mLastUpdatedAtDate = mDateFormatter.fromLong(cv.getAsLong(IColumns.LAST_UPDATED_AT));
        this.mUnreadCount = cv.getAsInteger(IColumns.UNREAD_COUNT);
        this.mHasUnread = (cv.getAsInteger(IColumns.HAS_UNREAD) != 0);
        this.mLastPhotoId = cv.getAsInteger(IColumns.LAST_PHOTO_ID);
        this.mLastPhotoThumbnailUri = cv.getAsString(IColumns.LAST_PHOTO_THUMBNAIL_URI);
        this.mAvatarUrl = cv.getAsString(IColumns.AVATAR_URL);
        this.mCreatedAtDate = mDateFormatter.fromLong(cv.getAsLong(IColumns.CREATED_AT));
        // Same test as the flags above written another way: 0 gives false, any other value true.
        this.mIsClosed = (cv.getAsInteger(IColumns.IS_CLOSED) == 0 ? false : true);
        this.mMemberCount = cv.getAsInteger(IColumns.MEMBER_COUNT);
        this.mInvitationCount = cv.getAsInteger(IColumns.INVITATION_COUNT);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Returns a new object and leaves this one untouched, so any Conversation, even an empty
        // one, can serve as the row factory. It reads the row the cursor currently points at, so
        // the caller must position the cursor first. getColumnIndexOrThrow throws
        // IllegalArgumentException for any column the query's projection lacks, so the projection
        // must include all of them, _ID included.
        Conversation retVal = new Conversation();
        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));
        retVal.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        retVal.mOwnerUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.OWNER_USER_ID));
        retVal.mOwnerUsername = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.OWNER_USERNAME));
        retVal.mOwnerName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.OWNER_NAME));
        retVal.mIsOwner = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.IS_OWNER)) != 0);
        retVal.mCanClose = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_CLOSE)) != 0);
        retVal.mCanInvite = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_INVITE)) != 0);
        retVal.mCanLeave = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_LEAVE)) != 0);
        // Dates are converted with this object's mDateFormatter, not the one inside retVal.
        retVal.mLastUpdatedAtDate = mDateFormatter.fromLong(cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.LAST_UPDATED_AT)));
        retVal.mUnreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.UNREAD_COUNT));
        retVal.mHasUnread = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.HAS_UNREAD)) != 0);
        retVal.mLastPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.LAST_PHOTO_ID));
        retVal.mLastPhotoThumbnailUri = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.LAST_PHOTO_THUMBNAIL_URI));
        retVal.mAvatarUrl = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.AVATAR_URL));
        retVal.mCreatedAtDate = mDateFormatter.fromLong(cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CREATED_AT)));
        retVal.mIsClosed = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.IS_CLOSED)) == 0 ? false : true);
        retVal.mMemberCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.MEMBER_COUNT));
        retVal.mInvitationCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.INVITATION_COUNT));
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix) {
        // Writes one debug line per field between start and end markers, each shaped "<prefix>
        // dump: name=[value]"; dates appear through stringValueOf rather than as raw longs.
        Log.d(logTag, prefix + " dump: " + "Conversation - start");
        Log.d(logTag, prefix + " dump: " + "mId=[" + mId + "]");
        Log.d(logTag, prefix + " dump: " + "mConversationId=[" + mConversationId + "]");
        Log.d(logTag, prefix + " dump: " + "mName=[" + mName + "]");
        Log.d(logTag, prefix + " dump: " + "mOwnerUserId=[" + mOwnerUserId + "]");
        Log.d(logTag, prefix + " dump: " + "mOwnerUsername=[" + mOwnerUsername + "]");
        Log.d(logTag, prefix + " dump: " + "mOwnerName=[" + mOwnerName + "]");
        Log.d(logTag, prefix + " dump: " + "mIsOwner=[" + mIsOwner + "]");
        Log.d(logTag, prefix + " dump: " + "mCanClose=[" + mCanClose + "]");
        Log.d(logTag, prefix + " dump: " + "mCanInvite=[" + mCanInvite + "]");
        Log.d(logTag, prefix + " dump: " + "mCanLeave=[" + mCanLeave + "]");
        final String lastUpdatedAtDateStr = mDateFormatter.stringValueOf(mLastUpdatedAtDate);
        Log.d(logTag, prefix + " dump: " + "mLastUpdatedAtDate=[" + lastUpdatedAtDateStr + "]");
        Log.d(logTag, prefix + " dump: " + "mUnreadCount=[" + mUnreadCount + "]");
        Log.d(logTag, prefix + " dump: " + "mHasUnread=[" + mHasUnread + "]");
        Log.d(logTag, prefix + " dump: " + "mLastPhotoId=[" + mLastPhotoId + "]");
        Log.d(logTag, prefix + " dump: " + "mLastPhotoThumbnailUri=[" + mLastPhotoThumbnailUri + "]");
        Log.d(logTag, prefix + " dump: " + "mAvatarPhoto=[" + mAvatarUrl + "]");
        final String createdAtDateStr = mDateFormatter.stringValueOf(mCreatedAtDate);
        Log.d(logTag, prefix + " dump: " + "mCreatedAtDate=[" + createdAtDateStr + "]");
        Log.d(logTag, prefix + " dump: " + "mIsClosed=[" + mIsClosed + "]");
        Log.d(logTag, prefix + " dump: " + "mMemberCount=[" + mMemberCount + "]");
        Log.d(logTag, prefix + " dump: " + "mInvitationCount=[" + mInvitationCount + "]");
        Log.d(logTag, prefix + " dump: " + "Conversation - end");
    }

    //
    // IBundleModel interface
    //

    @Override
    public void toBundle(Bundle bundle) {
        // Each key is the prefix plus the column name, e.g. "Conversation_conversation_id" for
        // mConversationId; _ID is not written.
        String fieldPrefix = this.createFieldPrefix();
        bundle.putInt(fieldPrefix + IColumns.CONVERSATION_ID, mConversationId);
        bundle.putString(fieldPrefix + IColumns.NAME, mName);
        bundle.putInt(fieldPrefix + IColumns.OWNER_USER_ID, mOwnerUserId);
        bundle.putString(fieldPrefix + IColumns.OWNER_USERNAME, mOwnerUsername);
        bundle.putString(fieldPrefix + IColumns.OWNER_NAME, mOwnerName);
        bundle.putBoolean(fieldPrefix + IColumns.IS_OWNER, mIsOwner);
        bundle.putBoolean(fieldPrefix + IColumns.CAN_CLOSE, mCanClose);
        bundle.putBoolean(fieldPrefix + IColumns.CAN_INVITE, mCanInvite);
        bundle.putBoolean(fieldPrefix + IColumns.CAN_LEAVE, mCanLeave);
        // Dates are stored as longs so the Bundle holds no Date objects; fromBundle turns them
        // back with fromLong.
        bundle.putLong(fieldPrefix + IColumns.LAST_UPDATED_AT, mDateFormatter.longValueOf(mLastUpdatedAtDate));
        bundle.putInt(fieldPrefix + IColumns.UNREAD_COUNT, mUnreadCount);
        bundle.putBoolean(fieldPrefix + IColumns.HAS_UNREAD, mHasUnread);
        bundle.putInt(fieldPrefix + IColumns.LAST_PHOTO_ID, mLastPhotoId);
        bundle.putString(fieldPrefix + IColumns.LAST_PHOTO_THUMBNAIL_URI, mLastPhotoThumbnailUri);
        bundle.putString(fieldPrefix + IColumns.AVATAR_URL, mAvatarUrl);
        bundle.putLong(fieldPrefix + IColumns.CREATED_AT, mDateFormatter.longValueOf(mCreatedAtDate));
        bundle.putBoolean(fieldPrefix + IColumns.IS_CLOSED, mIsClosed);
        bundle.putInt(fieldPrefix + IColumns.MEMBER_COUNT, mMemberCount);
        bundle.putInt(fieldPrefix + IColumns.INVITATION_COUNT, mInvitationCount);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        String fieldPrefix = this.createFieldPrefix();
        // Missing keys fall back to the Bundle defaults: 0 for ints and longs, null for strings,
        // false for booleans. toBundle never writes _ID, so after a round trip mId is 0 unless
        // another writer put that key.
        mId = bundle.getInt(fieldPrefix + IColumns._ID);
        mConversationId = bundle.getInt(fieldPrefix + IColumns.CONVERSATION_ID);
        mName = bundle.getString(fieldPrefix + IColumns.NAME);
        mOwnerUserId = bundle.getInt(fieldPrefix + IColumns.OWNER_USER_ID);
        mOwnerUsername = bundle.getString(fieldPrefix + IColumns.OWNER_USERNAME);
        mOwnerName = bundle.getString(fieldPrefix + IColumns.OWNER_NAME);
        mIsOwner = bundle.getBoolean(fieldPrefix + IColumns.IS_OWNER);
        mCanClose = bundle.getBoolean(fieldPrefix + IColumns.CAN_CLOSE);
        mCanInvite = bundle.getBoolean(fieldPrefix + IColumns.CAN_INVITE);
        mCanLeave = bundle.getBoolean(fieldPrefix + IColumns.CAN_LEAVE);
        mLastUpdatedAtDate = mDateFormatter.fromLong(bundle.getLong(fieldPrefix + IColumns.LAST_UPDATED_AT));
        mUnreadCount = bundle.getInt(fieldPrefix + IColumns.UNREAD_COUNT);
        mHasUnread = bundle.getBoolean(fieldPrefix + IColumns.HAS_UNREAD);
        mLastPhotoId = bundle.getInt(fieldPrefix + IColumns.LAST_PHOTO_ID);
        mLastPhotoThumbnailUri = bundle.getString(fieldPrefix + IColumns.LAST_PHOTO_THUMBNAIL_URI);
        mAvatarUrl = bundle.getString(fieldPrefix + IColumns.AVATAR_URL);
        mCreatedAtDate = mDateFormatter.fromLong(bundle.getLong(fieldPrefix + IColumns.CREATED_AT));
        // These explicit defaults equal the ones Bundle uses anyway, so these three lines behave
        // like the ones above.
        mIsClosed = bundle.getBoolean(fieldPrefix + IColumns.IS_CLOSED, false);
        mMemberCount = bundle.getInt(fieldPrefix + IColumns.MEMBER_COUNT, 0);
        mInvitationCount = bundle.getInt(fieldPrefix + IColumns.INVITATION_COUNT, 0);
    }

    /**
     * getSimpleName yields "Conversation", so the prefix is "Conversation_" and a name field is
     * stored under "Conversation_name" rather than a bare "name".
     */
    private String createFieldPrefix() {
        return Conversation.class.getSimpleName() + "_";
    }

    @Override
    public void serialize(Intent intent) {
        // Mirrors toBundle on Intent extras, with the same prefixed keys and the same omission of
        // _ID.
        String fieldPrefix = this.createFieldPrefix();
        intent.putExtra(fieldPrefix + IColumns.CONVERSATION_ID, mConversationId);
        intent.putExtra(fieldPrefix + IColumns.NAME, mName);
        intent.putExtra(fieldPrefix + IColumns.OWNER_USER_ID, mOwnerUserId);
        intent.putExtra(fieldPrefix + IColumns.OWNER_USERNAME, mOwnerUsername);
        intent.putExtra(fieldPrefix + IColumns.OWNER_NAME, mOwnerName);
        intent.putExtra(fieldPrefix + IColumns.IS_OWNER, mIsOwner);
        intent.putExtra(fieldPrefix + IColumns.CAN_CLOSE, mCanClose);
        intent.putExtra(fieldPrefix + IColumns.CAN_INVITE, mCanInvite);
        intent.putExtra(fieldPrefix + IColumns.CAN_LEAVE, mCanLeave);
        intent.putExtra(fieldPrefix + IColumns.LAST_UPDATED_AT, mDateFormatter.longValueOf(mLastUpdatedAtDate));
        intent.putExtra(fieldPrefix + IColumns.UNREAD_COUNT, mUnreadCount);
        intent.putExtra(fieldPrefix + IColumns.HAS_UNREAD, mHasUnread);
        intent.putExtra(fieldPrefix + IColumns.LAST_PHOTO_ID, mLastPhotoId);
        intent.putExtra(fieldPrefix + IColumns.LAST_PHOTO_THUMBNAIL_URI, mLastPhotoThumbnailUri);
        intent.putExtra(fieldPrefix + IColumns.AVATAR_URL, mAvatarUrl);
        intent.putExtra(fieldPrefix + IColumns.CREATED_AT, mDateFormatter.longValueOf(mCreatedAtDate));
        intent.putExtra(fieldPrefix + IColumns.IS_CLOSED, mIsClosed);
        intent.putExtra(fieldPrefix + IColumns.MEMBER_COUNT, mMemberCount);
        intent.putExtra(fieldPrefix + IColumns.INVITATION_COUNT, mInvitationCount);
    }

    @Override
    public void deserialize(Intent intent) {
        String fieldPrefix = this.createFieldPrefix();
        // Unlike fromBundle, missing ids default to -1 here. serialize never writes _ID, so mId is
        // -1 after an Intent round trip, and an absent conversation id also gives -1 while other
        // numbers default to 0.
        mId = intent.getIntExtra(fieldPrefix + IColumns._ID, -1);
        mConversationId = intent.getIntExtra(fieldPrefix + IColumns.CONVERSATION_ID, -1);
        mName = intent.getStringExtra(fieldPrefix + IColumns.NAME);
        mOwnerUserId = intent.getIntExtra(fieldPrefix + IColumns.OWNER_USER_ID, 0);
        mOwnerUsername = intent.getStringExtra(fieldPrefix + IColumns.OWNER_USERNAME);
        mOwnerName = intent.getStringExtra(fieldPrefix + IColumns.OWNER_NAME);
        mIsOwner = intent.getBooleanExtra(fieldPrefix + IColumns.IS_OWNER, false);
        mCanClose = intent.getBooleanExtra(fieldPrefix + IColumns.CAN_CLOSE, false);
        mCanInvite = intent.getBooleanExtra(fieldPrefix + IColumns.CAN_INVITE, false);
        mCanLeave = intent.getBooleanExtra(fieldPrefix + IColumns.CAN_LEAVE, false);
        // An absent date key is passed to fromLong as 0.
        mLastUpdatedAtDate = mDateFormatter.fromLong(intent.getLongExtra(fieldPrefix + IColumns.LAST_UPDATED_AT, 0));
        mUnreadCount = intent.getIntExtra(fieldPrefix + IColumns.UNREAD_COUNT, 0);
        mHasUnread = intent.getBooleanExtra(fieldPrefix + IColumns.HAS_UNREAD, false);
        mLastPhotoId = intent.getIntExtra(fieldPrefix + IColumns.LAST_PHOTO_ID, 0);
        mLastPhotoThumbnailUri = intent.getStringExtra(fieldPrefix + IColumns.LAST_PHOTO_THUMBNAIL_URI);
        mAvatarUrl = intent.getStringExtra(fieldPrefix + IColumns.AVATAR_URL);
        mCreatedAtDate = mDateFormatter.fromLong(intent.getLongExtra(fieldPrefix + IColumns.CREATED_AT, 0));
        mIsClosed = intent.getBooleanExtra(fieldPrefix + IColumns.IS_CLOSED, false);
        mMemberCount = intent.getIntExtra(fieldPrefix + IColumns.MEMBER_COUNT, 0);
        mInvitationCount = intent.getIntExtra(fieldPrefix + IColumns.INVITATION_COUNT, 0);
    }

    //
    // Builder
    //

    public static class Builder extends AbstractBuilder<Conversation> {

        /**
         * Shared by every Builder in the process and changed only inside incrementId; the first
         * auto-incremented id is 6034.
         */
        private static int mConversationIdIndex = 6034;

        /**
         * Zero is accepted; only negative ids throw IllegalArgumentException.
         */
        public Builder withConversationId(int conversationId) {
            if (conversationId < 0) {
                throw new IllegalArgumentException("conversation");
            }
            // Every with-method calls init() before touching mBuilt; a new with-method should
            // follow the same order.
            init();
            mBuilt.mConversationId = conversationId;
            return this;
        }

        public Builder withName(String name) {
            // TextUtils.isEmpty rejects both null and "", so a name set through this method is
            // never empty.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name");
            }
            init();
            mBuilt.mName = name;
            return this;
        }

        /**
         * Assigns mId a locally generated value instead of a database key, e.g. successive calls
         * across all builders give 6034, 6035, 6036.
         */
        public Builder withAutoIncrementedId() {
            this.init();
            mBuilt.mId = Builder.incrementId();
            return this;
        }

        /**
         * Copies a network response field by field, and response itself must be non-null. Owner
         * and policy are required and throw IllegalArgumentException when null. A null last photo
         * only leaves mLastPhotoId at 0 and the thumbnail at null.
         */
        public Builder withConversationResponse(ConversationResponse response) {
            this.init();

            // conversation
            mBuilt.mConversationId = response.mConversationId;
            mBuilt.mName = response.mName;

            // owner info
            this.withOwner(response.mOwner);
            mBuilt.mIsOwner = response.mIsOwner;

            // policy
            this.withConversationPolicy(response.mPolicy);

            // metadata
            mBuilt.mLastUpdatedAtDate = response.mLastUpdateAtDate;
            mBuilt.mUnreadCount = response.mUnreadCount;
            mBuilt.mHasUnread = response.mHasUnread;
            this.withLastPhoto(response.mLastPhoto);
            // response.mOwner is dereferenced here without a check; withOwner has already thrown
            // if it was null, so this line must stay after that call. The avatar takes the
            // extra-small photo URL, or null when the owner has no avatar photo.
            mBuilt.mAvatarUrl = (response.mOwner.mAvatarPhoto != null
                    ? response.mOwner.mAvatarPhoto.getXSmallPhotoUrl()
                    : null);
            mBuilt.mCreatedAtDate = response.mCreatedAtDate;
            mBuilt.mIsClosed = response.mIsClosed;
            mBuilt.mMemberCount = response.mMemberCount;
            mBuilt.mInvitationCount = response.mInvitationCount;
            return this;
        }

        /**
         * Takes only id, username and name from the owner; the avatar URL is set separately in
         * withConversationResponse.
         */
        private Builder withOwner(PhotoOwner owner) {
            if (owner == null) {
                throw new IllegalArgumentException("userResponse");
            }
            this.init();
            mBuilt.mOwnerUserId = owner.mId;
            mBuilt.mOwnerUsername = owner.mUsername;
            mBuilt.mOwnerName = owner.mName;
            return this;
        }

        /**
         * Copies the three permission flags; a null policy throws instead of leaving them false.
         */
        private Builder withConversationPolicy(ConversationResponse.ConversationPolicy policy) {
            if (policy == null) {
                throw new IllegalArgumentException("policy");
            }
            this.init();
            mBuilt.mCanInvite = policy.mCanInvite;
            mBuilt.mCanLeave = policy.mCanLeave;
            mBuilt.mCanClose = policy.mCanClose;
            return this;
        }

        /**
         * Null is allowed and leaves both photo fields at their current values.
         */
        private Builder withLastPhoto(Photo photo) {
            if (photo != null) {
                this.init();
                mBuilt.mLastPhotoId = photo.mId;
                mBuilt.mLastPhotoThumbnailUri = photo.getUriThumbnailRemote();
            }
            return this;
        }

        @Override
        public Conversation createInstance() {
            return new Conversation();
        }

        /**
         * Returns the current counter and then advances it, e.g. it returns 6034 and leaves 6035.
         * The read and the increment run together under the Builder.class lock, so two threads
         * never receive the same id. The counter lives only in memory and starts again at 6034 in
         * a new process.
         */
        private static int incrementId() {
            // thread-safe
            synchronized (Builder.class) {
                final int retVal = mConversationIdIndex;
                mConversationIdIndex += 1;
                return retVal;
            }
        }
    }

    //
    // Column names implementation
    //

    public interface IColumns extends BaseColumns {
        /**
         * _ID ("_id") comes from BaseColumns. Each string here is at once the SQL column name, the
         * ContentValues key, the Cursor column name and the suffix of the Bundle and Intent keys,
         * so renaming one changes every format, and rows or extras written before no longer match.
         */
        String CONVERSATION_ID = "conversation_id";
        String NAME = "name";
        String OWNER_USER_ID = "owner_user_id";
        String OWNER_USERNAME = "owner_username";
        String OWNER_NAME = "owner_name";
        String IS_OWNER = "is_owner";
        String CAN_CLOSE = "can_close";
        String CAN_INVITE = "can_invite";
        String CAN_LEAVE = "can_leave";
        String LAST_UPDATED_AT = "last_updated_at";
        String UNREAD_COUNT = "unread_count";
        String HAS_UNREAD = "has_unread";
        String LAST_PHOTO_ID = "last_photo_id";
        String LAST_PHOTO_THUMBNAIL_URI = "last_photo_thumbnail_uri";
        String AVATAR_URL = "avatar_url";
        String CREATED_AT = "created_at";
        String IS_CLOSED = "is_closed";
        String MEMBER_COUNT = "member_count";
        String INVITATION_COUNT = "invitation_count";
    }
}
