/*
 * Holds one invitation as mapped from JSON: how and to whom it was sent, its token, the
 * conversation it belongs to, the sending and receiving users, and revoke and accept permissions.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.PhotoOwner;

public class InvitationResponse {

	@Expose
	@SerializedName("id")
	public int mInvitationId = 0;
	
	@Expose
	@SerializedName("state")
	public String mState = null;
	
	@Expose
	@SerializedName("name")
	public String mName = null;
	
	/**
	 * Paired with mContactMethodValue, which carries the value for the method named here.
	 */
	@Expose
	@SerializedName("contact_method")
	public String mContactMethod = null;
	
	@Expose
	@SerializedName("contact_value")
	public String mContactMethodValue = null;
	
	@Expose
	@SerializedName("token")
	public String mToken = null;
	
	@Expose
	@SerializedName("conversation_id")
	public int mConversationId = 0;
	
	@Expose
	@SerializedName("to")
	public PhotoOwner mToUser = null;
	
	@Expose
	@SerializedName("from")
	public PhotoOwner mFromUser = null;
	
	@Expose
	@SerializedName("policy")
	public InvitationPolicy mPolicy = null;
	
	/**
	 * Both flags default to false when their keys are absent.
	 */
	public static class InvitationPolicy {
		@Expose
		@SerializedName("can_revoke")
		public boolean mCanRevoke = false;
		
		@Expose
		@SerializedName("can_accept")
		public boolean mCanAccept = false;
	}
	
}
