package io.heirloom.app.net.request;

import android.content.ContentProviderOperation;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.UserPhoto;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a request for a photos response
 */
public class QueryPhotosRequest extends GsonRequest<Photo[]> {

// Constants /////////////////////////////////////////
  private static final boolean DEBUG = false;
  private static final String LOG_TAG = QueryPhotosRequest.class.getSimpleName();

// Members ///////////////////////////////////////////
  private User mUser = null;
  private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();

// Constructors //////////////////////////////////////
	/**
	 * see {@link GsonRequest} constructor for more information on constructor arguments
	 */
	public QueryPhotosRequest(
    String uri,
    User user,
    Response.Listener<Photo[]> listener,
    Response.ErrorListener errorListener,
    ContentProviderOperationsListener operationsListener)
  {
		// The response must be a top-level JSON array of photos.
		super(Request.Method.GET, uri, Photo[].class,
      listener, errorListener, operationsListener);

    mUser = user;
	}

// Overrides /////////////////////////////////////////
  @Override
  public Map<String, String> getHeaders() {
    HashMap<String,String> retVal = new HashMap<String, String>();
    retVal.put("Content-Type", "application/json");
    retVal.put("X-User-Token", mUser.mAuthenticationToken);
    return retVal;
  }

  @Override
  protected String onCreateContentProviderAuthority() {
    return "io.heirloom.photos";
  }

  @Override
  protected ArrayList<ContentProviderOperation> onCreateContentProviderOperationsFromResponseData(
    Photo[] responseData)
  {
    ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

    // iterate over each of the response's photos, creating the content values for content provider
    // insert operation
    int orderIndex = getStartOrderIndex();
    // The order index starts at getStartOrderIndex() and advances only for photos that are added.
    // For example, a start of 20 with photos ready, processing, ready gives indices 20 and 21,
    // with no gap.
    for (Photo photo : responseData) {
      // if the photo is not to be added...
      if (!shouldAddPhoto(photo)) {
        // A skipped photo writes neither a photo row nor a user-photo row.
        continue;
      }

      // create the operations for the photo and user photo
      addOperationForPhoto(retVal, photo);
      // The photo row is added before the user-photo row that refers to it.
      addOperationForUserPhoto(retVal, photo, orderIndex);

      // increment order index for next photo in the list
      ++orderIndex;
    }

    return retVal;
  }

  /**
   * Determines whether a photo is included in the operations
   *
   * @param photo the photo bean
   * @return true iff the photo has finished processing
   */
  private boolean shouldAddPhoto(Photo photo) {
    // The match is exact and case-sensitive. mProcessingState must not be null, or this throws.
    return photo.mProcessingState.equals("ready");
  }

  private void addOperationForPhoto(
    final ArrayList<ContentProviderOperation> ops,
    final Photo photo
    )
  {
    // create the operation
    Uri uri = PhotosContentProvider.buildContentUriPhotosInsertOrReplace();
    addInsertOperation(ops, uri, photo.toContentValues(true));
  }

  private void addOperationForUserPhoto(
      final ArrayList<ContentProviderOperation> ops,
      final Photo photo,
      final int orderIndex
      )
  {
    // create the object
    UserPhoto userPhoto = new UserPhoto();
    // This ties the photo to mUser at its position in this response.
    userPhoto.mPhotoId = photo.mPhotoId;
    userPhoto.mUserId = mUser.mUserId;
    userPhoto.mOrderIndex = orderIndex;

    // create the operation
    Uri uri = PhotosContentProvider.buildContentUriUserPhotosInsertOrReplace(mUser.mUserId);
    addInsertOperation(ops, uri, userPhoto.toContentValues());
  }

} // end class
