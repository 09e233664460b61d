/*
 * Groups several FetchContactsAsyncTasks for one query and page, runs them through an
 * AsyncTaskExecutor and gathers their contacts into one list. Each added task gets this batch as
 * its listener. Whenever a task reports completion, its contacts are appended unless it was
 * cancelled. Once every task is cancelled or complete, the batch listener receives the combined
 * list. Completion is checked only when a task reports, so the batch callback always follows some
 * task's own completion.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.text.TextUtils;

import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.net.PaginationConfig;

import java.util.ArrayList;
import java.util.Collection;

public class FetchContactsTasksBatch implements FetchContactsAsyncTask.IListener {

    public interface IListener {
        void onBatchCompleted(Context context, FetchContactsTasksBatch batch,
                              Collection<Contact> contacts);
    }

    private AsyncTaskExecutor mTaskExecutor = new AsyncTaskExecutor();
    private ArrayList<FetchContactsAsyncTask> mTasks = new ArrayList<>();
    private String mQuery = null;
    private PaginationConfig mPageConfig = null;
    private IListener mListener = null;
    private ArrayList<Contact> mCombinedContacts = new ArrayList<>();
    private boolean mReset = false;

    public FetchContactsTasksBatch(boolean reset, String query, PaginationConfig pageConfig,
                                   IListener listener) {
        mReset = reset;
        mQuery = query;
        mPageConfig = pageConfig;
        mListener = listener;
    }

    public String getQuery() {
        return mQuery;
    }

    public boolean shouldReset() {
        return mReset;
    }

    public void execute() {
        // Iterates over a copy taken under the lock, so a concurrent addTask cannot change the
        // list being walked.
        ArrayList<FetchContactsAsyncTask> cloned = cloneTasks();
        for (FetchContactsAsyncTask task : cloned) {
            executeTask(task);
        }
    }

    public void destroy() {
        for (FetchContactsAsyncTask task : mTasks) {
            task.cancel();
            // Detaching the listener keeps a fetch that is already running from feeding its
            // results back into this batch.
            task.setListener(null);
        }
    }

    public synchronized void addTask(FetchContactsAsyncTask task) {
        task.setListener(this);
        mTasks.add(task);
    }

    public boolean isForQuery(String query) {
        // A null query and an empty query count as the same; otherwise the match is exact and
        // case-sensitive.
        return (TextUtils.isEmpty(mQuery) ? TextUtils.isEmpty(query) : mQuery.equals(query));
    }

    public boolean isForPage(PaginationConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("config");
        }
        // Pages match by page number only.
        return (mPageConfig.getPage() == config.getPage());
    }

    private synchronized boolean isComplete() {
        boolean complete = true;   // assume complete, unless one is not complete
        for (FetchContactsAsyncTask task : mTasks) {
            // Stop at the first task that is neither cancelled nor complete.
            if (!task.isCancelledOrComplete()) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    private synchronized ArrayList<FetchContactsAsyncTask> cloneTasks() {
        return (ArrayList<FetchContactsAsyncTask>) mTasks.clone();
    }

    private void executeTask(FetchContactsAsyncTask task) {
        mTaskExecutor.executeTask(task);
    }

    /* Implementation of FetchContactsAsyncTask.IListener */

    @Override
    public void onFetchStarted(Context context, FetchContactsAsyncTask task) {
    }

    @Override
    public void onFetchCompleted(Context context, FetchContactsAsyncTask task, boolean wasCancelled,
                                 Collection<Contact> contacts) {
        // Contacts from a task that was cancelled mid-fetch are dropped.
        if (!wasCancelled) {
            mCombinedContacts.addAll(contacts);
        }
        // Runs on the finishing task's worker thread; a call that finds every task done triggers
        // the batch callback.
        notifyIfComplete(context);
    }

    private void notifyIfComplete(Context context) {
        if (isComplete()) {
            notifyBatchIsComplete(context);
        }
    }

    private void notifyBatchIsComplete(Context context) {
        if (mListener != null) {
            mListener.onBatchCompleted(context, this, mCombinedContacts);
        }
    }

}
