/*
 * Carries only album ids, read from the album_ids JSON array, not full album objects.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AlbumsListResponse {

	@Expose
	@SerializedName("album_ids")
	public int[]				mAlbums = null;
	
}
