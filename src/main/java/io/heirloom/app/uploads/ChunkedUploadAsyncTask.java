package io.heirloom.app.uploads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.Upload;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the creation of the photo (post without info) and uploads the
 * data in chunks to our uploader through the UploadChunkConsumer.
 */

public class ChunkedUploadAsyncTask extends HeirloomUploadAsyncTask {

  protected static final boolean DEBUG = false;

  public Upload mCurrentUpload = null;

  /**
   * The upload row is queried once, here. If it was not found, uploadIsValid fails the task when
   * the upload state runs.
   */
  public ChunkedUploadAsyncTask(Context context, Uri payloadUri) {
    super(context, payloadUri);

    // cache the upload object
    mCurrentUpload = ContentProviderModelUtils.query(context, payloadUri, Upload.class);
  }

  protected boolean uploadIsValid()
  {
    boolean isValid = true;
    if (mCurrentUpload == null) {
      isValid = false;
      setState(IUploadTaskStates.ERROR);
    }

    return isValid;
  }

  // reads the source file in chunks and hands each chunk to the UploadChunkConsumer
  @Override
  protected void onStateUploadPhotoToUploader() {

    Context context = mContextRef.get();

    if (!contextIsValid(context)) {
      return;
    }

    if (!srcFileIsValid()) {
      return;
    }

    if (!uploadIsValid()) {
      return;
    }

    // get the authenticated user
    User authenticatedUser;
    try {
      LoginManager lm = AppHandles.getLoginManager(context);
      authenticatedUser = lm.queryForAuthenticatedUserOrThrow(context);
    } catch (UserNotAuthenticatedException e) {
      setState(IUploadTaskStates.ERROR);
      return;
    }

    final UploadChunkConsumer uploadChunkConsumer =
      AppHandles.getUploadChunkConsumer(context);

    // read the bytes from the src file
    FileInputStream fis = null;
    try {
      // Every chunk is queued before this state ends. The consumer sends the chunks and reports
      // back through updateProgress.
      fis = new FileInputStream(mSrcFile);

      int chunkSize = ChunkedUploadUtils.getChunkSize(context);
      // Chunk numbers start at 1.
      int chunkNumber = 1;
      long bytesLeft = mSrcFile.length();
      while (bytesLeft > 0) {
        // For example, 600000 bytes in 262144-byte chunks gives chunks of 262144, 262144 and 75712
        // bytes. The int cast cannot overflow because the value never exceeds chunkSize.
        int chunkLength = (int)((bytesLeft < chunkSize) ? bytesLeft : chunkSize);

        byte[] chunkBytes = new byte[chunkLength];
        int retVal = fis.read(chunkBytes, 0, chunkLength);
        // A short read fails the whole upload rather than sending a partial chunk.
        if (retVal != chunkLength) {
          throw new IOException("Unexpected number of bytes read for chunk " + chunkNumber);
        }
        bytesLeft -= retVal;

        UploadChunk uploadChunk = new UploadChunk(
          authenticatedUser,
          ChunkedUploadAsyncTask.this,
          chunkNumber,
          chunkBytes);

        uploadChunkConsumer.execute(uploadChunk);
        chunkNumber++;
      }

      fis.close();
    } catch (Throwable t) {
      setState(IUploadTaskStates.ERROR);
      return;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) {
          // nothing more to do
        }
      }
    }
    // Set only after all chunks are queued. updateProgress moves on to GOT_RESPONSE_FROM_UPLOADER
    // once the uploader reports every chunk complete; an answer that already did so is kept.
    synchronized (this) {
      if (mUploadTaskState == IUploadTaskStates.UPLOAD_PHOTO_TO_UPLOADER) {
        setState(IUploadTaskStates.WAITING_FOR_RESPONSE_FROM_UPLOADER);
      }
    }
  }

  @Override
  protected void onStateWaitingForResponseFromUploader() {
    // Blocks until another thread calls setState.
    waitForNotification();
  }

  // once the uploader has all chunks, do a handshake with Heirloom services
  // to give them the upload data.
  @Override
  protected void onStateGotResponseFromUploader() {
    if (mUploadSucceeded == false) {
      // something went wrong with the upload
      setState(IUploadTaskStates.ERROR);
      return;
    } else {
      // The upload completed and now we need to tell our service the
      // details of the photo.
      setState(IUploadTaskStates.PERFORM_HANDSHAKE_WITH_HEIRLOOM);
    }
  }

  private void setPreviousUpdatePercentage(int percentage) {
    // Keeps the stored value from ever decreasing, so a late, lower report does not lower it.
    if (percentage > mPreviousUpdatePercentage) {
      mPreviousUpdatePercentage = percentage;
    }
  }

  private long getPreviousUpdatePercentage() {
    return mPreviousUpdatePercentage;
  }

  @Override
  protected String getS3StorageDestination(Context context, Photo photo) {
    // Overrides the parent's "android-uploads/" prefix.
    String s3StorageDestination = "uploads/" + photo.mStorageKey;

    return s3StorageDestination;
  }

  /**
   *  This method is synchronized as chunk responses may call it from multiple threads at once.
   */
  public synchronized void updateProgress(JSONObject jsonUploaderResponse) {

    Context context = mContextRef.get();

    // Reports arriving after the uploader phase are ignored. Without this, a late chunk response
    // could move the state back to GOT_RESPONSE_FROM_UPLOADER.
    if (mUploadTaskState == IUploadTaskStates.PERFORM_HANDSHAKE_WITH_HEIRLOOM ||
        mUploadTaskState == IUploadTaskStates.WAITING_FOR_HANDSHAKE_RESPONSE ||
        mUploadTaskState == IUploadTaskStates.COMPLETED ||
        mUploadTaskState == IUploadTaskStates.END
        ) {
      // disregard
      return;
    }

    try {
      JSONArray chunks =
        jsonUploaderResponse.getJSONArray("chunks");
      // This is -1 if the file is gone. No count of completed entries can equal -1, so the upload
      // is never marked done in that case.
      int totalChunks = ChunkedUploadUtils.numberOfChunks(context, mSrcFile);
      int chunksCompleted = 0;
      boolean completed = false;

      for(int index = 0; index < chunks.length(); index++) {
        JSONObject jsonPartialStatus = chunks.getJSONObject(index);

        completed = jsonPartialStatus.getBoolean("completed");

        if (completed) {
          chunksCompleted++;
        }
      }

      // Done only when the number of completed entries equals the expected chunk count. A response
      // listing fewer completed chunks stays in progress.
      if (chunksCompleted == totalChunks) {
          mUploadSucceeded = true;
          setState(IUploadTaskStates.GOT_RESPONSE_FROM_UPLOADER);
          notifyUploadProgress(100);
      } else {
        // Every completed chunk is counted as full size. For example, 2 chunks of 262144 in a
        // 600000-byte file gives 87. The long cast keeps chunksCompleted * 100 * chunkSize from
        // overflowing int.
        int uploadProgressPercentage = (int)(((long) chunksCompleted * 100 *
          ChunkedUploadUtils.getChunkSize(context)) / mSrcFile.length());

        long delta = uploadProgressPercentage - getPreviousUpdatePercentage();

        // make sure we only update after a big enough jump
        if (!(uploadProgressPercentage > getPreviousUpdatePercentage()) ||
          (delta < MIN_PERCENTAGE_FOR_PROGRESS_UPDATE)) {
          return;
          }

        notifyUploadProgress(uploadProgressPercentage);
        setPreviousUpdatePercentage(uploadProgressPercentage);
      }
    } catch (JSONException e) {
      // A malformed response is logged and the state is left unchanged.
      Log.e("ChunkedUploadUtils", "Caught exception while calculating progress: " + e);
    }
  }
}
