/*
 * Sends chunk POSTs to an upload's base URL, with the user's authentication token and the upload's
 * own token attached as headers on each request. Two static loopj clients, one synchronous and one
 * asynchronous, are created on first use and shared by every instance. Each post or cancel picks
 * between them by whether the calling thread has a Looper. Both clients retry up to six times with
 * one second between tries and use a socket timeout of 1,200,000 ms, which is 20 minutes.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.UriBuilder;
import io.heirloom.app.content.Upload;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import cz.msebera.android.httpclient.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import cz.msebera.android.httpclient.message.BasicHeader;

public class ChunkedUploadHttpClient {

  private static final String LOG_TAG = ChunkedUploadHttpClient.class.getSimpleName();
  private static final boolean DEBUG = false;

  private static final int SLEEP_BETWEEN_RETRIES_MS = 1000;
  private static final int SOCKET_TIMEOUT_MS = 1200000;
  public static final int MAX_CHUNK_RETRIES = 6;

  private static final String UPLOAD_TOKEN_HEADER = "X-Receiver-Upload-Token";

  /**
   * These clients are shared by all instances. The first constructor call creates both of them.
   */
  private static SyncHttpClient syncClient = null;
  private static AsyncHttpClient asyncClient = null;

  private String mBaseUrl = null;
  private String mUploadToken = null;

  public ChunkedUploadHttpClient(
    Upload upload
    ) {
    if (syncClient == null) {
      syncClient = new SyncHttpClient();
      setupClient(syncClient);
    }

    if (asyncClient == null) {
      asyncClient = new AsyncHttpClient();
      setupClient(asyncClient);
    }

    // The URL and token belong to this instance, so clients shared across uploads still post each
    // chunk to its own upload.
    mBaseUrl = upload.getBaseUrl();
    mUploadToken = upload.mToken;
  }

  public void post(
    final User authenticatedUser,
    String url,
    RequestParams params,
    AsyncHttpResponseHandler responseHandler) {

    final AsyncHttpClient client = getClient();

    // Headers are sent with each post rather than set on the shared client.
    Header[] headers = new Header[] {
      new BasicHeader(
        "X-User-Token",
        authenticatedUser.mAuthenticationToken),
      new BasicHeader(
        UPLOAD_TOKEN_HEADER,
        mUploadToken)
    };

    // The relative url is resolved against this instance's base URL, and no request context or
    // explicit content type is passed.
    client.post(null, getAbsoluteUrl(url), headers, params, null, responseHandler);
  }

  public void cancelAllRequests(Context context) {
    AsyncHttpClient client = getClient();
    // Cancels only on the client picked for the calling thread; true lets requests that are
    // already running be interrupted.
    client.cancelRequests(context, true);
  }

  private void setupClient(AsyncHttpClient client) {
    // For example, a chunk whose post keeps failing with a retryable exception is tried up to six
    // more times, one second apart.
    client.setMaxRetriesAndTimeout(MAX_CHUNK_RETRIES, SLEEP_BETWEEN_RETRIES_MS);
    client.setTimeout(SOCKET_TIMEOUT_MS);
    // These allow and block lists are static on AsyncHttpClient, so they apply process-wide to
    // every loopj client, and setupClient registers them again for each client it sets up.
    AsyncHttpClient.allowRetryExceptionClass(IOException.class);
    AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
    AsyncHttpClient.allowRetryExceptionClass(ConnectTimeoutException.class);
    AsyncHttpClient.blockRetryExceptionClass(UnknownHostException.class);
    AsyncHttpClient.blockRetryExceptionClass(ConnectionPoolTimeoutException.class);
  }

  private String getAbsoluteUrl(String relativeUrl)
  {
    UriBuilder uriBuilder = new UriBuilder();
    uriBuilder = uriBuilder.withBase(mBaseUrl);
    uriBuilder = uriBuilder.withAppendedPath(relativeUrl);
    return uriBuilder.toString();
  }

  // threads without a Looper use the synchronous client
  private static AsyncHttpClient getClient() {
    // AsyncTask worker threads have no Looper, so calls made from doInBackground use syncClient.
    if(Looper.myLooper() == null) {
      return syncClient;
    } else {
      return asyncClient;
    }
  }
}
