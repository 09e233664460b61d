package io.heirloom.app.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;

/**
 * Shows an exception handed to BaseActivity.showException. A missing login opens the sign-in
 * wall; any other exception is logged and reported to the user with a short message.
 */
public class ExceptionPresenter {

    private static final String LOG_TAG = ExceptionPresenter.class.getSimpleName();

    public void present(Context context, Exception e) {
        if (UserNotAuthenticatedException.class.isAssignableFrom(e.getClass())) {
            LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
            Intent intent = intentBuilder.buildIntent(context);
            // Several screens may report the missing login at once: one wall serves them all.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            Log.e(LOG_TAG, "present", e);
            Toast.makeText(context, R.string.exception_presenter_error, Toast.LENGTH_LONG).show();
        }
    }
}
