/*
 * Holds decoded bitmaps in a size-bounded least-recently-used map keyed by URL, serving as
 * Volley's ImageLoader memory cache. Sizes are counted in bytes per bitmap, bitmaps too large for
 * the cap are refused, and observers registered under the cache's lock are told whenever an entry
 * is pushed out to make room.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class InMemoryImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    //region Constants
    private static final int DEFAULT_MAX_SIZE = 5 * 1024 * 1024;
    //endregion


    //region Interfaces
    public interface IObserver {
        /**
         * Called after an entry is evicted to make room, on whichever thread triggered the
         * insertion.
         */
        void onEviction(String url, Bitmap bitmap);
    }
    //endregion


    //region Members
    private ImageCacheConfig mConfig = null;
    /**
     * Guarded by the instance lock; copied before notifying so callbacks run without holding it.
     */
    private ArrayList<IObserver> mObservers = new ArrayList<InMemoryImageCache.IObserver>();
    //endregion


    //region Constructors
    public InMemoryImageCache(ImageCacheConfig config) {
        super(config.getMaxSize());

        if (config == null) {
            throw new IllegalArgumentException("config");
        }

        mConfig = config;
    }

    public InMemoryImageCache() {
        // Defaults to 5 MiB, i.e. 5,242,880 bytes, the same units sizeOf returns.
        this(
            new ImageCacheConfig()
                .setId(InMemoryImageCache.class.getSimpleName())
                .setMaxSize(DEFAULT_MAX_SIZE)
        );
    }
    //endregion


    //region Public API


    public ImageCacheConfig getConfig() {
        return mConfig;
    }

    public synchronized void addObserver(IObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void removeObserver(IObserver observer) {
        mObservers.remove(observer);
    }

    //endregion


    //region Implementation - ImageLoader.ImageCache
    @Override
    public Bitmap getBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url");
        }

        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url");
        }

        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }

        //
        // Only cache bitmaps that are smaller than the max size
        //
        int bitmapSize = sizeOf(url, bitmap);
        // Only bitmaps strictly smaller than the cap are stored, because LruCache would otherwise
        // evict everything, the new entry included, to fit it. Example: 1000 px wide ARGB_8888 has
        // 4000 row bytes; 1311 rows give 5,244,000 bytes, over the 5,242,880 default, so it is
        // skipped.
        int maxSize = mConfig.getMaxSize();
        if (bitmapSize < maxSize) {
            put(url, bitmap);
        }
    }

    public void dumpSnapshot(String logTag, String prefix) {
        Log.d(
            logTag,
            prefix + " dump: " + InMemoryImageCache.class.getSimpleName() + " start"
        );

        // snapshot() returns a copy ordered from least to most recently used, so logging neither
        // holds the cache lock nor changes recency.
        Map<String, Bitmap> snapShot = snapshot();
        for (String url : snapShot.keySet()) {
            Bitmap bitmap = snapShot.get(url);
            Log.d(
                logTag,
                prefix + " dump: " + "url=[" + url + "] bitmapisNull=[" + (bitmap == null)  + "]"
            );
        }

        Log.d(
            logTag,
            prefix + " dump: " + InMemoryImageCache.class.getSimpleName() + " end"
        );
    }

    //endregion


    //region Overrides - LruCache<String, Bitmap>

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Bytes of pixel data: row stride times height.
        int retVal = bitmap.getRowBytes() * bitmap.getHeight();
        return retVal;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // evicted is true only when LruCache drops an entry to stay under its limit; explicit
        // removal or replacement by put notifies nobody.
        if (evicted) {
            notifyOnEviction(key, oldValue);
        }
    }

    //endregion


    //region Private API

    private void notifyOnEviction(String key, Bitmap oldValue) {
        ArrayList<IObserver> array = cloneObservers();
        for (IObserver observer: array) {
            observer.onEviction(key, oldValue);
        }
    }

    /**
     * Copying under the lock lets observers add or remove themselves during onEviction without a
     * concurrent modification.
     */
    private ArrayList<IObserver> cloneObservers() {
        synchronized (this) {
            return (ArrayList<IObserver>)mObservers.clone();
        }
    }

    //endregion
}
