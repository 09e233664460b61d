/*
 * Creates a TasksManager task for an upload URI. The login check runs first and can throw
 * UserNotAuthenticatedException before anything is built. Next it builds the start and cancel
 * intents for UploadsService. It passes only their action strings to the manager, along with the
 * UPLOADS category and the URI. The task manager builds the task, and this class returns it.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksManager;

public class UploadTaskBuilder {

    public UploadTaskBuilder() {
    }

    public Task build(Context context, Uri uploadUri) throws UserNotAuthenticatedException {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (uploadUri == null) {
            throw new IllegalArgumentException("upload");
        }

        /// check if authenticated
        LoginManager loginManager = AppHandles.getLoginManager(context);
        loginManager.queryForAuthenticatedUserOrThrow(context);

        /// fetch enqueue params
        Intent startIntent = buildUploadStartIntent(context, uploadUri);
        if (startIntent == null) {
            throw new IllegalStateException("startIntent is null");
        }
        Intent cancelIntent = buildUploadCancelIntent(context, uploadUri);
        if (cancelIntent == null) {
            throw new IllegalStateException("cancelIntent is null");
        }
        String taskCategory = getTaskCategory();

        /// enqueue to task manager
        TasksManager tasksManager = AppHandles.getTasksManager(context);
        // Only the intent actions reach the task manager; the intents' extras and components are
        // not passed to it.
        Task task = tasksManager.buildTask(taskCategory, UploadsService.class, startIntent.getAction(), cancelIntent.getAction(), uploadUri);

        return task;
    }

    public static String getTaskCategory() {
        return "UPLOADS";
    }

    /**
     * Protected so a subclass can supply different intents. A null result makes build throw
     * IllegalStateException.
     */
    protected Intent buildUploadStartIntent(Context context, Uri uploadUri) {
        Intent retVal = UploadsService.IntentBuilder.buildIntentUploadPhotoStart(context, uploadUri);
        return retVal;
    }

    protected Intent buildUploadCancelIntent(Context context, Uri uploadUri) {
        Intent retVal = UploadsService.IntentBuilder.buildIntentUploadPhotoCancel(context, uploadUri);
        return retVal;
    }

}
