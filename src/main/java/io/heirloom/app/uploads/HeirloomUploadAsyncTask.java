/*
 * Drives one photo upload as a state machine run in doInBackground. Each pass of the loop
 * dispatches on mUploadTaskState to an onState handler, which does its step and calls setState to
 * pick the next state. The usual path is START, RESERVE_PHOTO_ID and its wait, the upload to the
 * uploader (left to subclasses), GOT_RESPONSE_FROM_UPLOADER, the handshake request and its wait,
 * GOT_HANDSHAKE_RESPONSE, COMPLETED and END. ERROR and CANCELLED both lead to COMPLETED. Volley
 * listeners on other threads set the state under this object's monitor, and that wakes the loop
 * while it is blocked in waitForNotification.
 */
package io.heirloom.app.uploads;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.Upload;
import io.heirloom.app.content.UserPhoto;
import io.heirloom.app.net.PlatformManager;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PatchPhotoRequest;

import java.io.File;

public abstract class HeirloomUploadAsyncTask extends UploadAsyncTask {

  protected static final boolean DEBUG = false;

  private static final String LOG_TAG = HeirloomUploadAsyncTask.class.getSimpleName();

  // the maximum allowable length for error strings sent
  // in upload analytics events.
  private static final int MAX_ERROR_MESSAGE_LEN = 100;

  // Define the state machine for uploads
  protected interface IUploadTaskStates
  {
    public static final int START = 0;
    public static final int ERROR = 1;
    public static final int CANCELLED = 2;
    public static final int RESERVE_PHOTO_ID = 3;
    public static final int WAITING_FOR_PHOTO_ID_RESPONSE = 4;
    public static final int UPLOAD_PHOTO_TO_UPLOADER = 5;
    public static final int WAITING_FOR_RESPONSE_FROM_UPLOADER = 6;
    public static final int GOT_RESPONSE_FROM_UPLOADER = 7;
    public static final int PERFORM_HANDSHAKE_WITH_HEIRLOOM = 8;
    public static final int WAITING_FOR_HANDSHAKE_RESPONSE = 9;
    public static final int GOT_HANDSHAKE_RESPONSE = 10;
    public static final int COMPLETED = 11;
    /**
     * END has no case in the switch; it is the only state the loop exits on.
     */
    public static final int END = 12;
  }

  /**
   * ChunkedUploadAsyncTask skips a progress notification unless the percentage has risen by at
   * least this much since the last one it sent.
   */
  protected static final long MIN_PERCENTAGE_FOR_PROGRESS_UPDATE = 10; //10%
  protected static final long HANDSHAKE_DELAY = 0;
  protected Photo mPhoto = null;
  /**
   * Written through setState from both the loop thread and listener threads.
   */
  protected int mUploadTaskState = IUploadTaskStates.START;
  /**
   * Set by the handshake callbacks just before they move to GOT_HANDSHAKE_RESPONSE, and read there
   * to choose between ERROR and COMPLETED.
   */
  protected boolean mHandshakeSucceeded = false;
  protected long mPreviousUpdatePercentage = 0;
  protected File mSrcFile = null;
  protected boolean mUploadSucceeded = false;
  protected long mBytesUploaded = 0;
  protected PlatformManager mPlatformManager = null;

  public HeirloomUploadAsyncTask(Context context, Uri uri) {
    super(context, uri);

    mPlatformManager = new PlatformManager(context, false);
  }

  public boolean hasUploadedAllContent() {
    // Needs mSrcFile, which is null until onStateStart sets it.
    return mBytesUploaded >= mSrcFile.length();
  }

  @Override
  public void cancel() {
    // Only sets the state; the notify in setState wakes the loop if it is waiting, and the next
    // pass reports the cancellation.
    setState(IUploadTaskStates.CANCELLED);
  }

  protected String getLogTag() {
    return this.getClass().getSimpleName();
  }

  protected String getS3StorageDestination(Context context, Photo photo) {
    // For example, storage key abc gives android-uploads/abc; ChunkedUploadAsyncTask overrides
    // this and uses the uploads/ prefix.
    String s3StorageDestination = "android-uploads/" + photo.mStorageKey;

    return s3StorageDestination;
  }

  protected synchronized void setState(int newState) {
    mUploadTaskState = newState;
    // Wakes the loop thread if it is blocked in waitForNotification on this same monitor.
    this.notify();
  }

