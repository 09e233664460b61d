// Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MixpanelAPI (analytics service SDK),
// which can't be had here: accepts identities, properties and events and sends nothing.
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public class MixpanelAPI {
    private final People mPeople = new People();

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public void identify(String distinctId) {
    }

    public void alias(String alias, String original) {
    }

    public void registerSuperProperties(JSONObject superProperties) {
    }

    public void track(String eventName, JSONObject properties) {
    }

    public void flush() {
    }

    public People getPeople() {
        return mPeople;
    }

    public static class People {

        public void identify(String distinctId) {
        }

        public void set(String property, Object value) {
        }
    }
}
