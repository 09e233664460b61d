/*
 * Opens the change-password screen for a reset-password link, passing the token taken from the
 * link. The link is reported handled only when a non-empty token was found and the screen was
 * started; a matching link without a token returns false.
 */
package io.heirloom.app.deeplinks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import io.heirloom.app.activities.ChangeUserPasswordActivity;

import java.util.List;

public class ResetPasswordDeepLinkProcessor implements IDeepLinkProcessor {

    private DeepLinkIntentBuilder mDeepLinkIntentBuilder = new DeepLinkIntentBuilder();

    @Override
    public boolean process(Context context, Intent intent) {
        boolean retVal = false;
        if (mDeepLinkIntentBuilder.isResetPasswordDeepLink(intent)) {
            String token = parseTokenFromIntent(intent);
            if (!TextUtils.isEmpty(token)) {
                ChangeUserPasswordActivity.ChangeUserPasswordIntentBuilder intentBuilder =
                        new ChangeUserPasswordActivity.ChangeUserPasswordIntentBuilder();
                Intent changePasswordIntent = intentBuilder.buildIntent(context, token);
                context.startActivity(changePasswordIntent);
                retVal = true;
            }
        }
        return retVal;
    }

    // the token is the last path segment of the deep link
    private String parseTokenFromIntent(Intent intent) {
        // Returns null for a null intent, a missing data URI or an empty path. For example,
        // /reset_password/abc123 yields abc123, while a bare /reset_password yields reset_password
        // itself.
        String retVal = null;
        if (null != intent) {
            Uri uri = intent.getData();
            if (null != uri) {
                List<String> segments = uri.getPathSegments();
                if (segments.size() > 0) {
                    retVal = segments.get(segments.size() - 1);
                }
            }
        }
        return retVal;
    }

}
