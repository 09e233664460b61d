// Stand-in for the Facebook SDK's com.facebook.share.model.ShareContent, which can't be had here:
// content to share, carrying its link.
package com.facebook.share.model;

import android.net.Uri;

public abstract class ShareContent {
    private final Uri mContentUrl;

    protected ShareContent(Uri contentUrl) {
        mContentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return mContentUrl;
    }
}
