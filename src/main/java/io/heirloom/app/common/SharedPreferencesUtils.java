/*
 * Responds to a change in shared preferences by getting the app's TasksManager from the Context
 * and telling it to start processing.
 */
package io.heirloom.app.common;

import android.content.Context;

import io.heirloom.app.AppHandles;
import io.heirloom.app.tasks.TasksManager;

public class SharedPreferencesUtils
{
    public void onSharedPreferencesChanged(Context context)
    {
        TasksManager tasksManager = AppHandles.getTasksManager(context);
        tasksManager.startProcessing(context);
    }
}
