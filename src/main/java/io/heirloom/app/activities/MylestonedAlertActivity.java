package io.heirloom.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.config.AppConfigManager;

import java.util.Date;

public class MylestonedAlertActivity extends AppCompatActivity {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = MylestonedAlertActivity.class.getSimpleName();
    /**
     * Session counters live in a preference file named after this class.
     */
    private static final String SHARED_PREFERENCES_NAME = MylestonedAlertActivity.class.getCanonicalName();

    // keys for holding the session count and time.
    private static final String SESSION_COUNT = "SESSION_COUNT";
    private static final String LAST_SESSION_TIME = "LAST_SESSION_TIME";

    // 3 mins(180000 millis).
    private static final long MILLIS_FOR_NEW_SESSION = 180000L;

    /**
     * Each configured string replaces the layout text only when non-empty; otherwise the layout
     * text stays. The no-thanks button label is not configurable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mylestoned_alert);

        // remote config manager for all display strings.
        AppConfigManager config = AppHandles.getAppConfigManager(this);

        // set the values for the text views that were established at design time...
        // - messageHeadline
        String text = config.getAppConfigValueAsString(this, "Settings.Mylestoned.Alert.Headline", "");
        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView)findViewById(R.id.mylestonedAlertNicePhotoTextView);
            textView.setText(text);
        }

        // - mylestonedAlertMsgTextView
        text = config.getAppConfigValueAsString(this, "Settings.Mylestoned.Alert.Body", "");
        if (!TextUtils.isEmpty(text)) {
            TextView textView = (TextView)findViewById(R.id.mylestonedAlertMsgTextView);
            textView.setText(text);
        }

        Button takeMeButton;
        // - takeMeButton
        text = config.getAppConfigValueAsString(this, "Settings.Mylestoned.Alert.Button", "");
        takeMeButton = (Button)findViewById(R.id.takeMeButton);
        if (!TextUtils.isEmpty(text)) {
            takeMeButton.setText(text);
        }

        // bind onClick to the button...
        takeMeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onTakeMe();
                    }
                }
        );

        Button noThanksButton = (Button)findViewById(R.id.noThanksButton);

        // bind onClick to the button...
        noThanksButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onNoThanks();
                    }
                }
        );
    }

    public void trackAnalyticsEvent(String eventName) {
        // track the event(s)...
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName(eventName)
                .build();

        trackAnalyticsEvent(event);
    }

    public void trackAnalyticsEvent(AnalyticsEvent event) {
        MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);
        mixPanelManager.track(event);
    }

    /**
     * The store URL comes from remote config. finish() removes the alert from the back stack, so
     * leaving the viewer does not return to it.
     */
    protected void onTakeMe() {
        // track the event(s)...
        trackAnalyticsEvent("MylestonedAlert.Actions.TakeMeToMylestoned");

        // open up the mylestoned app in the app store.
        String appStoreUrl = AppHandles.getAppConfigManager(this)
                .getAppConfigValueAsString(this, "Settings.Mylestoned.Alert.AndroidUrl", "");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(appStoreUrl));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no activity can open the configured url; just close the alert.
        }

        // all done here.
        finish();
    }

    protected void onNoThanks() {
        // track the event(s)...
        trackAnalyticsEvent("MylestonedAlert.Actions.NoThankYou");

        // kick ourselves
        finish();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Restore preferences
        return context.getSharedPreferences(MylestonedAlertActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Increment the number of sessions the user has started. Only when more than
     * `MILLIS_FOR_NEW_SESSION` has passed since the last counted session are the count
     * and the session time updated.
     *
     * @param context
     */
    public static void incrementSessionCount(Context context) {
        // Example: initSessionCount at minute 0 sets the count to 1. A call at minute 2 changes
        // nothing, since 120000 is not over 180000. A call at minute 4 makes the count 2 and moves
        // the last time to minute 4.
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Date now = new Date();
        long sessionCount = sharedPreferences.getLong(SESSION_COUNT, 0);
        long lastSessionTime = sharedPreferences.getLong(LAST_SESSION_TIME, 0);

        // A count of 0, as left by gotoMylestonedAlertActivity, stops all counting until
        // initSessionCount runs again. The alert therefore shows at most once per initialization.
        if (sessionCount <= 0 || lastSessionTime <= 0) {
            // Session counter is not initialized, so let's leave it that way.
            return;
        }

        // A clock set back makes the difference negative, so no session is counted.
        Date lastTime = new Date(lastSessionTime);

        // If enough time has passed between the last session and now, increment the session count.
        if (now.getTime() - lastTime.getTime() > MILLIS_FOR_NEW_SESSION) {
            sessionCount++;
            editor.putLong(SESSION_COUNT, sessionCount);

            // Update the latest session time.
            editor.putLong(LAST_SESSION_TIME, now.getTime());
            // Values are written only inside this branch; calls within the window leave both
            // untouched. apply() writes asynchronously.
            editor.apply();
        }
    }

    /**
     * Run a check to see if the current session count is above the threshold and start
     * MylestonedAlertActivity if it is. This will reset the session count.
     *
     * @param context
     * @return Whether MylestonedAlertActivity was started.
     */
    public static boolean gotoMylestonedAlertActivity(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        long sessionCount = sharedPreferences.getLong(SESSION_COUNT, 0);

        // Needs at least one counted session after initSessionCount. The count is reset before the
        // activity starts, and the return value uses the count read beforehand.
        if (sessionCount > 1) {
            // Reset the session count and show the alert.
            sharedPreferences
                    .edit()
                    .putLong(SESSION_COUNT, 0)
                    .apply();

            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildIntent(context);
            context.startActivity(intent);
        }

        return (sessionCount > 1);
    }

    /**
     * Reset session count to 1 and record the current time as the last session time.
     *
     * @param context
     */
    public static void initSessionCount(Context context) {
        // Overwrites any existing count, so it also re-arms counting after the alert has reset it
        // to 0.
        Date now = new Date();
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(SESSION_COUNT, 1);
        editor.putLong(LAST_SESSION_TIME, now.getTime());
        editor.apply();
    }

    /**
     * Builder class for the MylestonedAlertActivity class - facilitates constructing
     * an intent appropriate for launching an instance of the MylestonedAlertActivity.
     */
    public static class IntentBuilder {
        public IntentBuilder() {
        }

        /**
         * Builds an Intent instance to use to launch a new instance of this
         * Activity.
         *
         * @param context
         * @return
         */
        public Intent buildIntent(Context context) {
            // create the intent
            Intent retIntent = new Intent(context, MylestonedAlertActivity.class);

            return retIntent;
        }
    }
}
