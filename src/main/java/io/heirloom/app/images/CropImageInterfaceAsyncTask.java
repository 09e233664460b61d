/*
 * Runs a crop as a background task. The constructor checks that the config carries crop data and
 * that a listener is given. doInBackground then fetches the app's image interface, applies the
 * crop, develops a bitmap from it and hands the result to the listener. The listener receives the
 * config's crop data and photo together with the developed bitmap and the thumbnail bitmap held by
 * the base class. Nothing is reported when the context has gone or no image interface is
 * available.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageInterface;

// Applies the crop data to the image interface, develops the bitmap and notifies the listener.
public class CropImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
    // --------------------------------------------------------------------------------------------
    private static final String LOG_TAG = CropImageInterfaceAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    // --------------------------------------------------------------------------------------------
    public interface IListener {
        void onCropImageInterfaceAsyncTask(CropImageInterfaceAsyncTask task,
                                           CropData cropData,
                                           Photo photo,
                                           Bitmap boundedBitmap,
                                           Bitmap notSoBoundBitmap);
    }
    // --------------------------------------------------------------------------------------------
    private IListener mListener = null;
    // ============================================================================================
    public CropImageInterfaceAsyncTask(Context context, AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config, IListener listener) {
        super(context, config);

        if (config.mCropData == null) {
            throw new IllegalArgumentException("cropData");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... args) {
        long startTime = System.currentTimeMillis();
        Context context = getContext();
        if (context != null) {
            ImageInterface imageInterface = AppHandles.getImageInterface(context);
            if (imageInterface != null) {
                // The crop data is handed to the image interface before developBitmap reads from
                // that same interface, so developing always follows the crop.
                applyCrop(imageInterface);

                mDevelopedBitmap = developBitmap(context, imageInterface);

                // The listener is called here inside doInBackground, which AsyncTask runs on a
                // worker thread, so the callback does not arrive on the main thread.
                notifyCropComplete();
            }
        }
        return null;
    }
    // --------------------------------------------------------------------------------------------
    private void applyCrop(ImageInterface imageInterface) {
        CropData cropData = mConfig.mCropData;
        imageInterface.applyCrop(cropData);
    }

    private void notifyCropComplete() {
        mListener.onCropImageInterfaceAsyncTask(this, mConfig.mCropData, mConfig.mPhoto, mDevelopedBitmap, mThumbnailBitmap);
    }
}
