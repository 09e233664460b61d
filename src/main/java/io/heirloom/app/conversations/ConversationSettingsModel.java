/*
 * Builds the rows of a conversation's settings screen as a MatrixCursor that a cursor-based list
 * can consume. createCursor first assembles ConversationSetting models in display order, then
 * copies each model's fields into one cursor row. Each row takes a new id from the shared Builder
 * counter, so ids differ between rows and between calls.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import io.heirloom.app.R;
import io.heirloom.app.content.Conversation;

import java.util.ArrayList;
import java.util.Collection;

public class ConversationSettingsModel {

    private static final boolean SHOULD_SHOW_ACTIONS_IN_LIST = false;

    /**
     * The order here must match the value order in createCursorFromRowModels, because
     * MatrixCursor.addRow maps values to columns by position.
     */
    private static final String[] CONVERSATION_SETTINGS_COLUMNS = new String[]{
            ConversationSetting.IColumns._ID,
            ConversationSetting.IColumns.SETTING_TYPE,
            ConversationSetting.IColumns.CONVERSATION_ID,
            ConversationSetting.IColumns.ACTION_TYPE,
            ConversationSetting.IColumns.HEADER_TEXT_RES_ID,
            ConversationSetting.IColumns.MEMBER_COUNT,
            ConversationSetting.IColumns.CONVERSATION_LABEL
    };

    /**
     * conversation must be non-null, since withConversation throws IllegalArgumentException on
     * null.
     */
    public Cursor createCursor(Context context, Conversation conversation) {
        Collection<ConversationSetting> rowModels = createRowModels(context, conversation);
        return createCursorFromRowModels(rowModels);
    }

    /**
     * Yields four rows in this order: group-label header, label row, members header and members
     * summary. A conversation with mCanInvite set adds a fifth add-member row at the end.
     */
    private Collection<ConversationSetting> createRowModels(Context context, Conversation conversation) {
        ArrayList<ConversationSetting> retVal = new ArrayList<>();

        ConversationSetting headerLabelGroup = createSettingHeader(R.string.conversation_setting_header_group_label);
        retVal.add(headerLabelGroup);

        ConversationSetting labelGroupValue = new ConversationSetting.Builder()
                .withAutoIncrementedId()
                .withConversation(conversation)
                .withType(ConversationSetting.IType.CONVERSATION_LABEL)
                .build();
        retVal.add(labelGroupValue);

        ConversationSetting headerConversationMembers = createSettingHeader(R.string.conversation_setting_header_members);
        retVal.add(headerConversationMembers);

        ConversationSetting membersSummary = new ConversationSetting.Builder()
                .withAutoIncrementedId()
                .withConversation(conversation)
                .withType(ConversationSetting.IType.MEMBERS_SUMMARY)
                .build();
        retVal.add(membersSummary);

        if (conversation.mCanInvite) {
            ConversationSetting addMembers = new ConversationSetting.Builder()
                    .withAutoIncrementedId()
                    .withConversation(conversation)
                    .withType(ConversationSetting.IType.ADD_MEMBER)
                    .build();
            retVal.add(addMembers);
        }

        return retVal;
    }

    private Cursor createCursorFromRowModels(Collection<ConversationSetting> rowModels) {
        MatrixCursor retVal = new MatrixCursor(CONVERSATION_SETTINGS_COLUMNS);
        for (ConversationSetting setting : rowModels) {
            Object[] columnValues = new Object[]{
                    setting.mId,
                    setting.mSettingType,
                    setting.mConversationId,
                    setting.mActionType,
                    setting.mHeaderTextResId,
                    setting.mMemberCount,
                    setting.mConversationLabel
            };

            retVal.addRow(columnValues);
        }

        return retVal;
    }

    /**
     * Header rows carry only a string resource id and their type; the conversation columns stay at
     * 0 or null.
     */
    private ConversationSetting createSettingHeader(int headerResId) {
        return new ConversationSetting.Builder()
                .withAutoIncrementedId()
                .withHeader(headerResId)
                .build();
    }

    /**
     * Action rows combine the conversation fields with an action type, and withAction also sets
     * the row type to CONVERSATION_ACTION.
     */
    private ConversationSetting createAction(Conversation conversation, int actionType) {
        return new ConversationSetting.Builder()
                .withAutoIncrementedId()
                .withConversation(conversation)
                .withAction(actionType)
                .build();
    }
}
