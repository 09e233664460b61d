package io.heirloom.app.uploads;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Upload;
import io.heirloom.app.tasks.TasksManager;

import java.util.HashMap;

/**
 * Runs upload tasks started by intents, keeps one task per payload uri, and stops itself once the
 * tasks manager reports no outstanding upload tasks.
 */
public class UploadsService extends Service implements UploadAsyncTask.IObserver {

    private static final String LOG_TAG = UploadsService.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final boolean USE_MOCK_UPLOADS = false;

    /**
     * Arbitrary notification id counter to avoid collisions
     */
    private static int mNotificationId = 34055;

    /**
     * Current binder returned by onBind
     */
    private UploadServiceBinder mBinder = new UploadServiceBinder();

    /**
     * Local mapping between payload uri and UploadAsyncTask
     */
    private HashMap<Uri, UploadAsyncTask> mUploadTasksByUri;
    /**
     * Worker used to run upload tasks
     */
    private AsyncTaskExecutor mTaskExecutor;

    public UploadsService() {
        super();
        mUploadTasksByUri = new HashMap<Uri, UploadAsyncTask>();
        mTaskExecutor = new AsyncTaskExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancel in-flight tasks before the service goes away, since nothing else holds them.
        cancelAllTasks();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (IntentBuilder.isIntentUploadPhotoStart(intent) || IntentBuilder.isIntentUploadAvatarStart(intent)) {
            onIntentStartTask(intent);
        } else if (IntentBuilder.isIntentUploadPhotoCancel(intent) || IntentBuilder.isIntentUploadAvatarCancel(intent)) {
            onIntentCancelTask(intent);
        }
        // START_STICKY lets the system restart the service after it is killed. A restart may
        // deliver a null intent, which matches none of the actions and is ignored.
        return START_STICKY;
    }

    /**
     * Returns null for any intent that is not a start action; only start intents reach this.
     * Avatar tasks skip the upload record, while photo tasks pick chunked or S3 from the record's
     * mUsesChunking flag.
     */
    private UploadAsyncTask buildUploadAsyncTask(Intent intent) {
        UploadAsyncTask retVal = null;
        Uri payloadUri = intent.getData();
        if (IntentBuilder.isIntentUploadAvatarStart(intent)) {
            // Use avatar task
            retVal = new AvatarUploadAsyncTask(this, payloadUri);
        } else if (IntentBuilder.isIntentUploadPhotoStart(intent)) {
            // Photo upload, chunked or sent to S3 depending on the upload record
            Upload upload = ContentProviderModelUtils.query(this, payloadUri, Upload.class);
            if (upload.mUsesChunking) {
                retVal = new ChunkedUploadAsyncTask(this, payloadUri);
            } else {
                retVal = new S3UploadAsyncTask(this, payloadUri);
            }
        }
        return retVal;
    }

    private synchronized void onIntentStartTask(Intent intent) {
        UploadAsyncTask task = buildUploadAsyncTask(intent);
        // The payload uri is the key later used by cancel. A repeated start for the same uri
        // replaces the entry, so cancel then reaches only the newest task.
        mUploadTasksByUri.put(intent.getData(), task);
        // Each task gets its own notification id so concurrent uploads show separate
        // notifications.
        UploadNotificationAdapter adapter = new UploadNotificationAdapter(this, incrementNotificationId());
        // Observers are attached before execution so even the first callbacks reach both the
        // notification and this service.
        task.addObserver(adapter);
        task.addObserver(this);
        mTaskExecutor.executeTask(task);
    }

    /**
     * The counter is static and shared by every service instance, so it is locked on the class
     * rather than the instance. The first id handed out is 34056.
     */
    private static int incrementNotificationId() {
        synchronized (UploadsService.class) {
            mNotificationId += 1;
            int retVal = mNotificationId;
            return retVal;
        }
    }

    /**
     * Unknown uris are ignored. Cancelling only signals the task; the map entry stays.
     */
    private synchronized void onIntentCancelTask(Intent intent) {
        Uri payloadUri = intent.getData();
        UploadAsyncTask task = mUploadTasksByUri.get(payloadUri);
        if (task != null) {
            task.cancel();
        }
    }

    private synchronized void cancelAllTasks() {
        for (UploadAsyncTask task : mUploadTasksByUri.values()) {
            task.cancel();
        }
    }

    private synchronized UploadAsyncTask removeTaskForUri(Uri payloadUri) {
        return mUploadTasksByUri.remove(payloadUri);
    }

    private void cleanStop() {
        // Stop service
        stopSelf();
    }

