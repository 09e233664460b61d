/*
 * Hosts the camera-roll image picker fragment under an up-enabled action bar and listens for the
 * picker's broadcasts while the activity exists. The receiver is obtained from the picker's intent
 * builder in onCreate and released in onDestroy, and onIntent routes picked-image intents to their
 * handler. startUploadAsync turns a photo into an upload row in the photos content provider, wraps
 * the new row's URI in a task and hands it to the app's task manager.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.avatars.AvatarTaskBuilder;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.Upload;
import io.heirloom.app.fragments.CameraRollImagePickerFragment;
import io.heirloom.app.tasks.Task;
import io.heirloom.app.tasks.TasksManager;

public class ChangeUserAvatarActivity extends FragmentContainerActivity
        implements GenericBroadcastReceiver.IListener {

    private CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder
            mCameraRollIntentBuilder = new CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder();

    /**
     * Non-null only while registered; the null checks in register and unregister make repeated
     * calls harmless and prevent a double registration.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        registerBroadcastReceiver();

        super.setActionBarTitle(R.string.activity_change_user_avatar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {

        if (mBroadcastReceiver == null) {
            // The picker's intent builder creates and registers the receiver, reporting intents
            // back to this activity's onIntent.
            mBroadcastReceiver = mCameraRollIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterBroadcastReceiver() {

        if (mBroadcastReceiver != null) {
            // Clearing the field after unregistering lets a later register call create a fresh
            // receiver instead of skipping.
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    private void onIntentCameraRollImagePicked(Intent intent) {
    }

    private void startUploadAsync(Photo pickedImage)
            throws UserNotAuthenticatedException {
        /* create an Upload row */
        Uri contentUri = PhotosContentProvider.buildContentUriPhoto(pickedImage.mId);

        // The upload is built from the photo's content URI, not from the image data itself.
        Upload upload = Upload.S3Upload(contentUri);

        ContentResolver cr = getContentResolver();
        // insert returns the URI of the new upload row, which is what the task carries.
        Uri uploadUri = cr.insert(PhotosContentProvider.buildContentUriUploads(), upload.toContentValues());

        /* create a Task for async upload */
        Task uploadTask = new AvatarTaskBuilder()
                .build(this, uploadUri );

        /* enqueue the Task */
        TasksManager tasksManager = AppHandles.getTasksManager(this);
        // Enqueue comes before startProcessing so the new task is already queued when processing
        // begins.
        tasksManager.enqueue(this, uploadTask);
        tasksManager.startProcessing(this);
    }

    @Override
    public void onIntent(Context context, Intent intent) {

        // Intents that are not picker results are ignored.
        if (mCameraRollIntentBuilder.isIntentPicked(intent)) {
            onIntentCameraRollImagePicked(intent);
        }
    }

    public static class ChangeUserAvatarIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        public Intent buildIntent(Context context) {
            return buildIntentForFragment(context, ChangeUserAvatarActivity.class, CameraRollImagePickerFragment.class);
        }
    }
}
