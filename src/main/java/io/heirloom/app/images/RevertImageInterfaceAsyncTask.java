/*
 * Reverts the edits held by the app's shared image interface and develops a fresh bitmap from it
 * in the background. The listener is called straight from doInBackground on the worker thread with
 * the photo, the developed bitmap and the base class's thumbnail bitmap, and is skipped when no
 * context or image interface is available.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.imaging.ImageInterface;

public class RevertImageInterfaceAsyncTask extends AbstractImageInterfaceAsyncTask {
    //region Interfaces
    public interface IListener {
        /**
         * Invoked on the worker thread, so implementations that touch views must post to the UI
         * thread.
         */
        public void onRevertImageAsyncTaskComplete(
                RevertImageInterfaceAsyncTask task,
                Photo photo,
                Bitmap developedBitmap,
                Bitmap thumbnailBitmap
        )
        ;
    }
    //endregion


    //region Constants
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = RevertImageInterfaceAsyncTask.class.getSimpleName();
    //endregion


    //region Members
    private IListener mListener = null;
    //endregion


    //region Constructors
    public RevertImageInterfaceAsyncTask(Context context, BitmapAsyncTaskConfig config, IListener listener) {
        super(context, config);

        // May be null; the revert and develop still run but nobody is told.
        mListener = listener;
    }
    //endregion


    //region Protected API - AbstractImageInterfaceAsyncTask - Implementation
    @Override
    protected Void doInBackground(Void... unusedParams) {
        System.currentTimeMillis();

        //
        // Grab the context if we can
        //
        Context context = getContext();
        // Without a context the task does nothing and the listener is not called.
        if (context != null) {

            //
            // Init the image interface
            //
            ImageInterface imageInterface = AppHandles.getImageInterface(context);
            if (imageInterface != null) {
                // Uses the shared interface from AppHandles rather than one built from a bitmap;
                // developing after the revert makes the bitmap reflect the reverted settings.
                applyRevert(imageInterface);

                //
                // Develop bitmap
                //
                mDevelopedBitmap = developBitmap(context, imageInterface);

                //
                // Notify on background thread
                //
                notifyRotationComplete();
            }
        }

        return null;
    }
    //endregion


    //region Private API

    private void applyRevert(ImageInterface imageInterface) {
        imageInterface.applyRevert();
    }

    private void notifyRotationComplete() {
        if (mListener != null) {
            // mThumbnailBitmap is not assigned in this class; the listener gets whatever the base
            // class holds.
            mListener.onRevertImageAsyncTaskComplete(
                    this,
                    mConfig.mPhoto,
                    mDevelopedBitmap,
                    mThumbnailBitmap
            );
        }
    }
    //endregion
}
