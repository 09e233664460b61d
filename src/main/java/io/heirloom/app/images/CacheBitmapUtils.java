/*
 * Stores and looks up bitmaps in a Volley ImageLoader.ImageCache under a key built from the URL
 * plus a maximum width and height. The context overloads fetch the app's cache and always use 0
 * and 0, so they find each other's entries. An entry stored with other sizes is found only when
 * the same sizes are given.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;

public class CacheBitmapUtils {

    public void putBitmap(ImageLoader.ImageCache cache, String url, Bitmap bitmap, int maxWidth, int maxHeight) {
        if(cache == null) {
            throw new IllegalArgumentException("cache");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url");
        }
        if(bitmap == null) {
            throw  new IllegalArgumentException("bitmap");
        }
        // Zero is accepted and only negative sizes are rejected; the lookup path makes none of
        // these checks.
        if(maxWidth < 0) {
            throw new IllegalArgumentException("maxWidth");
        }
        if(maxHeight < 0) {
            throw new IllegalArgumentException("maxHeight");
        }

        String cacheKey = getCacheKey(url, maxWidth, maxHeight);
        cache.putBitmap(cacheKey, bitmap);
    }

    public void putBitmap(Context context, String url, Bitmap bitmap) {
        ImageLoader.ImageCache imageCache = AppHandles.getImageCache(context);
        putBitmap(imageCache, url, bitmap, 0, 0);
    }

    public Bitmap getBitmap(Context context, String url) {
        ImageLoader.ImageCache imageCache = AppHandles.getImageCache(context);
        return getBitmap(imageCache, url, 0, 0);
    }

    /**
     * Checks no arguments, so a null url fails inside getCacheKey.
     */
    public Bitmap getBitmap(ImageLoader.ImageCache imageCache, String url, int maxWidth, int maxHeight) {
        String cacheKey = getCacheKey(url, maxWidth, maxHeight);
        return imageCache.getBitmap(cacheKey);
    }

    private final String getCacheKey(String url, int maxWidth, int maxHeight) {
        // Key layout is "#W", width, "#H", height, then the URL; width 0, height 0 and url "u"
        // give "#W0#H0u". The capacity is only a sizing hint for the builder.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth).append("#H").append(maxHeight)
                .append(url).toString();
    }
}
