/*
 * Handles the user opening a Parse push notification by starting MainActivity in a new task with
 * the push's extras and, when the push's JSON payload carries a "uri" string, that URI as the
 * intent data. The open is reported to Parse analytics before the activity is started.
 */
package io.heirloom.app.net;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.SaveCallback;

import io.heirloom.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends ParsePushBroadcastReceiver {
    private static final String LOG_TAG = PushNotificationReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String PARSE_DATA_KEY = "com.parse.Data";
    private static final String URI_KEY = "uri";

    @Override
    public void onPushOpen(Context context, Intent intent) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (intent == null) {
            throw new IllegalArgumentException("intent");
        }

        Intent appIntent = new Intent(context, MainActivity.class);

        appIntent.putExtras(intent.getExtras());
        // A new-task flag is needed because the activity is started from a receiver's context
        // rather than from an activity.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String uri = getUriStringFromPushIntent(intent);

        if (uri != null) {
            appIntent.setData(Uri.parse(uri));
        }

        trackAppOpen(appIntent);

        context.startActivity(appIntent);
    }

    /**
     * Yields null when there are no extras, or when the payload is not valid JSON or lacks a "uri"
     * key.
     */
    private String getUriStringFromPushIntent(Intent intent) {
        String uri = null;
        Bundle extras = intent.getExtras();

        if (extras == null) {
            uri = null;
        } else {
            String parseData = extras.getString(PARSE_DATA_KEY);

            try {
                JSONObject jsonData = new JSONObject(parseData);
                uri = jsonData.getString(URI_KEY);
            } catch (JSONException e) {}
        }

        return uri;
    }


    private void trackAppOpen(Intent intent) {
        // Tracking runs in the background and its outcome is ignored, so the launch never waits on
        // it.
        ParseAnalytics.trackAppOpenedInBackground(intent, new SaveCallback() {
            @Override
            public void done(ParseException e) {}
        });
    }
}
