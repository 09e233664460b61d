/*
 * Holds one album as Gson maps it from a JSON object by the serialized names: its id, name, cover
 * photo, photo count, creation date and a nested policy of permission flags.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.content.Photo;

import java.util.Date;

public class AlbumResponse {

	@Expose
	@SerializedName("id")
	public int						mAlbumId 		= 0;
	
	@Expose
	@SerializedName("name")
	public String					mName 			= null;
	
	@Expose
	@SerializedName("cover_photo")
	public Photo					mCoverArtPhoto	= null;
	
	@Expose
	@SerializedName("photo_count")
	public int						mPhotoCount 	= 0;
	
	@Expose
	@SerializedName("created_at")
	public Date						mCreatedAtDate;
	
	@Expose
	@SerializedName("policy")
	public AlbumPolicy				mPolicy 		= null;
	
	/**
	 * Carries the album's permission flag; mCanAdd reads false when the can_add key is absent.
	 */
	public static class AlbumPolicy {
		@Expose
		@SerializedName("can_add")
		public boolean mCanAdd;
	}
	
}
