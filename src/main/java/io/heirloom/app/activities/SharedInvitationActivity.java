/*
 * Hosts the shared invitation fragment and closes itself as soon as the user is logged in. The
 * invitation URI arrives as a string extra written by the nested builder. onCreate reads it before
 * calling super.onCreate, so the field is already set if the base class builds the fragment during
 * its own creation. A content observer on the authentication users URI is registered in onCreate
 * and removed in onDestroy. Each change it reports re-checks login state through LoginManager.
 */
package io.heirloom.app.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.fragments.SharedInvitationFragment;

public class SharedInvitationActivity extends FragmentContainerActivity
    implements GenericContentObserver.IObserver {

    public static class SharedInvitationIntentBuilder extends FragmentContainerActivity.IntentBuilder {
        private static final String SHARED_INVITATION_URI = "SHARED_INVITATION_URI";

        public Intent buildIntent(Context context, String invitationSummaryUri) {
            Intent retVal = buildIntentForFragment(context, SharedInvitationActivity.class, SharedInvitationFragment.class);
            // The URI is stored as a plain string under a key private to this builder, so
            // getSharedInvitationUri is the way to read it back.
            retVal.putExtra(SHARED_INVITATION_URI, invitationSummaryUri);
            return retVal;
        }

        public String getSharedInvitationUri(Intent intent) {
            // Returns null when the intent carries no such extra.
            return intent.getStringExtra(SHARED_INVITATION_URI);
        }
    }

    private String mSharedInvitationUri = null;
    private ContentObserver mAuthenticationContentObserver = null;
    /**
     * Created at construction with no looper argument, so it binds to the constructing thread, and
     * observer callbacks posted through it run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initFromIntent(getIntent());
        super.onCreate(savedInstanceState);
        registerAuthenticatedContentObserver();
        setActionBarTitle(R.string.activity_shared_invitation);
    }

    @Override
    public void onDestroy() {
        unregisterAuthenticatedContentObserver();
        super.onDestroy();
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Class<SharedInvitationFragment> c = SharedInvitationFragment.class;
        Fragment retVal = super.buildFragmentForIntent(intent);
        if (c.isAssignableFrom(retVal.getClass())) {
            SharedInvitationFragment sharedInvitationFragment = (SharedInvitationFragment) retVal;
            // The stored URI is passed as-is and may be null if the launching intent lacked the
            // extra.
            sharedInvitationFragment.setSharedInvitationUrl(mSharedInvitationUri);
        }
        return retVal;
    }

    //-----------------------------------------------
    // GenericContentObserver.IObserver implementation

    @Override
    public void onContentChange(boolean selfChange, Uri uri) {
        // Once the user is logged in, finish this activity.
        LoginManager loginManager = AppHandles.getLoginManager(this);
        // Any change under the users URI triggers this check; changes that leave the user logged
        // out keep the screen open.
        if (loginManager.isUserLoggedIn(this)) {
            finish();
        }
    }

    //-----------------------------------------------
    // Internal methods

    private void registerAuthenticatedContentObserver() {
        // The null check makes registration idempotent, so a repeated call will not add a second
        // observer.
        if (null == mAuthenticationContentObserver) {
            final ContentResolver cr = getContentResolver();
            mAuthenticationContentObserver = new GenericContentObserver(mHandler, this);
            // Passing true also reports changes to URIs below the users URI.
            cr.registerContentObserver(AuthenticationContentProvider.buildContentUriUsers(),
                    true, mAuthenticationContentObserver);
        }
    }

    private void unregisterAuthenticatedContentObserver() {
        if (null != mAuthenticationContentObserver) {
            final ContentResolver cr = getContentResolver();
            cr.unregisterContentObserver(mAuthenticationContentObserver);
            // Clearing the field lets a later register call create a fresh observer and makes
            // repeated unregister calls harmless.
            mAuthenticationContentObserver = null;
        }
    }

    private void initFromIntent(Intent intent) {
        SharedInvitationIntentBuilder builder = new SharedInvitationIntentBuilder();
        mSharedInvitationUri = builder.getSharedInvitationUri(intent);
    }
}
