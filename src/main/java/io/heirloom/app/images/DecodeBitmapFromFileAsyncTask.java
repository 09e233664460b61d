/*
 * Decodes an image file into a Bitmap as an AsyncTask and reports the result to an observer. The
 * key is parsed as a URI whose path names the file. doInBackground decodes it with the given
 * BitmapFactory options on a worker thread. onPostExecute, on the main thread, then calls
 * onBitmapDecoded with the bitmap, or onBitmapDecodeFailed when nothing was decoded. A task
 * cancelled before either step reports nothing.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.perf.TimeLine;

import java.io.File;
import java.lang.ref.WeakReference;

public class DecodeBitmapFromFileAsyncTask extends AsyncTask<Void, Void, Bitmap> {
    // --------------------------------------------------------------------------------------------
    private static final String LOG_TAG = DecodeBitmapFromFileAsyncTask.class.getSimpleName();
    private static final boolean DEBUG = false;
    // --------------------------------------------------------------------------------------------
    private WeakReference<Context> mContextRef = null;
    protected String mKey = null;
    private IDecodeBitmapObserver mObserver = null;
    private BitmapFactory.Options mBitmapFactoryOptions = null;
    // ============================================================================================
    public DecodeBitmapFromFileAsyncTask(Context context, IDecodeBitmapObserver observer, String key, BitmapFactory.Options options)  {
        super();

        if (observer == null) {
            throw new IllegalArgumentException("observer");
        }
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("key");
        }

        // Held weakly so a pending task does not keep the context alive; getContext and
        // getTimeLine return null once it has been collected.
        mContextRef = new WeakReference<Context>(context);
        mObserver = observer;
        mKey = key;
        // May be null, in which case BitmapFactory decodes with its defaults.
        mBitmapFactoryOptions = options;
    }

    protected Context getContext() {
        return mContextRef.get();
    }

    @Override
    protected Bitmap doInBackground(Void... args) {
        Bitmap retval = null;
        if (!isCancelled()) {
            File file = new File(Uri.parse(mKey).getPath());
            if (file.exists()) {
                retval = BitmapFactory.decodeFile(file.getAbsolutePath(), mBitmapFactoryOptions);
            }
        }
        return retval;
    }

    @Override
    protected void onPostExecute(Bitmap decodedBitmap) {
        if (!isCancelled() && mObserver != null) {
            if (decodedBitmap != null) {
                mObserver.onBitmapDecoded(mKey, decodedBitmap);
            } else {
                mObserver.onBitmapDecodeFailed(mKey);
            }
        }
    }

    protected TimeLine getTimeLine() {
        TimeLine retVal = null;
        Context context = getContext();
        if (context != null) {
            retVal = AppHandles.getTimeLine(context);
        }
        return retVal;
    }
}
