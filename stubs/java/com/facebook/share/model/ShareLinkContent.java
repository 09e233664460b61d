// Stand-in for the Facebook SDK's com.facebook.share.model.ShareLinkContent and its Builder, which
// can't be had here: a link to share with its title.
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    private final String mContentTitle;

    private ShareLinkContent(Builder builder) {
        super(builder.mContentUrl);
        mContentTitle = builder.mContentTitle;
    }

    public String getContentTitle() {
        return mContentTitle;
    }

    public static class Builder {
        private Uri mContentUrl = null;
        private String mContentTitle = null;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            mContentTitle = contentTitle;
            return this;
        }

        /**
         * Accepted; the Messenger intent carries only the link and its title.
         */
        public Builder setContentDescription(String contentDescription) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
