/*
 * Coordinates account actions: registration and login send requests built by RequestBuilder
 * through the shared Volley queue. Signed-in state is read back from the user rows of
 * AuthenticationContentProvider. A user counts as authenticated when its row carries a non-empty
 * token, and login, logout and isUserLoggedIn all rely on that lookup. Logout clears the photo
 * library, tasks and user row locally, then either sends a session delete request or, when
 * offline, reports completion at once. The only in-memory state is the inviter id attached to
 * registrations.
 */
package io.heirloom.app.authentication;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.NetworkUtils;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.tasks.TasksManager;

public class LoginManager {

    /**
     * Inviter sent with each registration; -1 until one is set.
     */
    private long mInviterId = -1;

    public LoginManager() {
    }

    public void setInvitingUserId(long inviterId) {
        mInviterId = inviterId;
    }

    public long getInvitingUserId() {
        return mInviterId;
    }

    public void createUser(
            Context context,
            User user,
            String password,
            Response.Listener<User> listener,
            Response.ErrorListener errorListener
    ) {
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        // The inviter id goes along as is, so a value set once stays on every later registration
        // until changed.
        Request request = builder.buildRequestPostRegistration(context, user.mUsername, user.mEmail, password, user.mName, mInviterId, listener, errorListener, new ContentProviderOperationsListener(context));
        enqueueRequest(context, request);
    }

    public void login(Context context, User user, String password, Response.Listener<User> listener, Response.ErrorListener errorListener) {

        // When a token-bearing user row already exists, nothing is sent and neither listener is
        // called.
        if (!isUserLoggedIn(context)) {
            RequestBuilder builder = AppHandles.getRequestBuilder(context);
            Request request = builder.buildRequestPostSession(context, user.mEmail, password, listener, errorListener, new ContentProviderOperationsListener(context));
            enqueueRequest(context, request);
        }
    }

    public void logout(Context context, Response.Listener<User> listener, Response.ErrorListener errorListener) throws UserNotAuthenticatedException {

        // With no authenticated user the method returns without calling either listener.
        User user = queryForAuthenticatedUser(context);

        if (user != null) {
            Request request = null;
            NetworkUtils networkUtils = AppHandles.getNetworkUtils(context);
            if (networkUtils.isConnected(context)) {
                RequestBuilder builder = AppHandles.getRequestBuilder(context);
                // The request is built before logoutAndClearDataForUser removes the user row.
                request = builder.buildDeleteSessionRequest(context, listener, errorListener, new ContentProviderOperationsListener(context));
            }
            // Local data is cleared whether or not a request will be sent.
            logoutAndClearDataForUser(context, user);
            if (request != null) {
                enqueueRequest(context, request);
            } else {
                // Offline path: the listener receives the just-deleted user directly because no
                // server response will arrive.
                listener.onResponse(user);
            }
        }
    }

    /**
     * Order is photo library, then tasks, then the user row.
     */
    private void logoutAndClearDataForUser(Context context, User user) {

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);

        photoLibrary.clear(context);

        TasksManager tasksManager = AppHandles.getTasksManager(context);

        tasksManager.clear(context);

        deleteUser(context, user);
    }

    private void deleteUser(Context context, User user) {
        UserUtil.deleteUser(context, user);
    }

    /**
     * Same lookup as queryForAuthenticatedUser, but a missing user becomes
     * UserNotAuthenticatedException; a null context is rejected with IllegalArgumentException.
     */
    public User queryForAuthenticatedUserOrThrow(Context context) throws UserNotAuthenticatedException {

        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        User retVal = queryForAuthenticatedUser(context);
        if (retVal == null) {
            throw new UserNotAuthenticatedException();
        }

        return retVal;
    }

    public User queryForAuthenticatedUser(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        User retVal = null;

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        try {
            Uri uri = AuthenticationContentProvider.buildContentUriUsers();
            // Reads every user row with no filter or sort order, so with several rows the first
            // authenticated one in cursor order wins.
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    User user = ContentProviderModelUtils.fromCursor(cursor, User.class);
                    String sessionToken = user.mAuthenticationToken;
                    // A null or empty token marks a stored but signed-out user, which is skipped.
                    boolean isAuthenticated = !TextUtils.isEmpty(sessionToken);
                    if (isAuthenticated) {
                        retVal = user;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if model conversion throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    public boolean isUserLoggedIn(Context context) {

        User user = queryForAuthenticatedUser(context);
        boolean retVal = user != null;

        return retVal;
    }

    public void clear(Context context) {

        ContentResolver cr = context.getContentResolver();
        Uri uri = AuthenticationContentProvider.buildContentUriUsers();
        // Null selection deletes every user row; the provider notifies the users URI when any row
        // was removed.
        cr.delete(uri, null, null);
    }

    /**
     * Collection URI that the provider notifies for collection-level writes; item-level writes
     * notify users/<id> instead.
     */
    public Uri createContentObserverUri() {
        return AuthenticationContentProvider.buildContentUriUsers();
    }

    /**
     * Logs each stored user at debug level between start and end markers, with the same cursor
     * handling as the authenticated-user lookup.
     */
    public void dump(Context context, String tag, String margin) {

        Log.d(tag, margin + " LoginManager.dump: start");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        Uri uri = AuthenticationContentProvider.buildContentUriUsers();

        try {
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    User user = ContentProviderModelUtils.fromCursor(cursor, User.class);
                    user.dump(tag, margin);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(tag, margin + " LoginManager.dump: end");
    }

    private void updateUser(Context context, User user) {
        UserUtil.updateUser(context, user);
    }

    private void enqueueRequest(Context context, Request request) {
        // Adds to the app-wide queue from AppHandles; Volley sends it asynchronously, so callers
        // return before any listener fires.
        RequestQueue rq = AppHandles.getRequestQueue(context);
        rq.add(request);
    }
}
