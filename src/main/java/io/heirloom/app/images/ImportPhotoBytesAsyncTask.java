/*
 * Imports a photo into the library from raw bytes, an in-memory bitmap or a camera roll id, then
 * produces a developed bitmap for it off the UI thread. doInBackground picks the import route,
 * gets the original bitmap, rotates it in memory when needed, and then either develops it through
 * an image interface or uses it as is, storing the result in mDevelopedBitmap. The listener hears
 * of the start from the worker thread and of the end from onPostExecute, which hands over
 * mDevelopedBitmap; that stays null when a step fails or no context is available. Each stage is
 * timed with TimeLine posts, and each return path ends the post it opened.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.imaging.ImageInterface;
import io.heirloom.app.perf.TimeLine;

import java.io.IOException;

public class ImportPhotoBytesAsyncTask extends AbstractImageInterfaceAsyncTask {

    /**
     * Start is reported from the worker thread and end from onPostExecute, with a null bitmap when
     * import or development failed.
     */
    public interface IListener {
        void onPhotoImportStarted(Context context, ImportPhotoBytesAsyncTask task, Photo photo);
        void onPhotoImportEnded(Context context, ImportPhotoBytesAsyncTask task, Photo photo, Bitmap bitmap);
    }


    //region Constants
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = ImportPhotoBytesAsyncTask.class.getSimpleName();
    //endregion


    //region Members
    private IListener mListener = null;
    /**
     * Stays null unless an original bitmap was obtained and, when processing runs, development
     * succeeded.
     */
    private Bitmap mDevelopedBitmap;
    //endregion


    //region Constructors
    public ImportPhotoBytesAsyncTask(Context context, BitmapAsyncTaskConfig config, IListener listener) {
        super(context, config);

        // Fails fast when canImportConfig finds neither data bytes nor a bitmap to import.
        if (!canImportConfig(config)) {
            throw new IllegalArgumentException("config does not have anything to import");
        }

        // A listener is mandatory because the result is delivered only through it.
        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mListener = listener;
    }
    //endregion


    //region Public API - AbstractImageInterfaceAsyncTask

    @Override
    public void onPostExecute(Void val) {
        // Also runs after the early returns in doInBackground, so the listener hears of the end
        // even then, with a null bitmap.
        notifyPhotoImportEnded();
    }

    //endregion


    //region Protected API - AbstractImageInterfaceAsyncTask

    @Override
    protected Void doInBackground(Void... unusedParams) {

        // notify photo import started
        notifyPhotoImportStarted();

        //
        // Grab the context if we can
        //
        Context context = getContext();
        // With no context nothing is imported and the task ends with mDevelopedBitmap still null.
        if (context != null) {
            long id = AppHandles.getTimeLine(context).startPost(LOG_TAG + ".doInBackground");

            if (!canImportConfig(mConfig)) {
                throw new IllegalStateException("Invalid config for import");
            }

            //
            // Import image data and grab original bitmap
            //
            boolean isImported = importDataForPhoto(context);
            // A failed import skips all bitmap work, leaving mDevelopedBitmap null.
            if (isImported) {
                Bitmap originalBitmap = getOriginalBitmap(context);
                if (originalBitmap != null) {

                    //
                    // If there is no data, or image processing is skipped, rotate the
                    // original in memory bitmap
                    //
                    if (
                            ((mConfig.mData == null) || mConfig.mSkipImageProcess)
                            )
                    {
                        // The photo's rotation is applied in memory here only for a bitmap source
                        // or when processing is skipped; bytes that go on to processing are not
                        // rotated at this point. A rotation of 0 leaves the bitmap untouched.
                        int rotation = mConfig.mPhoto.mRotation;
                        if (rotation != 0) {
                            originalBitmap = PhotoLibrary.rotateBitmap(originalBitmap, rotation);
                        }
                    }

                    //
                    // If image processing not needed then just set the bitmap.
                    //
                    if (!mConfig.mSkipImageProcess) {
                        // A null interface or a null developed bitmap ends the task early, leaving
                        // mDevelopedBitmap null.
                        ImageInterface imageInterface = initImageInterface(context, originalBitmap);
                        if (imageInterface != null) {
                            mDevelopedBitmap = developBitmap(context, imageInterface);
                        }
                        else {
                            // The timing post opened at the start is closed before each early
                            // return.
                            AppHandles.getTimeLine(context).endPost(id);
                            return null;
                        }

                        if (mDevelopedBitmap == null) {
                            AppHandles.getTimeLine(context).endPost(id);
                            return null;
                        }
                    }
                    else {
                        // With processing skipped the original, rotated if needed, becomes the
                        // result.
                        mDevelopedBitmap = originalBitmap;
                    }

                }
            }

            //
            // done with task
            //
            AppHandles.getTimeLine(context).endPost(id);
        }

        return null;
    }

    //endregion



    //region Private API

    private void notifyPhotoImportStarted() {
        Context context = getContext();
        if ((context != null) && (mListener != null)) {
            mListener.onPhotoImportStarted(context, this, mConfig.mPhoto);
        }
    }

    private void notifyPhotoImportEnded() {
        Context context = getContext();
        if ((context != null) && (mListener != null)) {
            mListener.onPhotoImportEnded(context, this, mConfig.mPhoto, mDevelopedBitmap);
        }


    }

    private boolean importBytesForPhoto(Context context) {
        return importBytesForPhoto(context, mConfig.mData);
    }

    /**
     * Returns the library's result, or false when it throws IOException; other exceptions
     * propagate.
     */
    private boolean importBytesForPhoto(Context context, byte[] data) {
        TimeLine tl = AppHandles.getTimeLine(context);
        long id = tl.startPost("importBytesForPhoto");

        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        boolean retVal = false;
        try {
            retVal = library.importBytesForPhoto(context, data, mConfig.mOrientation, mConfig.mPhoto);
        }
        catch (IOException exp) {
            // import failed, report false
        }
        tl.endPost(id);
        return retVal;
    }

    /**
     * Unlike the other import helpers this one catches nothing, so a library failure propagates
     * out of doInBackground.
     */
    private boolean importCameraRollImage(Context context) {
        TimeLine tl = AppHandles.getTimeLine(context);
        long id = tl.startPost("importCameraRollImage");

        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        boolean retVal = library.importCameraRollImage(context, mConfig.mCameraRollImageId, mConfig.mOrientation, mConfig.mPhoto);

        tl.endPost(id);
        return retVal;
    }

    /**
     * Catches every Exception, turning any failure into false.
     */
    private boolean importBitmapForPhoto(Context context) {
        TimeLine tl = AppHandles.getTimeLine(context);
        long id = tl.startPost("importBitmapForPhoto");

        PhotoLibrary library = AppHandles.getPhotoLibrary(context);
        boolean retVal = false;
        try {
            retVal = library.importBitmapForPhoto(context, mConfig.mBitmap, mConfig.mOrientation, mConfig.mPhoto);
        }  catch (Exception exp) {
            // import failed, report false
        }
        tl.endPost(id);
        return retVal;
    }

    /**
     * Precedence is bytes, then bitmap, then a positive camera roll id; for example a config with
     * both mData and mBitmap imports the bytes. With none of them it throws.
     */
    private boolean importDataForPhoto(Context context){
        boolean retVal;
        
        if (mConfig.mData != null) {
            retVal = importBytesForPhoto(context);
        }
        else if (mConfig.mBitmap != null){
            retVal = importBitmapForPhoto(context);
        }
        else if (mConfig.mCameraRollImageId > 0){
            retVal = importCameraRollImage(context);
        }
        else {
            throw new IllegalStateException("Do not know how to import this config");
        }
        
        return retVal;
    }

    /**
     * Returns false only when mConfig has neither mData nor mBitmap; a camera roll id alone does
     * not count.
     */
    private boolean canImportConfig(BitmapAsyncTaskConfig config) {
        boolean retVal = true;

        if (mConfig.mData == null) {
            if (mConfig.mBitmap == null) {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Prefers the supplied bitmap and otherwise decodes mData with the base class's mBitmapUtils;
     * a null result means no developed bitmap.
     */
    private Bitmap getOriginalBitmap(Context context) {
        TimeLine tl = AppHandles.getTimeLine(context);
        long id = tl.startPost("getOriginalBitmap");

        Bitmap retVal = mConfig.mBitmap;

        if (retVal == null) {
            retVal = mBitmapUtils.decodeByteArray(context, mConfig.mData);
        }

        tl.endPost(id);
        return retVal;
    }

    //endregion
}
