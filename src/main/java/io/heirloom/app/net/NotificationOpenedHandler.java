/*
 * Handles a tapped OneSignal push by logging its title, body and extra data, then starting
 * MainActivity in a new task. When the push's additional data holds a uri string, that URI becomes
 * the intent data for MainActivity to act on.
 */
package io.heirloom.app.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.heirloom.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private static final String LOG_TAG = NotificationOpenedHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    public static final String URI_KEY = "uri";

    private Context mContext;

    public NotificationOpenedHandler(Context context) {
        mContext = context;
    }

    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject data = result.notification.payload.additionalData;
        String title = result.notification.payload.title;
        String body = result.notification.payload.body;

        Log.d(LOG_TAG, "title = " + title + " body = " + body + " data = " + data);

        // Launch intent
        Intent intent = new Intent(mContext, MainActivity.class);
        // The stored context need not be an Activity, and starting an activity from a non-Activity
        // context requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Setup data from push
        String uriString = getUriStringFromPushIntent(data);
        if (uriString != null) {
            intent.setData(Uri.parse(uriString));
        }

        mContext.startActivity(intent);
    }

    private String getUriStringFromPushIntent(JSONObject data) {
        if (data == null) {
            return null;
        }
        String returnValue = null;
        try {
            // A missing uri key throws JSONException, which leaves the intent without data. A
            // non-string value is converted to its string form.
            returnValue = data.getString(URI_KEY);
        } catch (JSONException je) {
            // Ignore
        }
        return returnValue;
    }
}
