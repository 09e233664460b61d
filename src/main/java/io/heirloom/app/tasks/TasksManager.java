/*
 * Keeps a queue of work items as rows in the tasks content provider and drives them by starting
 * services. Callers build a Task, enqueue it, then trigger processTasks passes. Each pass loads
 * every row grouped by category in created order, lets the category's retry mechanism move rows
 * back to pending, and starts pending tasks up to the category's parallel limit by sending the
 * start action, with the payload URI as data, to the task's service. Worker services report back
 * through completeTask, setTaskError, updateProgressForTask or cancelTask, each of which finds the
 * row by payload URI and rewrites it. Enqueue, start, progress, completion and cancellation are
 * reported to registered observers.
 */
package io.heirloom.app.tasks;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.model.ContentProviderModelUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TasksManager {

    private static final String LOG_TAG = TasksManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Created lazily on the first addObserver and null until then, which is why destroy,
     * removeObserver and cloneObservers all check for null.
     */
    private ArrayList<IObserver> mObservers = null;

    /**
     * Empties the observer list but keeps it allocated; category configs and stored tasks are left
     * untouched.
     */
    public synchronized void destroy() {
        if (mObservers != null) {
            mObservers.clear();
        }
    }

    public synchronized void addObserver(IObserver observer) {
        if (mObservers == null) {
            mObservers = new ArrayList<TasksManager.IObserver>();
        }
        mObservers.add(observer);
    }

    public synchronized void removeObserver(IObserver observer) {
        if (mObservers != null) {
            mObservers.remove(observer);
        }
    }

    /**
     * Callbacks run on the thread that made the triggering call, after the row has been written;
     * onTaskStarted fires from inside a processTasks pass.
     */
    public static interface IObserver {

        public void onTaskEnqueued(Task task);

        public void onTaskStarted(Task task);

        public void onTaskCompleted(Task task);

        public void onTaskProgress(Task task);

        public void onTaskCancelled(Task task);
    }

    /**
     * Consulted for every task in the category on every processTasks pass, whatever its state;
     * returning true puts the task back to pending with its cancelled, error and started fields
     * cleared.
     */
    public static interface ITaskRetryMechanism {

        public boolean shouldResetTaskForRetry(Context context, Task task);
    }

    /**
     * Per-category limits; categories with no registered config share one default instance, so
     * fields changed on it apply to all of them.
     */
    public static class CategoryConfig {

        public ITaskRetryMechanism mRetryMechanism = null;

        /**
         * Upper bound on rows in the started state for the category. A pass starts nothing more
         * once this many are running, and zero or less means nothing is ever started.
         */
        public int mMaxNumberOfParallelTasks = 2;
    }

    /**
     * Read and written only under this object's lock, through getConfigForCategory and
     * registerConfigForCategory.
     */
    private HashMap<String, CategoryConfig> mConfigsByCategoryName = new HashMap<String, CategoryConfig>();

    private CategoryConfig mDefaultCategoryConfig = new CategoryConfig();

    /**
     * Deletes every task row regardless of state, without notifying observers or telling running
     * services.
     */
    public void clear(Context context) {
        Uri uri = TasksContentProvider.buildContentUriTasks();
        ContentResolver cr = context.getContentResolver();
        cr.delete(uri, null, null);
    }

    /**
     * Reset must come before start: both steps work on the same in-memory Task objects, so a task
     * reset to state 0 here can be started in this same pass. Passes run one at a time, so a pass
     * on the caller's thread and one on the service's thread never start the same task twice.
     */
    public synchronized void processTasks(Context context) {
        // Reads a fresh snapshot on each pass; both steps below change these objects and write
        // each change back row by row.
        HashMap<String, ArrayList<Task>> tasksByCategories = queryTasksByCategories(context);
        resetTasksForRetry(context, tasksByCategories);
        startTasks(context, tasksByCategories);
    }

    /**
     * Removes only tasks that finished normally. Completed rows marked cancelled or errored stay
     * in the store, where later passes still hand them to the category's retry mechanism.
     */
    public void deleteCompletedTasks(Context context) {
        HashMap<String, ArrayList<Task>> tasksByCategories = queryTasksByCategories(context);
        ArrayList<Task> tasksToDelete = new ArrayList<Task>();
        for (String categoryName : tasksByCategories.keySet()) {
            ArrayList<Task> tasks = tasksByCategories.get(categoryName);
            for (Task task : tasks) {
                if (task.mState == Task.IStates.COMPLETED) {
                    if (!task.mCancelled && !task.mError) {
                        tasksToDelete.add(task);
                    }
                }
            }
        }
        ContentResolver cr = context.getContentResolver();
        for (Task task : tasksToDelete) {
            Uri taskUri = TasksContentProvider.buildContentUriTask(task.mId);
            cr.delete(taskUri, null, null);
        }
    }

    /**
     * Logs every stored task in _id order through Task.dump, between a start line and an end line;
     * the cursor is closed even if a row fails to load.
     */
    public void dump(Context context, String logTag, String prefix) {
        Log.d(logTag, prefix + " dumpTasks: start");
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(TasksContentProvider.buildContentUriTasks(), null, null, null,
                    "_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Task task = ContentProviderModelUtils.fromCursor(cursor, Task.class);
                    task.dump(logTag, prefix);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(logTag, prefix + " dumpTasks: end");
    }

    /**
     * Validates every argument up front and returns an unsaved pending Task; nothing is written
     * until enqueue. The service is stored by its canonical class name, which startTask and
     * cancelTask later use to address their intents.
     */
    public Task buildTask(String category, Class<? extends Service> serviceClass,
            String actionStart, String actionCancel, Uri payloadUri) {
        if (TextUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category");
        }
        if (serviceClass == null) {
            throw new IllegalArgumentException("serviceClass");
        }
        if (TextUtils.isEmpty(actionStart)) {
            throw new IllegalArgumentException("actionStart");
        }
        if (TextUtils.isEmpty(actionCancel)) {
            throw new IllegalArgumentException("actionCancel");
        }
        if (payloadUri == null) {
            throw new IllegalArgumentException("payloadUri");
        }
        Task retVal = new Task();
        retVal.mServiceName = serviceClass.getCanonicalName();
        retVal.mActionStart = actionStart;
        retVal.mActionCancel = actionCancel;
        retVal.mCategory = category;
        retVal.mPayload = payloadUri.toString();
        // queryTasksByCategories sorts on this creation time, so it decides start order within a
        // category.
        retVal.mCreated = System.currentTimeMillis();
        retVal.mStarted = 0;
        retVal.mProgress = 0;
        retVal.mState = Task.IStates.PENDING;
        return retVal;
    }

    /**
     * Writes the row and notifies observers but starts nothing; a later processTasks or
     * startProcessing call picks the task up.
     */
    public void enqueue(Context context, Task task) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (task == null) {
            throw new IllegalArgumentException("task");
        }
        Uri uri = TasksContentProvider.buildContentUriTasks();
        ContentResolver cr = context.getContentResolver();
        cr.insert(uri, task.toContentValues());
        notifyObserversTaskEnqueued(task);
    }

    public void startProcessing(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        // Starts TasksService so processing continues in the background, then also runs one pass
        // right away on the caller's thread.
        Intent startTasksServiceIntent = new Intent(context, TasksService.class);
        context.startService(startTasksServiceIntent);
        processTasks(context);
    }

    /**
     * Only the first row whose payload matches is updated. A missing row throws here, whereas
     * cancelTask silently ignores it.
     */
    public void completeTask(Context context, Uri payloadUri) {
        Task task = queryTaskForPayloadUri(context, payloadUri);
        if (task == null) {
            throw new IllegalStateException("Exception: Could not find task for [" + payloadUri
                    + "]");
        }
        task.mState = Task.IStates.COMPLETED;
        task.mCompleted = System.currentTimeMillis();
        updateTask(context, task);
        notifyObserversTaskCompleted(task);
    }

    /**
     * An unknown payload is ignored. The row is saved as completed and cancelled before the cancel
     * intent goes to the service named in the row, so later passes neither count it as running nor
     * start it again.
     */
    public void cancelTask(Context context, Uri payloadUri) {
        Task task = queryTaskForPayloadUri(context, payloadUri);
        if (task != null) {
            task.mCancelled = true;
            task.mState = Task.IStates.COMPLETED;
            updateTask(context, task);
            Intent intent = new Intent();
            intent.setAction(task.mActionCancel);
            intent.setData(Uri.parse(task.mPayload));
            intent.setData(payloadUri);
            intent.setClassName(context, task.mServiceName);
            context.startService(intent);
            notifyObserversTaskCancelled(task);
        }
    }

    /**
     * Marks the row errored and counts the failure, but leaves its state unchanged and notifies no
     * observer. A row still in the started state keeps holding one of its category's parallel
     * slots until it is completed or reset by the retry mechanism.
     */
    public void setTaskError(Context context, Uri payloadUri) {
        Task task = queryTaskForPayloadUri(context, payloadUri);
        if (task == null) {
            throw new IllegalStateException("Exception: Could not find task for [" + payloadUri
                    + "]");
        }
        task.mError = true;
        task.mNumberOfErrors++;
        updateTask(context, task);
    }

    /**
     * The value is stored as given, with no range check, before observers get onTaskProgress.
     */
    public void updateProgressForTask(Context context, Uri payloadUri, int progress) {
        Task task = queryTaskForPayloadUri(context, payloadUri);
        if (task == null) {
            throw new IllegalStateException("Exception: Could not find task for [" + payloadUri
                    + "]");
        }
        if (task != null) {
            task.mProgress = progress;
            updateTask(context, task);
            notifyObserversTaskProgress(task);
        }
    }

    /**
     * Matches on the exact string form of the URI in the payload column. When several rows share a
     * payload, only the first one returned is used; null means no match.
     */
    public Task queryTaskForPayloadUri(Context context, Uri payloadUri) {
        Task retVal = null;
        String selection = "payload=?";
        String[] selectionArgs = {
            payloadUri.toString()
        };
        Uri tasksUri = TasksContentProvider.buildContentUriTasks();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(tasksUri, null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(cursor, Task.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * True when at least one row of any category is not in state 3.
     */
    public boolean haveOutstandingTasks(Context context) {
        return haveOutstandingTasks(context, null, null);
    }

    public boolean haveOutstandingTasksForCategory(Context context, String category) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (TextUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category");
        }

        String selection = "category=?";
        String[] selectionArgs = {
            category
        };
        return haveOutstandingTasks(context, selection, selectionArgs);
    }

    /**
     * The caller's selection is ANDed in front of the state filter: category "x" gives category=?
     * AND state!=3 with args {"x"}. A null cursor counts as no outstanding tasks.
     */
    private boolean haveOutstandingTasks(Context context, String selection, String[] selectionArgs) {
        boolean retVal = false;
        ContentResolver cr = context.getContentResolver();

        String where = "state!=3";
        if (!TextUtils.isEmpty(selection)) {
            where = selection + " AND " + where;
        }

        Cursor cursor = null;
        try {
            cursor = cr.query(TasksContentProvider.buildContentUriTasks(), null, where,
                    selectionArgs, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    retVal = true;
                } else {
                    retVal = false;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * Groups all rows by category, each list in ascending created order, and a category appears
     * only if it has at least one row. Each returned Task is a new object, so edits to it reach
     * the store only through updateTask.
     */
    private HashMap<String, ArrayList<Task>> queryTasksByCategories(Context context) {
        HashMap<String, ArrayList<Task>> tasksByCategory = new HashMap<String, ArrayList<Task>>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(TasksContentProvider.buildContentUriTasks(), null, null, null,
                    "created");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Task task = ContentProviderModelUtils.fromCursor(cursor, Task.class);
                    if (!tasksByCategory.containsKey(task.mCategory)) {
                        tasksByCategory.put(task.mCategory, new ArrayList<Task>());
                    }
                    ArrayList<Task> categoryTasks = tasksByCategory.get(task.mCategory);
                    categoryTasks.add(task);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasksByCategory;
    }

    /**
     * Rewrites the whole row from the Task's current fields, addressed by mId.
     */
    private void updateTask(Context context, Task task) {
        Uri taskUri = TasksContentProvider.buildContentUriTask(task.mId);
        ContentResolver cr = context.getContentResolver();
        cr.update(taskUri, task.toContentValues(), null, null);
    }

    private void resetTasksForRetry(Context context,
            HashMap<String, ArrayList<Task>> tasksByCategories) {
        for (String categoryName : tasksByCategories.keySet()) {
            resetTasksForRetryForCategory(context, categoryName,
                    tasksByCategories.get(categoryName));
        }
    }

    /**
     * Falls back to the shared default for unknown categories, so it never returns null.
     */
    private synchronized CategoryConfig getConfigForCategory(String categoryName) {
        CategoryConfig retVal = mConfigsByCategoryName.get(categoryName);
        if (retVal == null) {
            retVal = mDefaultCategoryConfig;
        }
        return retVal;
    }

    /**
     * Replaces any earlier config for the name. A null config makes the lookup return null, which
     * getConfigForCategory then swaps for the default.
     */
    public synchronized void registerConfigForCategory(String categoryName, CategoryConfig config) {
        mConfigsByCategoryName.put(categoryName, config);
    }

    /**
     * A category with no retry mechanism skips this step, so within these passes its errored or
     * cancelled tasks are never started again.
     */
    private void resetTasksForRetryForCategory(Context context, String categoryName,
            ArrayList<Task> tasksForCategory) {
        CategoryConfig config = getConfigForCategory(categoryName);
        ITaskRetryMechanism retryMechanism = config.mRetryMechanism;
        if (retryMechanism != null) {
            for (Task task : tasksForCategory) {
                if (retryMechanism.shouldResetTaskForRetry(context, task)) {
                    resetTaskForRetry(context, task);
                }
            }
        }
    }

    /**
     * mNumberOfErrors and mCompleted are left as they were, so the error count keeps growing
     * across retries.
     */
    private void resetTaskForRetry(Context context, Task task) {
        task.mState = Task.IStates.PENDING;
        task.mCancelled = false;
        task.mError = false;
        task.mStarted = 0;
        updateTask(context, task);
    }

    private void startTasks(Context context, HashMap<String, ArrayList<Task>> tasksByCategories) {
        for (String categoryName : tasksByCategories.keySet()) {
            startTasksForCategory(context, categoryName, tasksByCategories.get(categoryName));
        }
    }

    /**
     * Counts started rows in this snapshot, which includes tasks started earlier in the same pass.
     */
    private int calculateNumberOfTasksInProgressForCategory(ArrayList<Task> tasksForCategory) {
        int retVal = 0;
        for (Task task : tasksForCategory) {
            if (task.mState == Task.IStates.STARTED) {
                retVal++;
            }
        }
        return retVal;
    }

    /**
     * Returns the first pending task in list order, which is the oldest by created time, or null
     * if there is none.
     */
    private Task calculateNextPendingTaskForCategory(ArrayList<Task> tasksForCategory) {
        Task retVal = null;
        for (Task task : tasksForCategory) {
            if (task.mState == Task.IStates.PENDING) {
                retVal = task;
                break;
            }
        }
        return retVal;
    }

    /**
     * Starts one task at a time until the category reaches its limit or runs out of pending tasks.
     * Each startTask flips the in-memory task to started, so the next count rises and the next
     * lookup moves on. Example: limit 2, with one started and three pending, gives one start; the
     * count then hits 2 and the loop stops.
     */
    private void startTasksForCategory(Context context, String categoryName,
            ArrayList<Task> tasksForCategory) {
        CategoryConfig config = getConfigForCategory(categoryName);
        boolean startedTaskOnLastPass = false;
        do {
            int numberOfUploadsInProgress = calculateNumberOfTasksInProgressForCategory(tasksForCategory);
            if (numberOfUploadsInProgress >= config.mMaxNumberOfParallelTasks) {
                break;
            }
            startedTaskOnLastPass = false;
            Task nextPendingTask = calculateNextPendingTaskForCategory(tasksForCategory);
            if (nextPendingTask != null) {
                startedTaskOnLastPass = true;
                startTask(context, nextPendingTask);
            }
        } while (startedTaskOnLastPass);
    }

    /**
     * Saves the started state before sending the intent, so a later pass reading the store counts
     * the task against the limit even if the service is slow to run. mCompleted and mError are
     * cleared so a rerun task does not look finished or failed.
     */
    private void startTask(Context context, Task task) {
        ContentResolver cr = context.getContentResolver();
        task.mStarted = System.currentTimeMillis();
        task.mState = Task.IStates.STARTED;
        task.mCompleted = 0;
        task.mError = false;
        updateTask(context, task);

        Intent intent = new Intent();
        intent.setAction(task.mActionStart);
        Uri payloadUri = Uri.parse(task.mPayload);
        intent.setData(payloadUri);
        intent.setClassName(context, task.mServiceName);

        context.startService(intent);

        notifyObserversTaskStarted(task);
    }

    /**
     * Iterates over a copy taken under the lock, so observers can add or remove themselves from a
     * callback without disturbing this loop.
     */
    private void notifyObserversTaskEnqueued(Task task) {
        ArrayList<IObserver> observers = cloneObservers();
        if (observers != null) {
            for (IObserver observer : observers) {
                observer.onTaskEnqueued(task);
            }
        }
    }

    private void notifyObserversTaskStarted(Task task) {
        ArrayList<IObserver> observers = cloneObservers();
        if (observers != null) {
            for (IObserver observer : observers) {
                observer.onTaskStarted(task);
            }
        }
    }

    private void notifyObserversTaskCompleted(Task task) {
        ArrayList<IObserver> observers = cloneObservers();
        if (observers != null) {
            for (IObserver observer : observers) {
                observer.onTaskCompleted(task);
            }
        }
    }

    private void notifyObserversTaskProgress(Task task) {
        ArrayList<IObserver> observers = cloneObservers();
        if (observers != null) {
            for (IObserver observer : observers) {
                observer.onTaskProgress(task);
            }
        }
    }

    private void notifyObserversTaskCancelled(Task task) {
        ArrayList<IObserver> observers = cloneObservers();
        if (observers != null) {
            for (IObserver observer : observers) {
                observer.onTaskCancelled(task);
            }
        }
    }

    /**
     * Shallow copy: the list is new but holds the same observer objects. Null when no observer was
     * ever added.
     */
    private synchronized ArrayList<IObserver> cloneObservers() {
        return mObservers == null ? null : (ArrayList<IObserver>)mObservers.clone();
    }
}
