/*
 * Holds one analytics event: a name plus a map of string parameters, filled through the Builder or
 * addParamValue. toJson turns the parameters into a flat JSONObject and returns null when none
 * were added, and dump writes the name and parameters to the debug log. Names and values must be
 * non-empty, and adding a parameter name again overwrites its earlier value.
 */
package io.heirloom.app.analytics;

import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    private String mEventName = null;
    /**
     * Created on the first addParamValue call and null until then; toJson reports that case as
     * null, not as an empty object.
     */
    private HashMap<String, String> mParamValuesByName = null;

    public JSONObject toJson() throws JSONException {
        JSONObject retVal = null;
        // An event built with only withName("X") returns null here, not {}.
        if (mParamValuesByName == null) {
            retVal = null;
        } else {
            retVal = new JSONObject();
            Set<String> paramNameSet = mParamValuesByName.keySet();
            // Keys come out in HashMap iteration order, not in the order they were added.
            for(String paramName: paramNameSet) {
                String paramValue = mParamValuesByName.get(paramName);
                retVal.put(paramName, paramValue);
            }
        }
        return retVal;
    }

    public String getEventName() {
        return mEventName;
    }

    /**
     * Synchronized so two threads cannot both create the map; toJson and dump read it without
     * holding the lock.
     */
    public synchronized void addParamValue(String paramName, String paramValue) {
        if (TextUtils.isEmpty(paramName)) {
            throw new IllegalArgumentException("paramName");
        }
        if (TextUtils.isEmpty(paramValue)) {
            throw new IllegalArgumentException("paramValue");
        }
        if (mParamValuesByName == null) {
            mParamValuesByName = new HashMap<String, String>();
        }

        // Duplicate names overwrite: adding ("share","external") then ("share","internal") keeps
        // "internal".
        mParamValuesByName.put(paramName, paramValue);
    }

    public void dump(String tag, String prefix) {
        Log.d(tag, prefix+ " dump: start");
        Log.d(tag, prefix + " dump: mEventName=[" + mEventName + "]");
        if (mParamValuesByName != null) {
            Set<String> paramNames = mParamValuesByName.keySet();
            for (String paramName: paramNames) {
                String v = mParamValuesByName.get(paramName);
                Log.d(tag, prefix + "dump: [" + paramName + "]=[" + v + "]");
            }
        }
        Log.d(tag, prefix + " dump end:");
    }


    public static class Builder extends AbstractBuilder<AnalyticsEvent> {
        public Builder withName(String name) {
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name");
            }
            init();
            mBuilt.mEventName = name;
            return  this;
        }

        public Builder withParamValue(String paramName, String paramValue) {
            if (TextUtils.isEmpty(paramName)) {
                throw new IllegalArgumentException("paramName");
            }
            if (TextUtils.isEmpty(paramValue)) {
                throw new IllegalArgumentException("paramValue");
            }
            init();
            // The checks above repeat the ones addParamValue makes, so a bad argument throws
            // before init() is called.
            mBuilt.addParamValue(paramName, paramValue);
            return this;
        }

        @Override
        public AnalyticsEvent createInstance() {
            return new AnalyticsEvent();
        }
    }
}
