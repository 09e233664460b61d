/*
 * Runs the avatar variant of the upload task. In the handshake step it posts the photo's storage
 * destination as the user's avatar through a Volley request, and the request's listeners feed back
 * into the two handshake callbacks. Those callbacks act only while the state is
 * WAITING_FOR_HANDSHAKE_RESPONSE, and they move it to GOT_HANDSHAKE_RESPONSE. Unlike the success
 * handler in HeirloomUploadAsyncTask, the one here only records whether a photo came back and does
 * not replace or store the local photo.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PostAvatarPhotoRequest;

public class AvatarUploadAsyncTask extends S3UploadAsyncTask {

  private static final String LOG_TAG = AvatarUploadAsyncTask.class.getSimpleName();
  private static final boolean DEBUG = false;

  public AvatarUploadAsyncTask(Context context, Uri uri) {
    super(context, uri);
  }

  // avatars are posted as the user's avatar photo instead of patching the photo
  @Override
  protected void onStatePerformHandshakeWithHeirloom() {

    // The context is held weakly and may already be gone, in which case the task goes straight to
    // ERROR.
    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    String destination = getS3StorageDestination(context, mPhoto);

    Request request = null;
    RequestBuilder rb = AppHandles.getRequestBuilder(context);
    try {
      // If no user is authenticated the builder throws, and the task errors out before it enters
      // any waiting state.
      request = getPostAvatarPhotoRequest(context, destination, rb);
    } catch (UserNotAuthenticatedException e) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    // A response listener calls setState, and that wakes the background loop blocked in
    // waitForNotification. The state is set first, so a quick response finds it.
    setState(IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE);

    RequestQueue rq = AppHandles.getRequestQueue(context);
    rq.add(request);
  }

  private PostAvatarPhotoRequest getPostAvatarPhotoRequest(
    Context context, String destination, RequestBuilder rb) throws UserNotAuthenticatedException {

    return rb.buildRequestPostAvatarPhoto(
      context,
      mPhoto,
      destination,
      new Response.Listener<Photo>() {
        @Override
        public void onResponse(Photo response) {
          // Runs on the thread Volley delivers on, not the loop thread, and reaches the loop only
          // through setState.
          onHeirloomHandshakeSuccess(response);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          onHeirloomHandshakeFailure(error);
        }
      }
    );
  }

  @Override
  protected void onHeirloomHandshakeSuccess(Photo responsePhoto) {

    // These callbacks are only valid while this request is outstanding. In any other state they
    // are ignored.
    if (mUploadTaskState != IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE) {
      return;
    }

    Context context = mContextRef.get();
    if (context == null) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    // A null photo from the server counts as a failed handshake, but it still ends the wait.
    if (responsePhoto == null) {
      mHandshakeSucceeded = false;
    } else {
      mHandshakeSucceeded = true;
    }

    setState(IUploadTaskStates.GOT_HANDSHAKE_RESPONSE);
  }

  @Override
  protected void onHeirloomHandshakeFailure(VolleyError error) {
    // Delegates unchanged to the inherited failure handling.
    super.onHeirloomHandshakeFailure(error);
  }
}
