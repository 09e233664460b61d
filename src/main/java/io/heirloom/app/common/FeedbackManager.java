package io.heirloom.app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.heirloom.app.BuildConfig;
import io.heirloom.app.R;

/**
 * Opens the user's mail app with a message to the feedback address, the app version in the
 * subject.
 */
public class FeedbackManager {

    public void showFeedbackForm(Context context) {
        String address = context.getString(R.string.feedback_email_address);
        String subject = context.getString(R.string.feedback_email_subject,
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The chooser also copes with a device that has no mail app.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
