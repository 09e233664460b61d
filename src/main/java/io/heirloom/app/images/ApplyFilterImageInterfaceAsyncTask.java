/*
 * Background task that applies the configured filter to the shared ImageInterface, develops the
 * result and passes it to the listener together with the filter and photo. It sets no input image,
 * so it works on whatever image and filter stack the interface already holds. Because the listener
 * is called from doInBackground, it runs on the worker thread. This class never writes
 * mThumbnailBitmap, so the listener receives that field as it stands.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageFilter;
import io.heirloom.app.imaging.ImageInterface;

public class ApplyFilterImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
    private static final String LOG_TAG = ApplyFilterImageInterfaceAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    private IListener mListener = null;

    public interface IListener {
        void onApplyFilterImageInterfaceAsyncTask(ApplyFilterImageInterfaceAsyncTask task, ImageFilter filter, Photo photo, Bitmap developedBitmap, Bitmap thumbnailBitmap);
    }

    public ApplyFilterImageInterfaceAsyncTask(Context context, BitmapAsyncTaskConfig config, IListener listener) {
        super(context, config);
        // Reads the filter from config, so config itself must be non-null as well.
        if(config.mImageFilter == null) {
            throw new IllegalArgumentException("imageFilter");
        }
        if(listener == null) {
            throw new IllegalArgumentException("listener");
        }
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        long timeBegin = System.currentTimeMillis();
        Context context = getContext();
        // If the context has been collected or no interface is found, nothing is applied and the
        // listener is never called.
        if(context != null) {
            ImageInterface imageInterface = AppHandles.getImageInterface(context);
            if(imageInterface != null) {
                applyImageFilter(imageInterface);
                mDevelopedBitmap = developBitmap(context, imageInterface);
                notifyFilterComplete();
            }
        }

        return null;
    }

    private void applyImageFilter(ImageInterface imageInterface) {
        imageInterface.applyFilter(mConfig.mImageFilter);
    }

    private void notifyFilterComplete() {
        mListener.onApplyFilterImageInterfaceAsyncTask(this, mConfig.mImageFilter, mConfig.mPhoto, mDevelopedBitmap, mThumbnailBitmap);
    }

}
