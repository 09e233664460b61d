/*
 * Base for login-style screens that keep a user row in the authentication content provider and
 * redraw their errors whenever that row changes. A subclass looks up or creates a user by email
 * and registers a content observer on the login manager's URI. On each change notification the
 * fragment reloads mUser by id, shows its error text, passes any field-specific error to the
 * subclass and hides the progress indicator. The version label is filled on every start from the
 * package version name, and analytics events go to the hosting BaseActivity when there is one.
 */
package io.heirloom.app.fragments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.FailureFieldType;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.common.PackageManagerHelper;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.net.PlatformManager;

public abstract class AuthenticationFragment extends BaseFragment implements GenericContentObserver.IObserver {

    /**
     * The user whose row is watched; onContentChange replaces it with a fresh query by mId, and
     * while it is null no error text is shown.
     */
    protected User mUser = null;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * fragment; the content observer delivers its change callbacks through it.
     */
    protected Handler mHandler = null;
    /**
     * Non-null exactly while an observer is registered, which is what makes repeated register and
     * unregister calls harmless.
     */
    protected ContentObserver mContentObserver = null;
    /**
     * Created on the first getAppVersion call and reused afterwards.
     */
    private PackageManagerHelper mPackageManagerHelper = null;

    public AuthenticationFragment() {
        super();
        mHandler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, once the view exists, because the version label is looked up through
        // getView().
        adaptViewVersionString();        // TODO -- should this be in onCreate() instead?
    }

    public void showProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        setProgressVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the screen unchanged when the layout has no version label.
     */
    protected void adaptViewVersionString() {
        String version = getFormattedVersion();
        TextView textView = (TextView) getView().findViewById(R.id.fragment_authentication_version);
        if (textView != null) {
            textView.setText(version);
        }
    }

    /**
     * Called before a field error is applied, so an old error does not stay next to a field that
     * is now valid.
     */
    protected abstract void clearFieldErrors();

    /**
     * Only ever receives a non-null field and a non-empty message, both taken from the refreshed
     * user row.
     */
    protected abstract void adaptFieldError(FailureFieldType failureFieldType, String error);

    /**
     * Shared by showProgress (VISIBLE) and hideProgress (INVISIBLE, so the view keeps its space);
     * a layout without the progress view is ignored.
     */
    private void setProgressVisibility(int visibility) {
        View progressView = getView().findViewById(R.id.fragment_authentication_progress);
        if (progressView != null) {
            progressView.setVisibility(visibility);
        }
    }

    protected void registerContentObserver() {
        // A second call while registered does nothing, so no duplicate observer is added.
        if (mContentObserver == null) {
            LoginManager loginManager = AppHandles.getLoginManager(getActivity());
            Uri contentUri = loginManager.createContentObserverUri();
            ContentResolver cr = getActivity().getContentResolver();
            mContentObserver = new GenericContentObserver(mHandler, this);
            // Passing true makes changes to URIs below the login manager's URI also reach
            // onContentChange.
            cr.registerContentObserver(contentUri, true, mContentObserver);
        }
    }

    protected void unregisterContentObserver() {
        if (mContentObserver != null) {
            ContentResolver cr = getActivity().getContentResolver();
            cr.unregisterContentObserver(mContentObserver);
            // Clearing the field lets a later registerContentObserver register again.
            mContentObserver = null;
        }
    }

    /**
     * Inserts a row holding only the email and returns the user with the id the provider assigned,
     * parsed from the last path segment of the returned URI.
     */
    protected User insertUserForEmail(String email) {
        User retVal = new User();
        retVal.mEmail = email;

        ContentResolver cr = getActivity().getContentResolver();
        Uri contentUri = cr.insert(AuthenticationContentProvider.buildContentUriUsers(), retVal.toContentValues());
        retVal.mId = (int) ContentUris.parseId(contentUri);

        return retVal;
    }

    /**
     * The insert runs only when the email lookup finds nothing, so an existing row is reused
     * rather than duplicated.
     */
    protected User queryOrInsertUserForEmail(String email) {
        User retVal = queryUserForEmail(email);
        if (retVal == null) {
            retVal = insertUserForEmail(email);
        }

        return retVal;
    }

    /**
     * Returns the first row whose email equals the argument, or null when nothing matches or the
     * provider gives no cursor; the cursor is closed on every path, including when mapping throws.
     */
    protected User queryUserForEmail(String email) {

        User retVal = null;
        Cursor cursor = null;
        ContentResolver cr = getActivity().getContentResolver();
        // The email is bound as a selection argument, not concatenated into the clause.
        String selection = "email=?";
        String[] selectionArgs = new String[]{email};
        try {
            cursor = cr.query(AuthenticationContentProvider.buildContentUriUsers(), null, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(cursor, User.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    @Override
    public void onContentChange(boolean selfChange, Uri uri) {

        if (mUser != null) {
            // we want to fetch the user's updated state
            Uri userUri = AuthenticationContentProvider.buildContentUriUser(mUser.mId);
            mUser = ContentProviderModelUtils.query(getActivity(), userUri, User.class);
        }

        // The user is refreshed first, so both the general error and the field error below read
        // the new state.
        adaptViewError(getView(), R.id.authentication_fragment_error);
        adaptFieldError();
        hideProgress();     // TODO -- only hide Progress when login manager is finished with async task? (use mHandler / Runnable)
    }

    private void adaptFieldError() {
        clearFieldErrors();

        if (mUser != null) {
            // Example: an error field with an empty message shows nothing here, while a message
            // with no field appears only in the general error view.
            if ((mUser.mAuthenticationErrorField != null) && (!TextUtils.isEmpty(mUser.mAuthenticationError))) {
                adaptFieldError(mUser.mAuthenticationErrorField, mUser.mAuthenticationError);
            }
        }
    }

    protected void adaptViewError(View parent, int errorViewResId) {

        TextView textView = (TextView) parent.findViewById(errorViewResId);

        // GONE rather than INVISIBLE, so a hidden error view takes no space.
        if ((mUser != null) && (!TextUtils.isEmpty(mUser.mAuthenticationError))) {
            textView.setText(mUser.mAuthenticationError);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected String getFormattedVersion() {
        String retVal = getAppVersion();
        return retVal;
    }

    private String getAppPlatform() {
        String retVal = null;
        Context context = getActivity();
        PlatformManager platformManager = new PlatformManager(context, false);    // TODO -- should pass in LoginManager instance?
        PlatformOption platformOption = platformManager.getSelectedPlatform(context);
        if (!TextUtils.isEmpty(platformOption.mUri)) {
            retVal = Uri.parse(platformOption.mUri).getAuthority();
        }
        return retVal;
    }

    protected String getAppVersion() {

        if (mPackageManagerHelper == null) {
            Context context = getActivity();
            mPackageManagerHelper = new PackageManagerHelper(context);
        }

        return mPackageManagerHelper.getVersionName();
    }

    @Override
    protected void trackAnalyticsEvent(AnalyticsEvent event) {

        BaseActivity baseActivity = BaseActivity.from(getActivity());
        // The event is dropped when BaseActivity.from returns null.
        if (baseActivity != null) {
            baseActivity.trackAnalyticsEvent(event);
        }
    }
}
