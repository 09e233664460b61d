// Stand-in for OneSignal's com.onesignal.OneSignal (push service SDK), which can't be had here.
// It keeps the NotificationOpenedHandler given at init, answers idsAvailable with a player id made
// once per install and kept in SharedPreferences (no registration id), and lets the host deliver
// an opened notification through deliverOpenedNotification.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {
    private static final String PREFERENCES_NAME = "OneSignal";
    private static final String PLAYER_ID_KEY = "player_id";

    private static Context mContext = null;
    private static NotificationOpenedHandler mNotificationOpenedHandler = null;

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    public static class Builder {
        private final Context mBuilderContext;
        private NotificationOpenedHandler mHandler = null;

        Builder(Context context) {
            mBuilderContext = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            mHandler = handler;
            return this;
        }

        public void init() {
            mContext = mBuilderContext;
            mNotificationOpenedHandler = mHandler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Answers at once once init has run; before init no id is available and nothing is answered.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        if (mContext == null) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String playerId = prefs.getString(PLAYER_ID_KEY, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString(PLAYER_ID_KEY, playerId).commit();
        }
        handler.idsAvailable(playerId, null);
    }

    /**
     * The host's entry (the start or a test): delivers a tapped notification carrying the given
     * title, body and additionalData to the handler kept at init, as the service does on a tap.
     */
    public static void deliverOpenedNotification(String title, String body, JSONObject additionalData) {
        if (mNotificationOpenedHandler == null) {
            return;
        }
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.action = new OSNotificationAction();
        result.action.type = OSNotificationAction.ActionType.Opened;
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.title = title;
        result.notification.payload.body = body;
        result.notification.payload.additionalData = additionalData;
        mNotificationOpenedHandler.notificationOpened(result);
    }
}
