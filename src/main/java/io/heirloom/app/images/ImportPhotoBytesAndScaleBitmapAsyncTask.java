package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.heirloom.app.AppHandles;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.imaging.ImageInterface;
import io.heirloom.app.perf.TimeLine;

import java.io.IOException;

/**
 * This AsyncTask imports a photo, develops it and saves a scaled thumbnail Bitmap for it.
 */
public class ImportPhotoBytesAndScaleBitmapAsyncTask extends AbstractImageInterfaceAsyncTask {
    private static final String LOG_TAG = ImportPhotoBytesAndScaleBitmapAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Listener for certain AsyncTask Events, used to provide feedback to a User Interface.
     */
    public interface IListener {
        /**
         * Called after the request has started processing
         * @param context Any context that is available
         * @param task The AsyncTask that invoked this method
         * @param photo The photo that is going to be processed
         */
        public void onPhotoImportStarted(Context context, ImportPhotoBytesAndScaleBitmapAsyncTask task, Photo photo);

        /**
         * Called after the request has ended processing
         * @param context Any context that is available
         * @param task The AsyncTask that invoked this method
         * @param photo The photo that was processed; populated with data to provide meta-data for a caller to do
         * further processing.
         * @param bitmap The developed Bitmap; this could be null which means that something
         * unexpected happened
         */
        public void onPhotoImportEnded(Context context, ImportPhotoBytesAndScaleBitmapAsyncTask task, Photo photo,
                                       Bitmap bitmap);
    }



    private Bitmap mDevelopedBitmap;
    private ImportPhotoBytesAndScaleBitmapAsyncTask.IListener mListener = null;

