/*
 * Records a cache entry's key and file path for Gson under the names key and path, and derives the
 * file URI, size and numeric id from that path on demand.
 */
package io.heirloom.app.images;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class DiskCacheFileInfo {
    @SerializedName("key")
    public String mKey = null;

    @SerializedName("path")
    public String mPath = null;

    private long mFileSize = -1;    //Calculated lazily in getSize().
    /**
     * Transient, so Gson skips it; getFileUri rebuilds it from mPath after deserialization.
     */
    private transient Uri mFileUri = null;
    // ============================================================================================

    // --------------------------------------------------------------------------------------------
    public void setFileUri(Uri uri) {
        mFileUri = uri;
        mPath = mFileUri.getPath();
    }

    public long getSize() {
        if (mFileSize < 0) {
            // Computed once and then cached; File.length returns 0 for a missing file, so a size
            // read before the file exists stays 0.
            mFileSize = getFileSize();
        }
        return mFileSize;
    }

    public int getId() {
        Uri uri = getFileUri();
        // ContentUris.parseId reads the last path segment as a number, so a path ending in /42
        // gives 42, while a non-numeric file name throws NumberFormatException.
        return (int)ContentUris.parseId(uri);
    }

    public Uri getFileUri() {
        if ((mFileUri == null) && !TextUtils.isEmpty(mPath)) {
            mFileUri = Uri.fromFile(new File(mPath));
        }
        return mFileUri;
    }

    public void dump(String tag, String indent) {
        Log.d(tag, indent + " dump: mKey=[" + mKey + "] mPath=[" + mPath + "]");
    }
    // --------------------------------------------------------------------------------------------
    private long getFileSize() {
        getFileUri();
        File file = new File(mFileUri.getPath());
        return file.length();
    }
}
