/*
 * Base for background upload tasks. It holds the context weakly along with the payload URI, and
 * sends lifecycle events to registered observers. Subclasses implement doInBackground and cancel,
 * and call the notify methods as the upload proceeds. Each notify method copies the observer list
 * under the lock and calls the observers outside it, so an observer may add or remove observers
 * during a callback without disturbing the loop.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.Upload;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class UploadAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface IObserver {
        void onUploadStarted(UploadAsyncTask task);

        void onUploadProgress(UploadAsyncTask task, int percentageProgress);

        void onUploadCancelled(UploadAsyncTask task);

        void onUploadError(UploadAsyncTask task);

        void onUploadCompleted(UploadAsyncTask task);
    }

    /**
     * Weak, so a running task does not keep the context from being collected. Every get() caller
     * must handle null.
     */
    protected WeakReference<Context> mContextRef = null;

    protected Uri mPayloadUri = null;

    private ArrayList<IObserver> mObservers = new ArrayList<IObserver>();


    /**
     * Both arguments are required; a null one throws IllegalArgumentException naming it.
     */
    public UploadAsyncTask(Context context, Uri payloadUri) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (payloadUri == null) {
            throw new IllegalArgumentException("payloadUri");
        }
        mContextRef = new WeakReference<Context>(context);
        mPayloadUri = payloadUri;
    }

    @Override
    protected abstract Void doInBackground(Void... params);

    public abstract void cancel();

    /**
     * The list allows duplicates. Adding the same observer twice delivers each event to it twice,
     * and removeObserver drops only one entry per call.
     */
    public synchronized void addObserver(IObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void removeObserver(IObserver observer) {
        mObservers.remove(observer);
    }

    public Uri getPayloadUri() {
        return mPayloadUri;
    }

    protected Upload queryUpload(Context context, Uri payloadUri) {
        Upload retVal = ContentProviderModelUtils.query(context, payloadUri, Upload.class);
        return retVal;
    }

    protected Photo queryPhoto(Context context, Uri photoUri) {
        Photo retVal = ContentProviderModelUtils.query(context, photoUri, Photo.class);
        return retVal;
    }

    protected void notifyUploadStarted() {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onUploadStarted(UploadAsyncTask.this);
        }
    }

    protected void notifyUploadProgress(int percentageProgress) {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onUploadProgress(UploadAsyncTask.this, percentageProgress);
        }
    }

    protected void notifyUploadError() {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onUploadError(UploadAsyncTask.this);
        }
    }

    protected void notifyUploadCancelled() {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onUploadCancelled(UploadAsyncTask.this);
        }
    }

    protected void notifyUploadCompleted() {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onUploadCompleted(UploadAsyncTask.this);
        }
    }

    /**
     * Synchronized with add and remove so the copy is consistent. The shallow clone lets the
     * notify methods iterate without holding the lock while observers run.
     */
    private synchronized ArrayList<IObserver> cloneObservers() {
        return (ArrayList<IObserver>)mObservers.clone();
    }


}
