/*
 * Shows an upload task's progress in a status-bar notification. As an observer of UploadAsyncTask,
 * it rebuilds and reposts the notification under one fixed id on start (at 0%) and on each
 * progress event, and removes it on completion. Cancel and error events leave it in place. Each
 * repost looks up the task for the payload URI to build the title, and loads the photo's local
 * thumbnail as the large icon. If no task is found, nothing is posted. Callbacks do nothing once
 * the weakly held context has been collected.
 */
package io.heirloom.app.uploads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.Upload;
import io.heirloom.app.images.CacheBitmapUtils;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksManager;

import java.lang.ref.WeakReference;

public class UploadNotificationAdapter implements UploadAsyncTask.IObserver {

    private static final String LOG_TAG = UploadNotificationAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int MAX_PERCENT = 100;

    private WeakReference<Context> mContextRef = null;
    private int mNotificationId = 0;
    /**
     * Taken once at construction and passed to setWhen on every repost, so the notification keeps
     * the same timestamp across progress updates.
     */
    private long mNotificationOrder = 0;

    private CacheBitmapUtils mCacheBitmapUtils = new CacheBitmapUtils();

    public UploadNotificationAdapter(Context context, int notificationId) {

        mContextRef = new WeakReference<Context>(context);
        mNotificationId = notificationId;
        mNotificationOrder = System.currentTimeMillis();
    }

    @Override
    public void onUploadStarted(UploadAsyncTask task) {
        refreshNotification(task.getPayloadUri(), 0);
    }

    @Override
    public void onUploadProgress(UploadAsyncTask task, int percentProgress) {
        refreshNotification(task.getPayloadUri(), percentProgress);
    }

    @Override
    public void onUploadCancelled(UploadAsyncTask task) {
        // TODO; remove notification?
    }

    @Override
    public void onUploadError(UploadAsyncTask task) {

    }

    @Override
    public void onUploadCompleted(UploadAsyncTask task) {
        Context context = mContextRef.get();
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Uses the same id that refreshNotification posts under, so this removes the
                // upload's notification.
                notificationManager.cancel(mNotificationId);
            }
        }
    }

    /** Build a new notification and post it in place of the old one. */
    private void refreshNotification(Uri payloadUri, int percentProgress) {
        Context context = mContextRef.get();
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                TasksManager tasksManager = AppHandles.getTasksManager(context);
                // If no task matches the payload URI, no notification is posted or updated.
                Task task = tasksManager.queryTaskForPayloadUri(context, payloadUri);
                if (task != null) {
                    Bitmap largeIcon = getThumbnailBitmapForUpload(context, payloadUri);
                    String notificationTitle = context.getString(R.string.download_notification_title) + " " +  task.mId;

                    // Progress is determinate, out of MAX_PERCENT. Auto-cancel is off, so tapping
                    // does not dismiss it, and only onUploadCompleted removes it.
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.notification_status_icon)
                            .setLargeIcon(largeIcon)
                            .setContentTitle(notificationTitle)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(false)
                            .setWhen(mNotificationOrder)
                            .setProgress(MAX_PERCENT, percentProgress, false)
                            .build();

                    if (notification != null) {
                        notificationManager.notify(mNotificationId, notification);
                    }
                }
            }
        }
    }

    /**
     * Returns null, and the notification gets no large icon, when the photo or its local thumbnail
     * URI is missing.
     */
    private Bitmap getThumbnailBitmapForUpload(Context context, Uri uploadUri) {
        Bitmap retVal = null;
        Photo photo = queryPhotoForUpload(context, uploadUri);
        if (photo != null) {
            String thumbnailUri = photo.mUriThumbnailLocal;
            if (!TextUtils.isEmpty(thumbnailUri)) {
                retVal = mCacheBitmapUtils.getBitmap(context, thumbnailUri.toString());
            }
        }
        return retVal;
    }

    /**
     * Takes two lookups: the Upload row gives the photo URI, then that URI is queried and its
     * first row is mapped to a Photo. It returns null for a null or empty cursor. The cursor is
     * closed in finally even if mapping throws.
     */
    private Photo queryPhotoForUpload(Context context, Uri uploadUri) {
        Photo retVal = null;
        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            Upload upload = ContentProviderModelUtils.query(context, uploadUri, Upload.class);
            Uri photoUri = Uri.parse(upload.mPhotoUri);
            cursor = cr.query(photoUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

}
