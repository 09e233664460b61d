/*
 * Classifies an incoming intent as a share, invitation or reset-password link by looking for a
 * marker word among the path segments of its data URI. It also exposes the raw data string for the
 * processors to send on.
 */
package io.heirloom.app.deeplinks;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

public class DeepLinkIntentBuilder {

    private static final String[] SHARE_ACTIONS = {IDeepLinkActions.SHARE_SHORT};
    private static final String[] INVITATION_ACTIONS = {IDeepLinkActions.INVITATION_SHORT};

    public boolean isShareDeepLink(Intent intent) {
        return isDeepLinkForActions(intent, SHARE_ACTIONS);
    }

    public boolean isInvitationDeepLink(Intent intent) {
        return isDeepLinkForActions(intent, INVITATION_ACTIONS);
    }

    public boolean isResetPasswordDeepLink(Intent intent) {
        String[] resetPasswordActions = {IDeepLinkActions.RESET_PASSWORD};
        return isDeepLinkForActions(intent, resetPasswordActions);
    }

    public String getObfuscatedUriString(Intent intent) {
        return intent.getDataString();
    }

    /**
     * Returns true when any path segment equals any given action, wherever that segment sits in
     * the path. For example, /s/abc gives segments [s, abc] and matches the share action. An
     * intent with no data URI never matches.
     */
    private boolean isDeepLinkForActions(Intent intent, String[] actions) {
        boolean retVal = false;
        Uri intentUri = intent.getData();
        if (null != intentUri) {
            List<String> segments = intentUri.getPathSegments();
            for (String action : actions) {
                if (segments.contains(action)) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    private interface IDeepLinkActions {
        String SHARE_SHORT = "s";
        String INVITATION_SHORT = "i";
        String RESET_PASSWORD = "reset_password";
    }

}