    /**
     * The tasks manager decides whether uploads are outstanding. If its category is empty while
     * tasks remain in the map, that is treated as a broken state and throws.
     */
    private synchronized boolean shouldStop() {
        boolean retVal = false;
        String tasksCategory = UploadTaskBuilder.getTaskCategory();
        TasksManager taskManager = AppHandles.getTasksManager(this);
        if (!taskManager.haveOutstandingTasksForCategory(this, tasksCategory)) {
            if (mUploadTasksByUri.size() > 0) {
                throw new IllegalStateException("Tasks Manager and async tasks out of sync");
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Callback invoked by observed upload async tasks
     *
     * @param task
     */
    @Override
    public void onUploadStarted(UploadAsyncTask task) {
        // NOP
    }

    /**
     * Callback invoked by observed upload async tasks
     *
     * @param task
     */
    @Override
    public void onUploadProgress(UploadAsyncTask task, int percentageProgress) {
        TasksManager taskManager = AppHandles.getTasksManager(this);
        taskManager.updateProgressForTask(this, task.getPayloadUri(), percentageProgress);
    }

    /**
     * Callback invoked by observed upload async tasks
     *
     * @param task
     */
    @Override
    public void onUploadCancelled(UploadAsyncTask task) {
        TasksManager taskManager = AppHandles.getTasksManager(this);
        taskManager.cancelTask(this, task.getPayloadUri());
    }

    /**
     * Callback invoked by observed upload async tasks
     *
     * @param task
     */
    @Override
    public void onUploadError(UploadAsyncTask task) {
        TasksManager tasksManager = AppHandles.getTasksManager(this);
        tasksManager.setTaskError(this, task.getPayloadUri());
    }

    /**
     * Callback invoked by observed upload async tasks
     *
     * @param task
     */
    @Override
    public void onUploadCompleted(UploadAsyncTask task) {
        Uri payloadUri = task.getPayloadUri();
        TasksManager taskManager = AppHandles.getTasksManager(this);
        // Order matters here. The manager must mark this task complete and the map entry must be
        // gone before shouldStop runs. Otherwise the last upload would never stop the service, or
        // it would trip the out-of-sync check.
        taskManager.completeTask(this, payloadUri);
        removeTaskForUri(payloadUri);
        if (shouldStop()) {
            cleanStop();
        }
    }

    public interface IUploadMethods {
        int S3 = 0;
        int CHUNKED = 1;
    }

    public static class IntentBuilder {

        public static final String ACTION_UPLOAD_PHOTO_START = "io.heirloom.uploads.START";
        public static final String ACTION_UPLOAD_PHOTO_CANCEL = "io.heirloom.uploads.CANCEL";
        public static final String ACTION_UPLOAD_AVATAR_START = "io.heirloom.uploads.avatar.START";
        public static final String ACTION_UPLOAD_AVATAR_CANCEL = "io.heirloom.uploads.avatar.CANCEL";

        /**
         * Builds a new intent allowing the start the upload task corresponding to the payload uri
         *
         * @param context
         * @param contentUri
         * @return
         */
        public static Intent buildIntentUploadPhotoStart(Context context, Uri contentUri) {
            return buildIntent(context, ACTION_UPLOAD_PHOTO_START, contentUri);
        }

        /**
         * Determines if the specified intent starts the upload task corresponding to payload uri
         *
         * @param intent
         * @return
         */
        public static boolean isIntentUploadPhotoStart(Intent intent) {
            return isIntentForAction(intent, ACTION_UPLOAD_PHOTO_START);
        }

        /**
         * Builds a new intent allowing to cancel the upload task corresponding to payload uri
         *
         * @param context
         * @param contentUri
         * @return
         */
        public static Intent buildIntentUploadPhotoCancel(Context context, Uri contentUri) {
            return buildIntent(context, ACTION_UPLOAD_PHOTO_CANCEL, contentUri);
        }

        /**
         * Determines if the specified intent cancels the upload task corresponding to payload uri
         *
         * @param intent
         * @return
         */
        public static boolean isIntentUploadPhotoCancel(Intent intent) {
            return isIntentForAction(intent, ACTION_UPLOAD_PHOTO_CANCEL);
        }

        /**
         * Builds a new intent allowing to start upload of avatar associated with user-avatar payload
         *
         * @param context
         * @param contentUri
         * @return
         */
        public static Intent buildIntentUploadAvatarStart(Context context, Uri contentUri) {
            return buildIntent(context, ACTION_UPLOAD_AVATAR_START, contentUri);
        }

        /**
         * Determines if the specified intent starts the upload task corresponding to payload uri
         *
         * @param intent
         * @return
         */
        public static boolean isIntentUploadAvatarStart(Intent intent) {
            return isIntentForAction(intent, ACTION_UPLOAD_AVATAR_START);
        }

        /**
         * Builds a new intent allowing to cancel the upload of the avatar associated with payload uri
         *
         * @param context
         * @param contentUri
         * @return
         */
        public static Intent buildIntentUploadAvatarCancel(Context context, Uri contentUri) {
            return buildIntent(context, ACTION_UPLOAD_AVATAR_CANCEL, contentUri);
        }

        /**
         * Determines if the specified intent cancels the upload task corresponding to payload uri
         *
         * @param intent
         * @return
         */
        public static boolean isIntentUploadAvatarCancel(Intent intent) {
            return isIntentForAction(intent, ACTION_UPLOAD_AVATAR_CANCEL);
        }

        // Private methods

        private static boolean isIntentForAction(Intent intent, String action) {
            boolean retVal = false;
            if (intent != null) {
                // This is a prefix match, so an action that extends one of the constants still
                // matches it. A null intent is never a match.
                retVal = intent.getAction().startsWith(action);
            }
            return retVal;
        }

        /**
         * Every upload intent names this service explicitly and carries the payload uri as its
         * data. A missing context, action or uri throws IllegalArgumentException.
         */
        private static Intent buildIntent(Context context, String action, Uri payloadUri) {
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("action");
            }
            if (payloadUri == null) {
                throw new IllegalArgumentException("data");
            }
            Intent retVal = new Intent(context, UploadsService.class);
            retVal.setAction(action);
            retVal.setData(payloadUri);
            return retVal;
        }

    }

    /**
     * Binder returning access to the service
     */
    public class UploadServiceBinder extends Binder {
        public UploadServiceBinder getService() {
            return this;
        }
    }

}
