/*
 * Runs one IContactFetcher query for a search string and page on a background thread and reports
 * start and finish to an optional listener. Both callbacks come from doInBackground, so they
 * arrive on the worker thread, and only while the context is still reachable. A task cancelled
 * before the fetch begins never reports completion, but isCancelledOrComplete still lets a batch
 * treat it as done.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.os.AsyncTask;

import io.heirloom.app.net.PaginationConfig;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class FetchContactsAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface IListener {
        public void onFetchStarted(Context context, FetchContactsAsyncTask job);
        public void onFetchCompleted(Context context, FetchContactsAsyncTask job, boolean wasCancelled,
                                     Collection<Contact> contacts);
    }

    private IContactFetcher mFetcher = null;
    private String mQuery = null;
    private PaginationConfig mPaginationConfig = null;
    private Collection<Contact> mResultContacts = null;
    private IListener mListener = null;
    private boolean mCancelled = false;
    private boolean mCompleted = false;

    private WeakReference<Context> mContextRef = null;

    public FetchContactsAsyncTask(Context context, IContactFetcher fetcher,
                                  String query, PaginationConfig paginationConfig) {
        mContextRef = new WeakReference<Context>(context);
        mFetcher = fetcher;
        mQuery = query;
        mPaginationConfig = paginationConfig;
    }

    /**
     * Can be set or cleared after construction; a batch sets it when the task is added and clears
     * it on destroy.
     */
    public void setListener(IListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mCancelled = true;
    }

    /**
     * True once the task is cancelled or the fetch has returned; the batch uses this to decide
     * when all of its tasks are finished.
     */
    public boolean isCancelledOrComplete() {
        return mCancelled || mCompleted;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context context = mContextRef.get();
        if (context != null) {
            notifyFetchStarted();
            if (!mCancelled) {
                // A cancel that arrives during this call does not stop it; the result is still
                // reported, with wasCancelled true.
                mResultContacts = mFetcher.fetchContacts(context, mQuery, mPaginationConfig);
                setCompleted();
            }
        }
        return null;
    }

    private void setCompleted() {
        // Set before notifying so that a listener checking isCancelledOrComplete from inside the
        // callback already sees this task as finished.
        mCompleted = true;
        notifyFetchCompleted();
    }

    private void notifyFetchStarted() {
        if (mListener != null) {
            Context context = mContextRef.get();
            if (context != null) {
                mListener.onFetchStarted(context, this);
            }
        }
    }

    private void notifyFetchCompleted() {
        if (mListener != null) {
            Context context = mContextRef.get();
            if (context != null) {
                mListener.onFetchCompleted(context, this, mCancelled, mResultContacts);
            }
        }
    }
}
