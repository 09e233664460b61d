/*
 * Sends one chunk of an upload's bytes to the server and ties that request to the owning
 * ChunkedUploadAsyncTask. run posts the bytes as a file field named chunk plus the index to
 * uploads/<uuid>/chunks, using the upload's filename. On success the JSON reply goes to the task's
 * updateProgress. Any failure moves the task to ERROR. While its request is open, the chunk
 * observes the task and cancels its HTTP client's requests when the task is cancelled, fails or
 * completes.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.heirloom.app.authentication.User;
import io.heirloom.app.content.Upload;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadChunk implements Runnable, UploadAsyncTask.IObserver {

    private static final String LOG_TAG = UploadChunk.class.getSimpleName();
    private static boolean DEBUG = false;

    private User mAuthUser = null;
    private ChunkedUploadAsyncTask mUploadTask = null;
    private Upload mUpload = null;
    private int mIndex = -1;
    private byte[] mData = null;

    private ChunkedUploadHttpClient mHttpClient = null;

    public UploadChunk(User authUser, ChunkedUploadAsyncTask uploadTask, int index, byte[] data) {
        // Registers itself before any request is made, so an end event can still reach this
        // chunk's request later. It unregisters once its request has ended.
        uploadTask.addObserver(this);
        mAuthUser = authUser;
        mUploadTask = uploadTask;
        // The task's current upload is captured here, so a later reassignment of mCurrentUpload
        // does not change which upload this chunk posts to.
        mUpload = uploadTask.mCurrentUpload;
        mIndex = index;
        mData = data;
        mHttpClient = new ChunkedUploadHttpClient(mUpload);
    }

    @Override
    public void run() {
        // Example: with uuid abc and index 3, the field chunk3 is posted to uploads/abc/chunks.
        String path = "uploads/" + mUpload.mUuid + "/chunks";
        RequestParams params = new RequestParams();
        params.put("chunk"+mIndex, new ByteArrayInputStream(mData), mUpload.getFilename());
        if (DEBUG) Log.d(LOG_TAG, "Uploading chunk #" + mIndex + " to url " + mUpload.getBaseUrl() + ", path " + path);
        mHttpClient.post(mAuthUser, path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The server's JSON reply is handed to the task, which computes progress from it.
                // The chunk's request has ended, so it no longer needs the task's events.
                mUploadTask.removeObserver(UploadChunk.this);
                mUploadTask.updateProgress(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                handleFailure();
            }


        });
    }

    /**
     * Start and progress events need no action from a chunk.
     */
    @Override
    public void onUploadStarted(UploadAsyncTask task) {

    }

    @Override
    public void onUploadProgress(UploadAsyncTask task, int percentageProgress) {

    }

    /**
     * Cancel, error and completion of the task all abort this chunk's open request through its own
     * HTTP client.
     */
    @Override
    public void onUploadCancelled(UploadAsyncTask task) {
        cancelRequests();
    }

    @Override
    public void onUploadError(UploadAsyncTask task) {
        cancelRequests();
    }

    @Override
    public void onUploadCompleted(UploadAsyncTask task) {
        cancelRequests();
    }

    /**
     * A single failed chunk moves the whole task to the ERROR state.
     */
    private void handleFailure() {
        Log.d(LOG_TAG, "handleFailure - exhausted max retries. going to ERROR state.");
        mUploadTask.removeObserver(this);
        mUploadTask.setState(HeirloomUploadAsyncTask.IUploadTaskStates.ERROR);
    }

    private void cancelRequests() {
        // The context may already have been collected, in which case null is passed on.
        Context context = mUploadTask.mContextRef.get();
        mHttpClient.cancelAllRequests(context);
    }
}
