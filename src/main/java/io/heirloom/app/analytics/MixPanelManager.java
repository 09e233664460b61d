/*
 * Wraps a Mixpanel client for the app. The constructor reads the Mixpanel token of the platform
 * chosen by PlatformManager and obtains the library instance, and the other methods forward
 * identity, people-profile, super-property and event calls to it. track turns an AnalyticsEvent's
 * parameters into properties through toJson, and destroy only flushes queued data.
 */
package io.heirloom.app.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.heirloom.app.authentication.User;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.net.PlatformManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelManager {
    private static final String LOG_TAG = MixPanelManager.class.getSimpleName();
    /**
     * Passed to PlatformManager when the token is looked up.
     */
    private static final boolean DEBUG = false;
    private MixpanelAPI mMixPanel = null;

    public MixPanelManager(Context context) {
        String mixPanelToken = getMixPanelToken(context);
        mMixPanel = MixpanelAPI.getInstance(context, mixPanelToken);
    }

    public void destroy() {
        mMixPanel.flush();
    }

    public void identifyUserId(String userId) {
        mMixPanel.identify(userId);
        mMixPanel.getPeople().identify(userId);
    }

    public void registerUserId(String userId) {
        // Passing null as the second id leaves choosing the existing identity to the Mixpanel
        // library; identify then switches both event and people tracking to userId.
        mMixPanel.alias(userId, null);
        identifyUserId(userId);
    }

    public void setPeopleProperties(User user) {
        mMixPanel.getPeople().set("$name", user.mName);
        mMixPanel.getPeople().set("$email", user.mEmail);

        // Split on the last space of the trimmed name: "Ann Lee" gives firstName "Ann " (up to and
        // including the space) and lastName "Lee", "Cher" gives firstName "Cher" and lastName "",
        // and a null or blank name gives "" for both.
        String lastName = "";
        String firstName = "";
        if (!TextUtils.isEmpty(user.mName)) {
            String trimmedUserName = user.mName.trim();
            if (!TextUtils.isEmpty(trimmedUserName)) {
                int indexOfLastSpace = trimmedUserName.lastIndexOf(' ');
                if (indexOfLastSpace > 0) {
                    int indexOfLastName = indexOfLastSpace + 1;
                    if (indexOfLastName < trimmedUserName.length()) {
                        lastName = trimmedUserName.substring(indexOfLastName);
                    }
                    firstName = trimmedUserName.substring(0, indexOfLastName);
                } else {
                    firstName = trimmedUserName;
                }
            }
        }
        mMixPanel.getPeople().set("$first_name", firstName);
        mMixPanel.getPeople().set("$last_name", lastName);
    }

    /**
     * If building the JSON object fails, the exception is swallowed and nothing is registered.
     */
    public void registerSuperProperty(String key, String value) {
        try {
            JSONObject props = new JSONObject();
            props.put(key, value);
            mMixPanel.registerSuperProperties(props);
        } catch (JSONException ex) {
        }
    }

    public void track(AnalyticsEvent event) {

        if (event == null) {
            throw new IllegalArgumentException("event");
        }

        // If toJson throws, or the event has no parameters, eventObj stays null and the event is
        // still tracked by name alone.
        JSONObject eventObj = null;
        try {
            eventObj = event.toJson();
        } catch (JSONException e) {
        }

        // getEventName is null when the Builder's withName was never called; it is passed to
        // Mixpanel unchanged.
        mMixPanel.track(event.getEventName(), eventObj);
    }

    private String getMixPanelToken(Context context) {
        PlatformManager platformManager = new PlatformManager(context, DEBUG);
        PlatformOption platformOption = platformManager.getSelectedPlatform(context);

        // The token is read once, at construction, from the selected platform's option.
        return platformOption.mMixPanelToken;
    }
}
