package io.heirloom.app.net.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * All three strings stay null when their keys are absent.
 */
public class ShareResponse {
	
	@Expose
	@SerializedName("obfuscated_id")
	public String				mObfuscatedId = null;
	
	@Expose
	@SerializedName("subject")
	public String				mSubject = null;
	
	@Expose
	@SerializedName("body")
	public String				mBody = null;

}
