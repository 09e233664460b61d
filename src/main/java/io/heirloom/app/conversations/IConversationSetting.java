/*
 * Names the columns of a conversation setting row and requires each setting to report its type.
 */
package io.heirloom.app.conversations;

import android.provider.BaseColumns;

public interface IConversationSetting {

	public static interface IColumns extends BaseColumns {
		public static final String CONVERSATION_ID = "conversation_id";
		public static final String SETTING_TYPE = "setting_type";
	}

	public String getType();
}
