/*
 * Base class for background tasks that run an image through the app's shared ImageInterface. Each
 * task takes a configuration built with the nested builder and holds the context only weakly.
 * initImageInterface loads a bitmap and resets the filter stack, and developBitmap evaluates the
 * current stack into a bitmap, each timed through the app time line. Subclasses store their
 * results in mDevelopedBitmap and mThumbnailBitmap for their listeners.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageFilter;
import io.heirloom.app.imaging.ImageInterface;

import java.lang.ref.WeakReference;

public abstract class AbstractImageInterfaceAsyncTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = AbstractImageInterfaceAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Weak, so a running task does not keep the context alive; subclasses must cope with
     * getContext returning null.
     */
    private WeakReference<Context> mContextRef = null;

    protected BitmapUtils mBitmapUtils = new BitmapUtils();
    protected Bitmap mDevelopedBitmap = null;
    protected Bitmap mThumbnailBitmap = null;
    /**
     * Taken unchecked by the constructor; initImageInterface reads mPassThrough from it, so it
     * must be non-null there.
     */
    protected BitmapAsyncTaskConfig mConfig = null;

    /**
     * Every field starts at zero, false or null, and the builder changes only the fields a caller
     * names.
     */
    public static class BitmapAsyncTaskConfig {
        public byte[] mData = null;
        public int mOrientation = 0;
        public Photo mPhoto = null;
        public boolean mSkipImageProcess = false;
        public boolean mPassThrough = false;
        public int mDegreesToRotate = 0;
        public ImageFilter mImageFilter = null;
        public CropData mCropData = null;
        public long mCameraRollImageId = 0;
        public Bitmap mBitmap = null;
        public float mBlur = 0;

        /**
         * Each setter calls the inherited init() before writing to mBuilt. Bytes, bitmap and photo
         * reject null with an IllegalArgumentException naming the argument, while a null filter or
         * crop is stored as given.
         */
        public static class Builder extends AbstractBuilder<BitmapAsyncTaskConfig> {
            public Builder withBytes(byte[] data) {
                if(data == null) {
                    throw new IllegalArgumentException("data");
                }
                init();
                mBuilt.mData = data;
                return this;
            }

            public Builder withBitmap(Bitmap bitmap) {
                if(bitmap == null) {
                    throw new IllegalArgumentException("bitmap");
                }
                init();
                mBuilt.mBitmap = bitmap;
                return this;
            }

            public Builder withOrientation(int orientation) {
                init();
                mBuilt.mOrientation = orientation;
                return this;
            }

            public Builder withSkipImageProcess(boolean skipImageProcess) {
                init();
                mBuilt.mSkipImageProcess = skipImageProcess;
                return this;
            }

            public Builder withPhoto(Photo photo) {
                if(photo == null) {
                    throw new IllegalArgumentException("photo");
                }
                init();
                mBuilt.mPhoto = photo;
                return this;
            }

            public Builder withPassThrough(boolean passThrough) {
                init();
                mBuilt.mPassThrough = passThrough;
                return this;
            }

            public Builder withCameraRollImageId(long cameraRollImageId) {
                init();
                mBuilt.mCameraRollImageId = cameraRollImageId;
                return this;
            }

            public Builder withDegreesToRotate(int degreesToRotate) {
                init();
                mBuilt.mDegreesToRotate = degreesToRotate;
                return this;
            }

            public Builder withImageFilter(ImageFilter imageFilter) {
                init();
                mBuilt.mImageFilter = imageFilter;
                return this;
            }

            public Builder withCropData(CropData cropData) {
                init();
                mBuilt.mCropData = cropData;
                return this;
            }

            public Builder withBlur(float blur) {
                init();
                mBuilt.mBlur = blur;
                return this;
            }

            @Override
            public BitmapAsyncTaskConfig createInstance() {
                return new BitmapAsyncTaskConfig();
            }
        }
    }


    public AbstractImageInterfaceAsyncTask(Context context, BitmapAsyncTaskConfig config) {
        if(context == null) {
            throw new IllegalArgumentException("context");
        }
        mContextRef = new WeakReference<Context>(context);
        mConfig = config;
    }

    /**
     * Loads originalBitmap as the input and rebuilds the filter stack, passing the pass-through
     * flag from the configuration.
     */
    protected ImageInterface initImageInterface(Context context, Bitmap originalBitmap) {
        long timePostId = AppHandles.getTimeLine(context).startPost(LOG_TAG + ".initImageInterface");
        ImageInterface imageInterface = AppHandles.getImageInterface(context);
        // Throws here, whereas the subclasses look up the interface themselves and simply skip
        // their work when it is missing.
        if(imageInterface == null) {
            throw new IllegalStateException("Cannot find ImageInterface");
        }
        imageInterface.setInputImage(originalBitmap);
        imageInterface.initFilterStack(mConfig.mPassThrough);
        AppHandles.getTimeLine(context).endPost(timePostId);
        return imageInterface;
    }

    protected Bitmap developBitmap(Context context, ImageInterface imageInterface) {
        long timePostId = AppHandles.getTimeLine(context).startPost(LOG_TAG + ".developBitmap");
        // Renders whatever filters the interface holds at this moment, so a subclass applies its
        // change before calling this.
        Bitmap retVal = imageInterface.evaluate();
        AppHandles.getTimeLine(context).endPost(timePostId);
        return retVal;
    }

    protected Context getContext() {
        // Null once the referenced context has been garbage-collected.
        return mContextRef.get();
    }

}
