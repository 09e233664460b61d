/*
 * Holds an unread count and a separate unread_count_plus flag; both keep their zero or false
 * defaults when absent.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConversationsSummaryResponse {

	@Expose
	@SerializedName("unread_count")
	public int					mUnreadCount = 0;

    @Expose
    @SerializedName("unread_count_plus")
    public boolean              mUnreadCountPlus = false;

}
