/*
 * Carries only photo ids, read from the photo_ids JSON array, not full photo objects.
 */
package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotosListResponse {

	@Expose
	@SerializedName("photo_ids")
	public int[]				mPhotos 	= null;

}
