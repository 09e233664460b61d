/*
 * Holds one conversation as mapped from JSON: counts of unread posts, members and invitations,
 * creation and update dates, photos for display, the owner, and a policy object of permission
 * flags.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoOwner;

import java.util.Date;

public class ConversationResponse {
	
	@Expose
	@SerializedName("id")
	public int					mConversationId = 0;
	
	@Expose
	@SerializedName("name")
	public String				mName = null;
	
	@Expose
	@SerializedName("unread_count")
	public int					mUnreadCount = 0;
	
	/**
	 * Sent as its own key alongside mUnreadCount; nothing here keeps the two consistent.
	 */
	@Expose
	@SerializedName("has_unread")
	public boolean				mHasUnread = false;
	
	@Expose
	@SerializedName("created_at")
	public Date					mCreatedAtDate;
	
	@Expose
	@SerializedName("updated_at")
	public Date					mLastUpdateAtDate;
	
	@Expose
	@SerializedName("member_count")
	public int					mMemberCount;
	
	@Expose
	@SerializedName("is_closed")
	public boolean				mIsClosed;
	
	@Expose
	@SerializedName("is_owner")
	public boolean				mIsOwner;
	
	@Expose
	@SerializedName("invitation_count")
	public int					mInvitationCount;
	
	@Expose
	@SerializedName("last_photo")
	public Photo				mLastPhoto = null;
	
	@Expose
	@SerializedName("avatar_photo")
	public Photo				mAvatarPhoto = null;
	
	@Expose
	@SerializedName("owner")
	public PhotoOwner			mOwner;
	
	/**
	 * Null when the JSON has no policy object, so check it before reading the flags.
	 */
	@Expose
	@SerializedName("policy")
	public ConversationPolicy	mPolicy;
	
	/**
	 * Each flag is false unless its key is present and true.
	 */
	public static class ConversationPolicy {
		@Expose
		@SerializedName("can_close")
		public boolean mCanClose;
		
		@Expose
		@SerializedName("can_leave")
		public boolean mCanLeave;
		
		@Expose
		@SerializedName("can_invite")
		public boolean mCanInvite;
	}

}
