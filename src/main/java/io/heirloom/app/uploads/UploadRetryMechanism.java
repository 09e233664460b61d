/*
 * Decides whether a finished upload task should be reset for retry. That happens only when the
 * task completed with an error, was not cancelled, has at most MAX_NUMBER_OF_UPLOAD_TRIES recorded
 * errors, and the device is connected.
 */
package io.heirloom.app.uploads;

import android.content.Context;

import io.heirloom.app.AppHandles;
import io.heirloom.app.net.NetworkUtils;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksManager;

public class UploadRetryMechanism implements TasksManager.ITaskRetryMechanism {

    private static final int MAX_NUMBER_OF_UPLOAD_TRIES = 5;

    @Override
    public boolean shouldResetTaskForRetry(Context context, Task task) {
        boolean retVal = false;
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (task == null) {
            throw new IllegalArgumentException("task");
        }
        // With the limit at 5, a task with 5 recorded errors still qualifies, and one with 6 does
        // not.
        if (task.mError && !task.mCancelled && task.mState == Task.IStates.COMPLETED && task.mNumberOfErrors <= MAX_NUMBER_OF_UPLOAD_TRIES) {
            NetworkUtils networkUtils = AppHandles.getNetworkUtils(context);
            if (networkUtils.isConnected(context)) {
                retVal = true;
            }
        }
        return retVal;
    }
}
