// Stand-in for Branch's io.branch.referral.Branch (deep-link/referral service SDK), which can't be
// had here. initSession answers at once, with no error, with the referring params carried as query
// parameters by the launching link (empty when there are none); links made by
// BranchUniversalObject.generateShortUrl carry their params that way.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch mInstance = null;

    private JSONObject mLatestReferringParams = new JSONObject();

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }

    public static Branch getAutoInstance(Context context) {
        return getInstance();
    }

    public static synchronized Branch getInstance() {
        if (mInstance == null) {
            mInstance = new Branch();
        }
        return mInstance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                // names from a parsed link are never null
            }
        }
        mLatestReferringParams = params;
        if (callback != null) {
            callback.onInitFinished(params, null);
        }
        return true;
    }

    public JSONObject getLatestReferringParams() {
        return mLatestReferringParams;
    }
}
