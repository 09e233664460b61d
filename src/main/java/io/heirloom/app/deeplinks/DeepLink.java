/*
 * Holds the content type and numeric id that a shared link points to, filled in through its
 * Builder. withResponse turns a share response into a photo link only when the response type is
 * "photo"; any other type leaves the builder untouched. isPhoto compares the stored type with
 * IContentTypes.PHOTO.
 */
package io.heirloom.app.deeplinks;

import android.text.TextUtils;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.content.Photo;
import io.heirloom.app.net.response.ObfuscatedShareResponse;

public class DeepLink {

    public int mContentId;
    public String mContentType;

    public static class Builder extends AbstractBuilder<DeepLink> {

        /**
         * Rejects a null or empty type and a negative id before init() prepares the built
         * instance. An id of 0 is accepted.
         */
        public Builder withContent(String contentType, int contentId) {
            if (TextUtils.isEmpty(contentType)) {
                throw new IllegalArgumentException("contentType");
            }
            if (contentId < 0) {
                throw new IllegalArgumentException("contentId");
            }
            init();
            mBuilt.mContentType = contentType;
            mBuilt.mContentId = contentId;
            return this;
        }

        public Builder withPhoto(Photo photo) {
            if (null == photo) {
                throw new IllegalArgumentException("photo");
            }
            return withContent(IContentTypes.PHOTO, photo.mPhotoId);
        }

        public Builder withResponse(ObfuscatedShareResponse response) {
            // This literal matches IContentTypes.PHOTO. A photo-typed response whose mPhoto is
            // null makes withPhoto throw IllegalArgumentException.
            if ("photo".equals(response.mType)) {
                withPhoto(response.mPhoto);
            }
            return this;
        }

        @Override
        public DeepLink createInstance() {
            return new DeepLink();
        }

    }

    public boolean isPhoto() {
        return isContentType(IContentTypes.PHOTO);
    }

    private boolean isContentType(String type) {
        return mContentType.equals(type);
    }

    public interface IContentTypes {
        String PHOTO = "photo";
    }

}
