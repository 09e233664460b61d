/*
 * Holds the id and state of an invitation; mState reads pending unless the JSON supplies a state.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ContactInvitationResponse {

	@Expose
	@SerializedName("id")
	public int					mInvitationId = 0;
	
	@Expose
	@SerializedName("state")
	public String				mState = "pending";
	
}
