package io.heirloom.app.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import io.heirloom.app.authentication.FailureFieldType;
import io.heirloom.app.authentication.HeirloomError;

/**
 * Logging and message extraction for Volley errors.
 */
public class VolleyErrorUtils {

    public static void dump(String logTag, String logPrefix, VolleyError error) {
        Log.d(logTag, logPrefix + " dump: error=[" + error + "]");

        NetworkResponse response = (error != null) ? error.networkResponse : null;
        if (response != null) {
            Log.d(logTag, logPrefix + " dump: statusCode=[" + response.statusCode + "]");
            Log.d(logTag, logPrefix + " dump: data=[" + (response.data != null ? new String(response.data) : null) + "]");
        }
    }

    /**
     * The first "_messages" entry, else the first "_general" entry of the error body; null when
     * the body has neither.
     */
    public static String getErrorMessage(VolleyError error) {
        MessagesError messagesError = new VolleyErrorResponseParser().parse(error, MessagesError.class);
        return (messagesError != null) ? messagesError.getErrorMsg() : null;
    }

    /**
     * An error body with only the base messages.
     */
    private static class MessagesError extends HeirloomError {
        @Override
        public FailureFieldType getFailureFieldType() {
            return null;
        }
    }
}
