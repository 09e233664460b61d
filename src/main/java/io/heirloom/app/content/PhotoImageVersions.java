/*
 * Groups up to five renditions of one photo, read by Gson from the JSON keys full, xs, xxs, s and
 * n. A rendition stays null when its key is absent. dump logs each rendition that is present. The
 * xs accessors read the xs URL and create that rendition on demand when setting it.
 */
package io.heirloom.app.content;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoImageVersions {
    @Expose
    @SerializedName("full")
    PhotoImage mFull;
    @Expose
    @SerializedName("xs")
    PhotoImage mXS;
    @Expose
    @SerializedName("xxs")
    PhotoImage mXXS;
    @Expose
    @SerializedName("s")
    PhotoImage mS;
    @Expose
    @SerializedName("n")
    PhotoImage mN;

    /**
     * Logs in the order xxs, xs, s, full, n rather than field order, and skips null renditions.
     */
    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + "dump: PhotoImageVersions - start");
        if (mXXS != null) {
            Log.d(logTag, prefix + "dump: PhotoImageVersions - mXXS");
            mXXS.dump(logTag, prefix);
        }
        if (mXS != null) {
            Log.d(logTag, prefix + "dump: PhotoImageVersions - mXS");
            mXS.dump(logTag, prefix);
        }
        if (mS != null) {
            Log.d(logTag, prefix + "dump: PhotoImageVersions - S");
            mS.dump(logTag, prefix);
        }
        if (mFull != null) {
            Log.d(logTag, prefix + "dump: PhotoImageVersions - mFull");
            mFull.dump(logTag, prefix);
        }
        if (mN != null) {
            Log.d(logTag, prefix + "dump: PhotoImageVersions - mN");
            mN.dump(logTag, prefix);
        }
        Log.d(logTag, prefix + "dump: PhotoImageVersions - end");
    }

    /**
     * Returns null instead of throwing when no xs rendition was received.
     */
    public String getXSmallPhotoUrl() {
        return mXS != null ? mXS.mUrl : null;
    }

    /**
     * A rendition created here has only its URL set; its height and width stay 0.
     */
    public void setXSmallPhotoUrl(String xSmallPhotoUrl) {
        if (mXS == null) {
            mXS = new PhotoImage();
        }
        mXS.mUrl = xSmallPhotoUrl;
    }
}
