/*
 * Background task that applies the configured blur amount to the shared ImageInterface, develops
 * the result and reports it to the listener with the blur value and photo. It follows the same
 * flow as the filter task and likewise calls the listener from the worker thread. It differs only
 * in its check that the blur exceeds MIN_BLUR.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageInterface;

public class BlurImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
    private static final String LOG_TAG = BlurImageInterfaceAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Blur values at or below this are rejected, including the default 0; 0.001 fails while 0.002
     * passes.
     */
    private static final float MIN_BLUR = .001f;
    private IListener mListener = null;

    public interface IListener {
        void onBlurImageInterfaceAsyncTask(BlurImageInterfaceAsyncTask task, float blur, Photo photo, Bitmap developedBitmap, Bitmap thumbnailBitmap);
    }

    public BlurImageInterfaceAsyncTask(Context context, BitmapAsyncTaskConfig config, IListener listener) {
        super(context, config);
        // Reading mBlur here means config itself must be non-null.
        if(config.mBlur <= MIN_BLUR) {
            throw new IllegalArgumentException("blur");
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
        // With no context or no interface, no blur is applied and no callback is made.
        if(context != null) {
            ImageInterface imageInterface = AppHandles.getImageInterface(context);
            if(imageInterface != null) {
                applyBlur(imageInterface);
                mDevelopedBitmap = developBitmap(context, imageInterface);
                notifyBlurComplete();
            }
        }

        return null;
    }

    private void applyBlur(ImageInterface imageInterface) {
        imageInterface.applyBlur(mConfig.mBlur);
    }

    private void notifyBlurComplete() {
        mListener.onBlurImageInterfaceAsyncTask(this, mConfig.mBlur, mConfig.mPhoto, mDevelopedBitmap, mThumbnailBitmap);
    }

}