  @Override
  protected Void doInBackground(Void... voids) {

    while(true) {
      try {
        // Each handler either sets a new state or, in a waiting state, blocks until a callback
        // does. If a wait ends with the state unchanged, the next pass simply waits again.
        switch (mUploadTaskState) {

          case IUploadTaskStates.START: {
            onStateStart();
            break;
          }

          case IUploadTaskStates.ERROR: {
            onStateError();
            break;
          }

          case IUploadTaskStates.CANCELLED: {
            onStateCancelled();
            break;
          }

          case IUploadTaskStates.RESERVE_PHOTO_ID: {
            onStateReservePhotoId();
            break;
          }

          case IUploadTaskStates.WAITING_FOR_PHOTO_ID_RESPONSE: {
            onStateWaitingForPhotoIdResponse();
            break;
          }

          case IUploadTaskStates.UPLOAD_PHOTO_TO_UPLOADER: {
            onStateUploadPhotoToUploader();
            break;
          }

          case IUploadTaskStates.WAITING_FOR_RESPONSE_FROM_UPLOADER: {
            onStateWaitingForResponseFromUploader();
            break;
          }

          case IUploadTaskStates.GOT_RESPONSE_FROM_UPLOADER: {
            onStateGotResponseFromUploader();
            break;
          }

          case IUploadTaskStates.PERFORM_HANDSHAKE_WITH_HEIRLOOM: {
            onStatePerformHandshakeWithHeirloom();
            break;
          }

          case IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE: {
            onStateWaitingForHandshakeResponse();
            break;
          }

          case IUploadTaskStates.GOT_HANDSHAKE_RESPONSE: {
            onStateGotHandshakeResponse();
            break;
          }

          case IUploadTaskStates.COMPLETED: {
            onStateCompleted();
            break;
          }
        }

        if (mUploadTaskState == IUploadTaskStates.END) {
          break;
        }

      } catch (Throwable t) {
        // Any exception from a handler becomes ERROR, which reports the error and then goes
        // through COMPLETED to END.
        setState(IUploadTaskStates.ERROR);
      }
    }
    return null;
  }

  abstract protected void onStateGotResponseFromUploader();

  abstract protected void onStateWaitingForResponseFromUploader();

  abstract protected void onStateUploadPhotoToUploader();

  /**
   * The state is checked under the monitor before waiting, so a callback that already changed the
   * state is not missed and no wait happens. There is no loop around wait; a wake-up that leaves
   * the state unchanged returns here, and the main loop calls this again.
   */
  protected synchronized void waitForNotification() {
    try {
      if (mUploadTaskState == IUploadTaskStates.WAITING_FOR_PHOTO_ID_RESPONSE
          || mUploadTaskState == IUploadTaskStates.WAITING_FOR_RESPONSE_FROM_UPLOADER
          || mUploadTaskState == IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE) {
        this.wait();
      }
    } catch (InterruptedException e) {
      // An interrupt only returns early, and the main loop re-enters the waiting handler if the
      // state is unchanged.
      e.printStackTrace();
    }
  }

  protected PlatformOption getCurrentPlatform(Context context) {
    PlatformOption platformOption = mPlatformManager.getSelectedPlatform(context);
    if (platformOption == null) {
      // When this runs inside the main loop, the exception is caught there and turned into ERROR.
      throw new IllegalStateException("onStateUploadPhotoToUploader: invalid platform");
    }
    return platformOption;
  }

  /**
   * Sets ERROR itself whenever it returns false, so callers only need to return.
   */
  protected boolean srcFileIsValid()
  {
    boolean isValid = true;
    if (mSrcFile == null) {
      isValid = false;
      setState(IUploadTaskStates.ERROR);
    } else if (!mSrcFile.exists()) {
      isValid = false;
      setState(IUploadTaskStates.ERROR);
    }

    return isValid;
  }

  protected boolean contextIsValid(Context context)
  {
    boolean isValid = true;
    if (context == null) {
      isValid = false;
      setState(IUploadTaskStates.ERROR);
    }
    return isValid;
  }

