/*
 * Represents one rendition of a photo: its URL and its pixel height and width, mapped from the
 * JSON keys url, height and width by Gson. dump writes each field at debug level, with the prefix
 * joined directly to the text.
 */
package io.heirloom.app.content;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoImage {
    @Expose
    @SerializedName("url")
    public String mUrl;
    @Expose
    @SerializedName("height")
    public int mHeight;
    @Expose
    @SerializedName("width")
    public int mWidth;

    public void dump(String logTag, String prefix) {
        Log.d(logTag, prefix + "dump: PhotoImage - start");
        Log.d(logTag, prefix + "dump: PhotoImage: mUrl=[" + mUrl + "]");
        Log.d(logTag, prefix + "dump: PhotoImage: mHeight=[" + mHeight + "]");
        Log.d(logTag, prefix + "dump: PhotoImage: mWidth=[" + mWidth + "]");
        Log.d(logTag, prefix + "dump: PhotoImage - end");
    }
}
