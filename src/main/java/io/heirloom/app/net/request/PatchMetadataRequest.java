/*
 * Updates a photo's metadata by POSTing, with a PATCH method override, the description, backdated
 * time, location and tags copied from a Photo, and parses the reply as a Photo. The body is built
 * once in the constructor, so a later reassignment of the Photo's fields is not sent. The location
 * object and the tag array, however, are the same instances the Photo holds. Apart from the
 * authority, no content-provider hook is overridden.
 */
package io.heirloom.app.net.request;

import android.util.Log;

import com.android.volley.Response;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class PatchMetadataRequest extends GsonRequest<Photo>
{
	private User mAuthUser = null;
	private Photo mPhoto = null;
	/**
	 * Filled in once at construction and returned unchanged by getGsonPostBody.
	 */
	private PostBody mPostBody = null;

	public PatchMetadataRequest(String url, User authUser, Photo photo, Response.Listener<Photo> listener, Response.ErrorListener errorListener, ContentProviderOperationsListener cpListener)
	{
		super(Method.POST, url, Photo.class, listener, errorListener, cpListener);

		mAuthUser = authUser;
		mPostBody = new PostBody();
		mPhoto = photo;

		// The photo must be non-null here, because its fields are read immediately.
		mPostBody.mDescription = mPhoto.mDescription;
		mPostBody.mTakenDate = mPhoto.mTakenDate;
		mPostBody.mLocation = mPhoto.mLocation;
		mPostBody.mTags = mPhoto.mTags;

		// Location is null-checked before its name is read, while unset description, time or tags
		// print as null.
		Log.d("PatchMetadataRequest", "description=[" + mPostBody.mDescription + "] backdated_time=[" + mPostBody.mTakenDate + "] location=[" + (mPostBody.mLocation != null ? mPostBody.mLocation.mName : null) + "] tag_list=[" + mPostBody.mTags + "]");
	}

	/**
	 * @see com.android.volley.Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders()
	{
		HashMap<String, String> retVal = new HashMap<String, String>();
		retVal.put("X-HTTP-Method-Override", "PATCH");
		// Header insertion order differs from the other patch requests, which has no effect on the
		// HashMap.
		retVal.put("X-User-Token", mAuthUser.mAuthenticationToken);
		retVal.put("Content-Type", "application/json");
		return retVal;
	}

	/**
	 * @see com.android.volley.Request#getBodyContentType()
	 */
	@Override
	public String getBodyContentType()
	{
		return "application/json; charset=" + getParamsEncoding();
	}

	/**
	 * @see io.heirloom.app.net.GsonRequest#getGsonPostBody()
	 */
	@Override
	public Object getGsonPostBody()
	{
		// Returns the same instance on every call, so each send uses the values captured at
		// construction.
		return mPostBody;
	}

	/**
	 * @see io.heirloom.app.net.GsonRequest#onCreateContentProviderAuthority()
	 */
	@Override
	protected String onCreateContentProviderAuthority()
	{
		return "io.heirloom.photos";
	}

	/**
	 * Private data structures
	 */
	private static class PostBody
	{
		@Expose
		@SerializedName("description")
		public String mDescription = null;

		/**
		 * The photo's taken date goes out under the key backdated_time.
		 */
		@Expose
		@SerializedName("backdated_time")
		public String mTakenDate = null;

		@Expose
		@SerializedName("location")
		public Photo.Location mLocation = null;

		/**
		 * The tags are serialized as a JSON array of strings under tag_list.
		 */
		@Expose
		@SerializedName("tag_list")
		public String[] mTags = null;
	}
}