  protected void onStateStart() {

    // Reported before any check, so a start that then fails still reports started, followed by the
    // error.
    notifyUploadStarted();

    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    Upload upload = queryUpload(context, mPayloadUri);

    // get the photo object for this upload, we'll need it later
    Uri photoUri = Uri.parse(upload.mPhotoUri);
    mPhoto = queryPhoto(context, photoUri);
    if (mPhoto == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    // make sure the file exists
    AppHandles.getPhotoLibrary(context);
    // mSrcFile is the photo's original local file; the upload states read their bytes from it.
    mSrcFile = PhotoLibrary.fileFromUriString(mPhoto.mUriOriginalLocal);
    if (mSrcFile.exists() == false) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    setState(IUploadTaskStates.RESERVE_PHOTO_ID);
  }

  protected void onStateWaitingForPhotoIdResponse() {
    waitForNotification();
  }

  protected void onStateReservePhotoId() {
    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    Request request = null;
    RequestBuilder rb = AppHandles.getRequestBuilder(context);
    try {
      // Posts a photo with no details only to reserve a server photo id; the listener continues
      // the flow.
      request = rb.buildRequestPostPhoto(
        context,
        null,
        null,
        new Response.Listener<Photo>() {
          @Override
          public void onResponse(Photo response) {
            onReservePhotoIdResponse(response);
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            onReservePhotoIdErrorResponse(error);
          }
        }
      );
    } catch (UserNotAuthenticatedException e) {
      // not much we can do here
    }

    // The state is set before the request is queued. If a quick response set
    // UPLOAD_PHOTO_TO_UPLOADER first, setting it here afterwards would overwrite that state and
    // leave the loop waiting with nothing left to wake it.
    setState(IUploadTaskStates.WAITING_FOR_PHOTO_ID_RESPONSE);
    RequestQueue rq = AppHandles.getRequestQueue(context);
    rq.add(request);
  }

  protected void onStateError() {
    // The error path also passes through COMPLETED, so listeners get the error report followed by
    // a completion report.
    notifyUploadError();
    setState(IUploadTaskStates.COMPLETED);
  }

  protected void onStateCancelled() {
    notifyUploadCancelled();
    setState(IUploadTaskStates.COMPLETED);
  }

  protected void onStateCompleted() {
    notifyUploadCompleted();
    setState(IUploadTaskStates.END);
  }

  protected void onStatePerformHandshakeWithHeirloom() {

    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    String destination = getS3StorageDestination(context, mPhoto);

    // An empty destination is rejected before any request is built.
    if (TextUtils.isEmpty(destination)) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    PatchPhotoRequest request;
    RequestBuilder rb = AppHandles.getRequestBuilder(context);
    try {
      request = rb.buildRequestPatchPhoto(
        context,
        mPhoto,
        destination,
        new Response.Listener<Photo>() {
        @Override
        public void onResponse(Photo response) {
          onHeirloomHandshakeSuccess(response);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          onHeirloomHandshakeFailure(error);
        }
      },
      null);
    } catch (UserNotAuthenticatedException e) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    // Set before queuing for the same reason as in onStateReservePhotoId; the handshake callbacks
    // also ignore anything that arrives outside this state.
    setState(IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE);

    RequestQueue rq = AppHandles.getRequestQueue(context);
    rq.add(request);
  }

  protected void onStateGotHandshakeResponse() {
    // A failed or empty handshake response becomes ERROR; only a success reaches COMPLETED.
    if (mHandshakeSucceeded == false) {
      setState(IUploadTaskStates.ERROR);
    } else {
      setState(IUploadTaskStates.COMPLETED);
    }
  }

  protected void onReservePhotoIdResponse(Photo photoResponse) {

    Context context = mContextRef.get();

    // A null response is treated the same as a request error.
    if (context == null || photoResponse == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    if((mPhoto == null)) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    // update our photo object with the new info
    mPhoto.mPhotoId = photoResponse.mPhotoId;
    mPhoto.mCreatedAtDate = photoResponse.mCreatedAtDate;
    // The modified date is deliberately set to the server's creation date, not to any modified
    // date from the response.
    mPhoto.mModifiedDate = photoResponse.mCreatedAtDate;
    mPhoto.mPhotoOwner = photoResponse.mPhotoOwner;
    mPhoto.mPolicy = photoResponse.mPolicy;

    // Order matters: the restricted policy is applied before the row is written, and the server
    // photo id must be copied before createUserPhoto links it to the user.
    updatePolicyForPendingPhoto();
    updatePhoto(context);
    createUserPhoto(context);

    setState(IUploadTaskStates.UPLOAD_PHOTO_TO_UPLOADER);
  }

  protected void onReservePhotoIdErrorResponse(VolleyError error) {
    // The message may be null, and trackUpoloadFailure records that case as a fixed description.
    trackUpoloadFailure("ReservePhoto Error: ", error.getMessage());
    setState(IUploadTaskStates.ERROR);
  }

  protected void onHeirloomHandshakeFailure(VolleyError error) {

    // Accepted only while waiting for the handshake; in any other state it is ignored.
    if (mUploadTaskState != IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE) {
      return;
    }

    mHandshakeSucceeded = false;
    setState(IUploadTaskStates.GOT_HANDSHAKE_RESPONSE);
  }

  protected void onHeirloomHandshakeSuccess(Photo responsePhoto) {

    // Drops late or repeated callbacks so that they cannot move a machine that has already gone
    // past this step.
    if (mUploadTaskState != IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE) {
      return;
    }

    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    if (responsePhoto == null) {
      mHandshakeSucceeded = false;
    } else {
      mHandshakeSucceeded = true;
      // update our local concept of the photo
      mPhoto = responsePhoto;
      updatePhoto(context);
    }

    setState(IUploadTaskStates.GOT_HANDSHAKE_RESPONSE);
  }

  protected void onStateWaitingForHandshakeResponse() {
    waitForNotification();
  }

  protected void updatePhoto(Context context) {
    ContentResolver cr = context.getContentResolver();
    // The row is addressed by the local mId, not by the server's mPhotoId.
    Uri photoUri = PhotosContentProvider.buildContentUriPhoto(mPhoto.mId);
    cr.update(photoUri, mPhoto.toContentValues(), null, null);
  }

  protected void createUserPhoto(Context context) {
    LoginManager lm = AppHandles.getLoginManager(context);
    User user = lm.queryForAuthenticatedUser(context);
    // With no authenticated user, no link row is written and nothing reports it.
    if (user != null) {
      ContentResolver cr = context.getContentResolver();
      Uri contentUri = PhotosContentProvider.buildContentUriUserPhotosInsertOrReplace(user.mUserId);
      UserPhoto userPhoto = new UserPhoto();
      userPhoto.mUserId= user.mUserId;
      userPhoto.mPhotoId = mPhoto.mPhotoId;
      cr.insert(contentUri, userPhoto.toContentValues());
    }
  }

  // hard codes the policy for a pending photo so that we don't allow the user to
  // fire any actions on the photo that require a completed upload
  protected void updatePolicyForPendingPhoto() {
    if (mPhoto != null) {
      // A response without a policy gets a new one, so the three flags below can always be set.
      if (mPhoto.mPolicy == null) {
        mPhoto.mPolicy = new Photo.PhotoPolicy();
      }

      mPhoto.mPolicy.mCanDelete = false;
      mPhoto.mPolicy.mCanAddToLibrary = false;
      mPhoto.mPolicy.mCanSaveToDevice = false;
    }
  }

  protected void trackUpoloadSuccess(long uploadTimeMillis) {

    // Milliseconds become seconds, so 2500 ms is sent as the string 2.5.
    double uploadTime = uploadTimeMillis / 1000.0;

    AnalyticsEvent ae = new AnalyticsEvent.Builder()
      .withName("UploadSuccess")
      .withParamValue("UploadTime", "" + uploadTime)
      .build();

    trackAnalyticsEvent(ae);
  }

  protected void trackUpoloadFailure(String prefix, String errorMessage) {

    String errorDescription = null;

    if (TextUtils.isEmpty(errorMessage)) {
      errorDescription = "null or empty error";
    } else {
      // Keeps at most the first 100 characters; a 250-character message is cut to 100, and a
      // shorter one is sent whole.
      errorDescription = errorMessage.substring(0, Math.min(errorMessage.length(), MAX_ERROR_MESSAGE_LEN));
    }

    AnalyticsEvent ae = new AnalyticsEvent.Builder()
      .withName("UploadFailure")
      .withParamValue(
        "FailureReason",
        prefix + errorDescription)
      .build();

    trackAnalyticsEvent(ae);
  }

  public void trackAnalyticsEvent(AnalyticsEvent ae) {
    Context context = mContextRef.get();
    // The event is dropped without notice once the context is gone.
    if (context == null) {
      return;
    }

    MixPanelManager mpm = AppHandles.getMixPanelManager(context);
    mpm.track(ae);
  }
}