    /**
     * Construct a new ImportPhotoBytesAndScaleBitmapAsyncTask.
     * @param context Any context to use to import the File
     * @param config Your configuration
     * @param listener Cannot be null
     */
    public ImportPhotoBytesAndScaleBitmapAsyncTask(Context context,
                                                   AbstractImageInterfaceAsyncTask.BitmapAsyncTaskConfig config,
                                                   ImportPhotoBytesAndScaleBitmapAsyncTask.IListener listener) {
        super(context, config);

        // Checked again in doInBackground, because the config is read later on another thread.
        if (!canImportConfig(config)) {
            throw new IllegalArgumentException("config does not have anything to import");
        }

        if (listener == null) {
            throw new IllegalArgumentException("listener");
        }

        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... none) {
        // Runs on the background thread, so the started callback is not on the UI thread. The
        // ended callback comes from onPostExecute instead.
        notifyPhotoImportStarted();

        Context context = getContext();

        // Without a context nothing is imported. The ended callback still fires but is skipped for
        // the same reason.
        if (context != null) {
            long postId = AppHandles.getTimeLine(context).startPost(LOG_TAG + ".doInBackground");

            if (!canImportConfig(mConfig)) {
                throw new IllegalStateException("Invalid config for import");
            }

            boolean imported = importDataForPhoto(context);

            if (imported) {
                Bitmap bitmap = getOriginalBitmap(context);

                if (bitmap != null) {

                    // The photo's rotation is applied here only when there are no raw bytes or
                    // processing is skipped. Otherwise the bitmap goes to developing unrotated.
                    if (mConfig.mData == null || mConfig.mSkipImageProcess) {

                        int rotation = mConfig.mPhoto.mRotation;

                        if (rotation != 0) {
                            bitmap = PhotoLibrary.rotateBitmap(bitmap, rotation);
                        }
                    }

                    if (!mConfig.mSkipImageProcess) {
                        ImageInterface imageInterface = initImageInterface(context, bitmap);

                        if (imageInterface == null) {
                            // Returning early leaves mDevelopedBitmap unset, so the listener
                            // receives a null bitmap.
                            return null;
                        }

                        mDevelopedBitmap = developBitmap(context, imageInterface);
                        if (mDevelopedBitmap == null) {
                            return null;
                        }
                    } else {
                        mDevelopedBitmap = bitmap;
                    }

                    // The thumbnail result only decides whether the timeline post is closed. The
                    // listener receives mDevelopedBitmap, not the thumbnail.
                    bitmap = PhotoLibrary.scaleBitmapToThumbnailAndSave(context, mConfig.mPhoto, mDevelopedBitmap);

                    if (bitmap != null) {
                        AppHandles.getTimeLine(context).endPost(postId);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Callback after request.
     * @param result Not used
     */
    @Override
    public void onPostExecute(Void result) {
        notifyPhotoImportEnded();
    }

    private void notifyPhotoImportStarted() {
        Context context = getContext();

        if (context != null && mListener != null) {
            mListener.onPhotoImportStarted(context, this, mConfig.mPhoto);
        }
    }

    private void notifyPhotoImportEnded() {
        Context context = getContext();

        if (context != null && mListener != null) {
            mListener.onPhotoImportEnded(context, this, mConfig.mPhoto, mDevelopedBitmap);
        }
    }

    private boolean importBytesForPhoto(Context context) {
        return importBytesForPhoto(context, mConfig.mData);
    }

    private boolean importBytesForPhoto(Context context, byte[] data) {

        TimeLine timeLine = AppHandles.getTimeLine(context);
        long postId = timeLine.startPost("importBytesForPhoto");

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);

        boolean retVal = false;
        try {
            // An IOException leaves the result false, so the caller treats the import as failed.
            retVal = photoLibrary.importBytesForPhoto(context, data, mConfig.mOrientation, mConfig.mPhoto);
        } catch (IOException e) { }

        timeLine.endPost(postId);
        return retVal;
    }

    private boolean importCameraRollImage(Context context) {
        TimeLine timeLine = AppHandles.getTimeLine(context);
        long postId = timeLine.startPost("importCameraRollImage");

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);

        boolean retVal = photoLibrary.importCameraRollImage(
                context, mConfig.mCameraRollImageId, mConfig.mOrientation, mConfig.mPhoto);

        timeLine.endPost(postId);
        return retVal;
    }

    private boolean importBitmapForPhoto(Context context) {
        TimeLine timeLine = AppHandles.getTimeLine(context);
        long postId = timeLine.startPost("importBitmapForPhoto");

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);

        boolean retVal = false;

        try {
            // Any exception leaves the result false, so the caller treats the import as failed.
            retVal = photoLibrary.importBitmapForPhoto(context, mConfig.mBitmap, mConfig.mOrientation, mConfig.mPhoto);
        } catch (Exception e) { }

        timeLine.endPost(postId);
        return retVal;
    }

    private boolean importDataForPhoto(Context context) {
        boolean retVal;

        // Sources are tried in a fixed order: bytes, then a supplied bitmap, then a positive
        // camera-roll id. Only the first present one is used.
        if (mConfig.mData != null) {
            retVal = importBytesForPhoto(context);
        } else if (mConfig.mBitmap != null) {
            retVal = importBitmapForPhoto(context);
        } else if (mConfig.mCameraRollImageId > 0) {
            retVal =  importCameraRollImage(context);
        } else {
            // Reached only for a config that canImportConfig would reject.
            throw new IllegalStateException("Do not know how to import this config");
        }

        return retVal;
    }

    /**
     * True when at least one source exists: bytes, a bitmap, or a camera-roll id above zero. An id
     * of 0 or less counts as absent.
     */
    private boolean canImportConfig(BitmapAsyncTaskConfig config) {
        boolean retVal = true;

        if (config.mData == null) {
            if (config.mBitmap == null && config.mCameraRollImageId <= 0) {
                retVal = false;
            }
        }

        return retVal;
    }


    private Bitmap getOriginalBitmap(Context context) {
        TimeLine timeLine = AppHandles.getTimeLine(context);
        long postId = timeLine.startPost("getOriginalBitmap");

        // A supplied bitmap takes priority. Otherwise the bitmap is decoded from the raw bytes, or
        // for a camera-roll import from the file whose path importCameraRollImage stored.
        Bitmap retVal = mConfig.mBitmap;

        if (retVal == null && mConfig.mData != null) {
            retVal = mBitmapUtils.decodeByteArray(context, mConfig.mData);
        } else if (retVal == null) {
            retVal = BitmapFactory.decodeFile(mConfig.mPhoto.mUriOriginalLocal);
        }

        timeLine.endPost(postId);
        return retVal;
    }
}
