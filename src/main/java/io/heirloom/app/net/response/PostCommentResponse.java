/*
 * Holds one comment on a post: its id, the owning user, the message text and the id of the post it
 * belongs to.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.PhotoOwner;

public class PostCommentResponse {
	@Expose
	@SerializedName("id")
	public int mCommentId = 0;
	
	@Expose
	@SerializedName("owner")
	public PhotoOwner mOwner = null;
	
	@Expose
	@SerializedName("message")
	public String mMessage = null;
	
	@Expose
	@SerializedName("post_id")
	public int mPostId = 0;
}
