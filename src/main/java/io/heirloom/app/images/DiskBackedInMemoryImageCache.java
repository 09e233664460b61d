/*
 * Caches bitmaps for Volley's ImageLoader in two tiers. putBitmap stores only in memory. The disk
 * tier is filled only when the in-memory cache evicts an entry, which the eviction observer
 * forwards to DiskImageCache. getBitmap looks in memory first, then on disk, and tells every
 * registered observer whether the key was found in memory, found on disk or missed. Observer
 * callbacks run synchronously on the thread that called getBitmap.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A two tier cache for Bitmaps. Bitmaps evicted from memory are written to disk.
 *
 */
public class DiskBackedInMemoryImageCache implements ImageLoader.ImageCache {
    public interface IObserver {
        void onFoundInMemory(String key, Bitmap bitmap);
        void onFoundOnDisk(String key, Bitmap bitmap);
        void onFailed(String key);
    }
    //---------------------------------------------------------------------------------------------

    private InMemoryImageCache mInMemoryCache = null;
    private DiskImageCache mDiskCache = null;
    /**
     * Guarded by this object's lock in addObserver, removeObserver and cloneObservers;
     * notifications iterate over a copy.
     */
    private ArrayList<IObserver> mObservers = new ArrayList<IObserver>();

    /**
     * Listens to eviction notifications from In memory cache and writes
     * the evicted items into disk.
     */
    private InMemoryImageCache.IObserver mInMemoryEvictionObserver = null;

    public DiskBackedInMemoryImageCache(Uri parentDirectory) {
        mInMemoryCache = new InMemoryImageCache();
        mInMemoryEvictionObserver = new EvictionPolicyObserver(this);
        mInMemoryCache.addObserver(mInMemoryEvictionObserver);
        mDiskCache = new DiskImageCache(parentDirectory);
    }

    /**
     * The first config goes to the memory tier and the second to the disk tier; the other
     * constructor builds both tiers without a config.
     */
    public DiskBackedInMemoryImageCache(Uri parentDirectory, ImageCacheConfig inMemoryCache, ImageCacheConfig diskCacheConfig) {
        mInMemoryCache = new InMemoryImageCache(inMemoryCache);
        mInMemoryEvictionObserver = new EvictionPolicyObserver(this);
        mInMemoryCache.addObserver(mInMemoryEvictionObserver);
        mDiskCache = new DiskImageCache(parentDirectory, diskCacheConfig);
    }

    public synchronized void addObserver(IObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void removeObserver(IObserver observer) {
        mObservers.remove(observer);
    }

    public ImageCacheConfig getInMemoryConfig() {
        return mInMemoryCache.getConfig();
    }




    public void dump(String tag, String prefix) {
        Log.d(tag, prefix + " dump: " + DiskBackedInMemoryImageCache.class.getSimpleName() + " start");
        mInMemoryCache.dumpSnapshot(tag, prefix);
        mDiskCache.dumpSnapshot(tag, prefix);
        Log.d(tag, prefix + " dump: " + DiskBackedInMemoryImageCache.class.getSimpleName() + " end");
    }
    // --------------------------------------------------------------------------------------------
    @Override
    public Bitmap getBitmap(String key) {
        Bitmap retVal = mInMemoryCache.getBitmap(key);
        if (retVal != null) {
            notifyFoundInMemory(key, retVal);
        } else {
            //Try disk
            retVal = mDiskCache.getBitmap(key);
            if (retVal != null) {
                // A disk hit is returned without being put back into memory, so a repeated lookup
                // of the same key misses memory again unless putBitmap is called for it.
                notifyFoundOnDisk(key, retVal);
            } else {
                notifyFailed(key);
                retVal = null;
            }
        }
        return retVal;
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        mInMemoryCache.putBitmap(key, bitmap);
    }

    public void clear() {
        // Only the disk tier is emptied; bitmaps still held in memory stay retrievable, and a
        // later eviction writes them to disk again.
        mDiskCache.clear();
    }

    // --------------------------------------------------------------------------------------------
    private void onBitmapEvictedFromInMemory(String key, Bitmap bitmap) {
        mDiskCache.putBitmap(key, bitmap);
    }

    private synchronized ArrayList<IObserver> cloneObservers() {
        // Returns a shallow copy taken under the lock, so notification can iterate without holding
        // it, and an observer that adds or removes observers during a callback does not disturb
        // the loop in progress.
        return (ArrayList<IObserver>)mObservers.clone();
    }

    private void notifyFoundInMemory(String key, Bitmap bitmap) {
        ArrayList<IObserver> cloned = cloneObservers();
        for (IObserver observer : cloned) {
            observer.onFoundInMemory(key, bitmap);
        }
    }

    private void notifyFoundOnDisk(String key, Bitmap bitmap) {
        ArrayList<IObserver> cloned = cloneObservers();
        for (IObserver observer : cloned) {
            observer.onFoundOnDisk(key, bitmap);
        }
    }

    private void notifyFailed(String key) {
        ArrayList<IObserver> cloned = cloneObservers();
        for (IObserver observer : cloned) {
            observer.onFailed(key);
        }
    }

    // ============================================================================================
    private static class EvictionPolicyObserver implements InMemoryImageCache.IObserver {
        /**
         * Weak so that this observer, which the memory tier keeps in its list, does not hold a
         * strong reference to the outer cache; once that cache is collected, evictions are
         * dropped.
         */
        private WeakReference<DiskBackedInMemoryImageCache> mCacheRef = null;
        // ----------------------------------------------------------------------------------------
        public EvictionPolicyObserver(DiskBackedInMemoryImageCache cache) {
            mCacheRef = new WeakReference<DiskBackedInMemoryImageCache>(cache);
        }

        @Override
        public void onEviction(String key, Bitmap bitmap) {
            DiskBackedInMemoryImageCache cache = mCacheRef.get();
            if (cache != null) {
                cache.onBitmapEvictedFromInMemory(key, bitmap);
            }
        }
    }

}
