package io.heirloom.app.common;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so they run side by side rather than one at a time as
 * plain execute() does.
 */
public class AsyncTaskExecutor {

    public void executeTask(AsyncTask<Void, ?, ?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
