package io.heirloom.app.net.request;

import com.android.volley.Response;

import io.heirloom.app.content.Upload;
import io.heirloom.app.net.GsonRequest;

/**
 * Performs the POST to upload a chunk entity (photo) to the HTTP server. The current implementation does not send the
 * chunk data.
 */
public class PostUploadChunkRequest extends GsonRequest<Upload>
{
    /****
     * Interface
     ****/

    /**
     * Creates a new POST request.
     * @param url the URL as a String to use for the POST request.
     * @param chunkIndex the index of the chunk to upload to the server.
     * @param chunkData the binary data to send to the server.
     * @param listener the Response Listener that will receive the success or failure response.
     * @param errorListener the Response Listener that will be invoked if the request encounters an error.
     */
    public PostUploadChunkRequest(String url, int chunkIndex, byte[] chunkData, Response.Listener<Upload> listener,
                                  Response.ErrorListener errorListener)
    {
        // Nothing is added beyond the constructor. There is no X-User-Token header, no body
        // override and no provider listener, so the Upload reply only reaches the listener.
        super(Method.POST, url, Upload.class, listener, errorListener, null);
    }
}
