/*
 * Supplies the avatar variant of an upload task builder. It provides a fixed category string, and
 * its overrides build the avatar upload start and cancel intents through
 * UploadsService.IntentBuilder for the given context and URI.
 */
package io.heirloom.app.avatars;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.heirloom.app.uploads.UploadTaskBuilder;
import io.heirloom.app.uploads.UploadsService;

public class AvatarTaskBuilder extends UploadTaskBuilder {

    public static String getTaskCategory() {
        return "AVATARS";
    }

    @Override
    protected Intent buildUploadStartIntent(Context context, Uri uploadUri) {
        return new UploadsService.IntentBuilder()
                .buildIntentUploadAvatarStart(context, uploadUri);
    }

    @Override
    protected Intent buildUploadCancelIntent(Context context, Uri photoUri) {
        return new UploadsService.IntentBuilder()
                .buildIntentUploadAvatarCancel(context, photoUri);
    }
}
