/*
 * Holds one post in a conversation as mapped from JSON: its owner, message, photos, cover photo,
 * album name, unread flag, like count and creation date, plus a policy object with per-post
 * permission flags.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoOwner;

import java.util.Date;

public class ConversationPostResponse {

	@Expose
	@SerializedName("id")
	public int					mPostId = 0;
	
	/**
	 * Kept as a raw string; the values it can take are not checked here.
	 */
	@Expose
	@SerializedName("type")
	public String				mType;
	
	@Expose
	@SerializedName("owner")
	public PhotoOwner			mOwner = null;
	
	@Expose
	@SerializedName("message")
	public String				mMessage = null;
	
	@Expose
	@SerializedName("created_at")
	public Date					mCreatedAtDate;
	
	@Expose
	@SerializedName("conversation_id")
	public int					mConversationId = 0;
	
	@Expose
	@SerializedName("photos")
	public Photo[]				mPhotos = null;
    
    @Expose
    @SerializedName("cover_photo")
    public Photo                mCoverPhoto;

    @Expose
    @SerializedName("album_name")
    public String mAlbumName;

    @Expose
    @SerializedName("is_unread")
    public boolean              mIsUnread;

	
	/**
	 * Null when the JSON has no policy object, so callers must check it before reading the flags.
	 */
	@Expose
	@SerializedName("policy")
	public ConversationPostPolicy		mPolicy = null;

	@Expose
	@SerializedName("like_count")
	public int mLikeCount = 0;
	
	/**
	 * Each flag reads false when its key is missing, since the initializers set false and Gson
	 * leaves absent keys untouched.
	 */
	public static class ConversationPostPolicy {
		@Expose
		@SerializedName("can_delete")
		public boolean mCanDelete = false;

		@Expose
		@SerializedName("can_like")
		public boolean mCanLike = false;

		@Expose
		@SerializedName("can_unlike")
		public boolean mCanUnlike = false;
	}
	
}
