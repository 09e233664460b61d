/*
 * Fetches one shared photo with a GET that adds no user token header of its own, then records it
 * as a single insert under the photos authority. Unlike the photos list request, it builds the
 * photo's content values by hand. It also adds no user-photo row, so the stored photo is not tied
 * to any user. A response without a photo produces no operations.
 */
package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.response.ObfuscatedShareResponse;

import java.util.ArrayList;

/**
 * Represents a request for an obfuscated photos response
 */
public class QueryObfuscatedRequest extends GsonRequest<ObfuscatedShareResponse> {

  // Members ///////////////////////////////////////////
  private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

  // Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public QueryObfuscatedRequest(
      String uri,
      Response.Listener<ObfuscatedShareResponse> listener,
      Response.ErrorListener errorListener,
      ContentProviderOperationsListener operationsListener)
  {
		// No User is taken, so getHeaders is not overridden here.
		super(Request.Method.GET, uri, ObfuscatedShareResponse.class,
      listener, errorListener, operationsListener);
	}

	// Overrides /////////////////////////////////////////
  @Override
  protected String onCreateContentProviderAuthority() {
    return "io.heirloom.photos";
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
    ObfuscatedShareResponse responseData)
  {
    ArrayList<ContentProviderOperation> retVal = new ArrayList<>();

    if (responseData.mPhoto != null) {
      addOperationForPhoto(retVal, responseData.mPhoto);
    }

    return retVal;
  }

  private void addOperationForPhoto(
    final ArrayList<ContentProviderOperation> ops,
    final Photo photo)
  {
    // the orientation is always stored as a fixed value here
    ContentValues cv = new ContentValues();
    // Only these six columns go into the values; any other photo column is absent from the insert.
    cv.put("photo_id", photo.mPhotoId);
    cv.put("uri_thumbnail_remote", photo.getUriThumbnailRemote());
    cv.put("uri_original_remote", photo.getUriOriginalRemote());
    cv.put("orientation", 2);
    // The created date goes through the formatter to become a long, while the taken date is stored
    // exactly as the response gave it.
    cv.put("created_date", mDateFormatter.longValueOf(photo.mCreatedAtDate));
    cv.put("taken_date", photo.mTakenDate);

    // create the operation
    Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();
    addInsertOperation(ops, uri, cv);
  }

} // end class
