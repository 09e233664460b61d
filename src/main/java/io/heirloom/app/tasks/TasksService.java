/*
 * Background service that keeps task processing going while the tasks store changes. On creation
 * it purges tasks that finished normally and runs one pass directly. After that, each start
 * command, enqueue and change notification under the tasks URI goes to processTasks, which either
 * nudges the running ProcessTasksThread or starts a new one. When that thread reports it has
 * ended, the service drops it and stops itself, and onDestroy asks a running thread to stop.
 */
package io.heirloom.app.tasks;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import io.heirloom.app.AppHandles;

import java.lang.ref.WeakReference;

public class TasksService extends Service implements ProcessTasksThread.IObserver {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = TasksService.class.getSimpleName();

    /**
     * Returned to every binding client; in-process clients call getService to reach enqueue
     * directly.
     */
    private final IBinder mBinder = new TasksServiceBinder();

    private ContentObserver mContentObserver = null;

    /**
     * Created in onCreate, so content-change callbacks are posted to that thread's looper, which
     * is the main thread for a service.
     */
    private Handler mHandler = null;

    public class TasksServiceBinder extends Binder {

        public TasksService getService() {
            return TasksService.this;
        }
    }

    /**
     * Null means no worker is running; processTasks creates one and onEndedProcessingTasks clears
     * it.
     */
    private ProcessTasksThread mProcessingThread = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        registerContentObserver();
        TasksManager tasksManager = AppHandles.getTasksManager(this);
        // The cleanup and this first pass run on the thread calling onCreate, before any start
        // command is handled.
        tasksManager.deleteCompletedTasks(this);
        tasksManager.processTasks(this);
    }

    @Override
    public void onDestroy() {
        if (mProcessingThread != null) {
            mProcessingThread.setShouldStop(true);
        }
        unregisterContentObserver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Writes the task, then wakes processing; meant for clients bound through TasksServiceBinder.
     */
    public void enqueue(final Task task) {
        TasksManager taskManager = AppHandles.getTasksManager(this);
        taskManager.enqueue(this, task);
        processTasks();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processTasks();
        // START_STICKY asks the system to recreate the service if it is killed while started; the
        // intent, which may then be null, is not used here.
        return START_STICKY;
    }

    private void registerContentObserver() {
        mContentObserver = new TasksServiceContentObserver(this, mHandler);
        ContentResolver cr = getContentResolver();
        Uri tasksUri = TasksContentProvider.buildContentUriTasks();
        // Passing true also delivers changes made on descendant URIs of the tasks URI.
        cr.registerContentObserver(tasksUri, true, mContentObserver);
    }

    private void unregisterContentObserver() {
        if (mContentObserver != null) {
            ContentResolver cr = getContentResolver();
            cr.unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }

    public void onContentChanged() {
        processTasks();
    }

    /**
     * Reuses a running worker rather than starting a second one; a change that arrives after the
     * worker has ended starts a fresh thread.
     */
    private void processTasks() {
        if (mProcessingThread != null) {
            mProcessingThread.onContentChanged();
        } else {
            mProcessingThread = new ProcessTasksThread(this, this);
            mProcessingThread.start();
        }
    }

    @Override
    public void onStartedProcessingTasks(ProcessTasksThread thread) {
    }

    @Override
    public void onEndedProcessingTasks(ProcessTasksThread thread) {
        // Clearing the field lets the next change start a new worker.
        mProcessingThread = null;
        stopSelf();
    }

    /**
     * Holds the service weakly so the registration does not keep it reachable; once the service is
     * collected, changes are ignored.
     */
    private static class TasksServiceContentObserver extends ContentObserver {

        private static final String LOG_TAG = TasksServiceContentObserver.class
                .getSimpleName();

        private WeakReference<TasksService> mServiceRef = null;

        public TasksServiceContentObserver(TasksService service, Handler handler) {
            super(handler);
            mServiceRef = new WeakReference<TasksService>(service);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both overloads end in the same handler; the URI is not used.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            TasksService service = mServiceRef.get();
            if (service != null) {
                service.onContentChanged();
            }
        }
    }
}
