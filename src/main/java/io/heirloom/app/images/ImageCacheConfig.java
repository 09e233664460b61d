/*
 * Settings for an image cache, set through chained setters that return this. Max size has no
 * default and starts at 0. The bitmap decode options are created on first request, and that one
 * object is then shared by every decode.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageCacheConfig {

    private String mId;

    private int mMaxSize;
    
    /**
     * JPEG quality on Android's 0 to 100 scale.
     */
    private int mCompressionQuality = 70;
    
    private BitmapFactory.Options mBitmapFactoryOptions = null;

    public ImageCacheConfig setMaxSize(int maxSize) {
        mMaxSize = maxSize;
        return this;
    }

    public int getMaxSize()  {
        return mMaxSize;
    }

    public ImageCacheConfig setId(String id) {
        mId = id;
        return this;
    }

    public String getId() {
        return mId;
    }

    public ImageCacheConfig setCompressionQuality(int compressionQuality) {
        mCompressionQuality = compressionQuality;
        return this;
    }

    public int getCompressionQuality() {
        return mCompressionQuality;
    }

    public ImageCacheConfig setBitmapFactoryOptions(BitmapFactory.Options bitmapFactoryOptions) {
        mBitmapFactoryOptions = bitmapFactoryOptions;
        return this;
    }

    public synchronized BitmapFactory.Options getBitmapFactoryOptions() {
        if (mBitmapFactoryOptions == null) {
            mBitmapFactoryOptions = createDefaultBitmapFactoryOptions();
        }
        return mBitmapFactoryOptions;
    }
    
    private BitmapFactory.Options createDefaultBitmapFactoryOptions() {
        BitmapFactory.Options retVal = new BitmapFactory.Options();
        // The purgeable flags let the system reclaim pixel memory on older Android versions.
        // RGB_565 stores 2 bytes per pixel with no alpha, so a 1000 by 1000 image takes about 2 MB
        // instead of 4 MB as ARGB_8888.
        retVal.inPurgeable = true;
        retVal.inInputShareable = true;
        retVal.inPreferredConfig = Bitmap.Config.RGB_565;
        return retVal;
    }
}
