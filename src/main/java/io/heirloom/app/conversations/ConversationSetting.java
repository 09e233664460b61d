/*
 * Describes one row of the conversation settings list as an in-memory model that round-trips
 * through ContentValues and through Cursor columns named in IColumns. It has no table: the three
 * table methods throw IllegalStateException. Rows are assembled with the nested Builder, whose
 * with-methods fill fields and set the row type. Its auto-incremented ids come from one counter
 * shared by all builders in the process. mSettingType holds an IType value and mActionType an
 * IActionType value.
 */
package io.heirloom.app.conversations;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.Conversation;

public class ConversationSetting implements IContentProviderModel {

    /**
     * Row kinds stored in mSettingType; withHeader and withAction set their own kind, and the
     * others are set through withType.
     */
    public interface IType {
        int CONVERSATION_LABEL = 0;
        int CONVERSATION_HEADER = 1;
        int CONVERSATION_ACTION = 2;
        int ADD_MEMBER = 3;
        int MEMBERS_SUMMARY = 4;
    }

    /**
     * Values for mActionType; NONE equals the field's default of 0, so rows built without
     * withAction carry NONE.
     */
    public interface IActionType {
        static final int NONE = 0;
        static final int LEAVE_GROUP = 1;
        static final int CLOSE_GROUP = 2;
        static final int DELETE_GROUP = 3;
    }

    /**
     * Column names shared by toContentValues, initFrom and fromCursor; _ID comes from BaseColumns.
     */
    public interface IColumns extends BaseColumns {
        static final String SETTING_TYPE = "setting_type";
        static final String CONVERSATION_ID = "conversation_id";
        static final String ACTION_TYPE = "action_type";
        static final String HEADER_TEXT_RES_ID = "header_text_res_id";
        static final String MEMBER_COUNT = "member_count";
        static final String CONVERSATION_LABEL = "conversation_label";
    }

    /**
     * Fields default to 0 or null, which is what a row keeps in columns its kind does not use; a
     * header row, for example, has conversation id 0.
     */
    public int mId = 0;
    public int mSettingType = 0;
    public int mConversationId = 0;
    public int mActionType = 0;
    public int mHeaderTextResId = 0;
    public int mMemberCount = 0;
    public String mConversationLabel = null;

    /**
     * No table backs this model, so each schema accessor throws instead of returning SQL.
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

        retVal.put(IColumns._ID, mId);
        retVal.put(IColumns.SETTING_TYPE, mSettingType);
        retVal.put(IColumns.CONVERSATION_ID, mConversationId);
        retVal.put(IColumns.ACTION_TYPE, mActionType);
        retVal.put(IColumns.HEADER_TEXT_RES_ID, mHeaderTextResId);
        retVal.put(IColumns.MEMBER_COUNT, mMemberCount);
        retVal.put(IColumns.CONVERSATION_LABEL, mConversationLabel);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // getAsInteger returns null for a missing or unconvertible value, and unboxing that into
        // these int fields throws NullPointerException, so every integer key must be present; only
        // the label may be null.
        mId = cv.getAsInteger(IColumns._ID);
        mSettingType = cv.getAsInteger(IColumns.SETTING_TYPE);
        mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
        mActionType = cv.getAsInteger(IColumns.ACTION_TYPE);
        mHeaderTextResId = cv.getAsInteger(IColumns.HEADER_TEXT_RES_ID);
        mMemberCount = cv.getAsInteger(IColumns.MEMBER_COUNT);
        mConversationLabel = cv.getAsString(IColumns.CONVERSATION_LABEL);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Builds a fresh instance from the cursor's current row and leaves this one untouched;
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent.
        ConversationSetting retVal = new ConversationSetting();

        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mSettingType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SETTING_TYPE));
        retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));
        retVal.mActionType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ACTION_TYPE));
        retVal.mHeaderTextResId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.HEADER_TEXT_RES_ID));
        retVal.mMemberCount = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.MEMBER_COUNT));
        retVal.mConversationLabel = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_LABEL));

        return retVal;
    }

    @Override
    public void dump(String tag, String label) {
        Log.d(tag, label + " dump: start");
        Log.d(tag, label + " dump: mId=[" + mId + "]");
        Log.d(tag, label + " dump: mSettingType=[" + mSettingType + "]");
        Log.d(tag, label + " dump: mConversationId=[" + mConversationId + "]");
        Log.d(tag, label + " dump: mActionType=[" + mActionType + "]");
        Log.d(tag, label + " dump: mHeaderTextResId=[" + mHeaderTextResId + "]");
        Log.d(tag, label + " dump: mMemberCount=[" + mMemberCount + "]");
        Log.d(tag, label + " dump: mConversationLabel=[" + mConversationLabel + "]");
        Log.d(tag, label + " dump: end");
    }

    public static class Builder extends AbstractBuilder<ConversationSetting> {

        /**
         * Each with-method calls init() before writing mBuilt, so any of them can start a chain.
         */
        public Builder withAutoIncrementedId() {
            init();
            mBuilt.mId = incrementConversationSettingIndex();
            return this;
        }

        /**
         * Zero is accepted and only negative ids are rejected; the row type becomes
         * CONVERSATION_HEADER.
         */
        public Builder withHeader(int labelResId) {
            if (labelResId < 0) {
                throw new IllegalArgumentException("label");
            }

            init();
            mBuilt.mHeaderTextResId = labelResId;
            return withType(IType.CONVERSATION_HEADER);
        }

        /**
         * Sets the type to CONVERSATION_ACTION, which a later withType call would replace because
         * the last type written wins.
         */
        public Builder withAction(int actionType) {
            init();
            mBuilt.mActionType = actionType;
            return withType(IType.CONVERSATION_ACTION);
        }

        /**
         * Copies the id, name and member count but not a type, so callers follow it with withType
         * or withAction.
         */
        public Builder withConversation(Conversation conversation) {
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            init();
            mBuilt.mConversationId = conversation.mConversationId;
            mBuilt.mConversationLabel = conversation.mName;
            mBuilt.mMemberCount = conversation.mMemberCount;

            return this;
        }

        public Builder withType(int type) {
            init();
            mBuilt.mSettingType = type;
            return this;
        }

        @Override
        public ConversationSetting createInstance() {
            return new ConversationSetting();
        }

        private static int incrementConversationSettingIndex() {
            // Locks on the Builder class so concurrent builders never get the same id. It returns
            // the current value and then increments it, so the first call yields 50343 and the
            // next 50344.
            synchronized (Builder.class) {
                int retVal = mConversationSettingIndex;
                mConversationSettingIndex++;
                return retVal;
            }
        }

        /**
         * Shared by every Builder instance for the life of the process, so ids keep rising across
         * separate settings cursors.
         */
        private static int mConversationSettingIndex = 50343;
    }
}
