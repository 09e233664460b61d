/*
 * Static helpers that send user requests through the app's Volley queue and change user rows
 * through the authentication content provider. The network methods fetch the queue and
 * RequestBuilder from AppHandles, wrap the caller's optional listeners, and add the built request;
 * the refresh and patch requests also get a ContentProviderOperationsListener. updateUser and
 * deleteUser match rows by the local row id, and createContentProviderOperations packages a user
 * as a single insert for a batch.
 */
package io.heirloom.app.authentication;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.ArrayList;

public class UserUtil {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "UserUtil";

    // attempts a background refresh of the current (authenticated) user
    public static void refreshCurrentUser(final Context context) {
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try {
            // Both listeners are empty, so the caller learns nothing of the outcome, and when
            // building throws UserNotAuthenticatedException nothing is queued.
            requestQueue.add(
                    requestBuilder.buildRequestRefreshUser(context,
                            new Response.Listener<User>() {
                                @Override
                                public void onResponse(User response) {
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            },
                            new ContentProviderOperationsListener(context))
            );
        } catch (UserNotAuthenticatedException ex) {
            // swallow
        }
    }

    /**
     * listener and errorListener may be null. buildRequestPatchUser sits outside a try block, so
     * unlike the other builders here it does not throw the checked UserNotAuthenticatedException.
     */
    public static void saveCurrentUser(final Context context, final User user, final Response.Listener<User> listener, final Response.ErrorListener errorListener) {
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);

        requestQueue.add(requestBuilder.buildRequestPatchUser(
                context,
                user,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        if (listener != null) {
                            listener.onResponse(user);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The toast shows on every failure, whether or not errorListener is set.
                        Toast.makeText(context, "Failed to update user", Toast.LENGTH_SHORT).show();

                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                },
                new ContentProviderOperationsListener(context)));
    }

    /**
     * On success the listener receives the playerId that was sent, since the response itself is an
     * EmptyResponse.
     */
    public static void updateUserPlayerId(
            final Context context,
            final String playerId,
            final Response.Listener<String> listener,
            final Response.ErrorListener errorListener){
        RequestQueue requestQueue = AppHandles.getRequestQueue(context);
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        try{
            requestQueue.add(
                    requestBuilder.buildRequestPostPlayerId(context, playerId,
                            new Response.Listener<EmptyResponse>() {
                                @Override
                                public void onResponse(EmptyResponse response) {
                                    if ( listener != null ) {
                                        listener.onResponse(playerId);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if ( errorListener != null ) {
                                        errorListener.onErrorResponse(error);
                                    }
                                }
                            }
                    )

            );
        } catch (UserNotAuthenticatedException ex) {
            // The request was never queued, so the exception is wrapped in a VolleyError and
            // passed to errorListener at once on the calling thread, giving callers one error
            // path.
            if ( errorListener != null ) {
                errorListener.onErrorResponse(new VolleyError(ex));
            }
        }
    }

    /**
     * Overwrites every column of the row whose _ID equals user.mId with toContentValues; the count
     * of changed rows is discarded.
     */
    public static void updateUser( Context context, User user ) {
        Uri uri = AuthenticationContentProvider.buildContentUriUsers();
        ContentResolver cr = context.getContentResolver();
        String where = User.IColumns._ID + "=" + user.mId;
        cr.update( uri, user.toContentValues(), where, null);
    }

    /**
     * Uses the same _ID match as updateUser, so the user must carry the mId it was read with.
     */
    public static void deleteUser( Context context, User user ) {
        Uri uri = AuthenticationContentProvider.buildContentUriUsers();
        ContentResolver cr = context.getContentResolver();
        String where = User.IColumns._ID + "=" + user.mId;
        cr.delete(uri, where, null);
    }

    /**
     * Returns a one-element list with an insert of the user's values against the insert-or-replace
     * Users URI, for the caller to apply as a batch; withYieldAllowed lets the batch yield after
     * this operation.
     */
    public static ArrayList<ContentProviderOperation> createContentProviderOperations(User user) {
        Uri users = AuthenticationContentProvider.buildContentUriUsersInsertOrReplace();

        ArrayList<ContentProviderOperation> retVal = new ArrayList<ContentProviderOperation>();

        ContentProviderOperation operationUsers = ContentProviderOperation.newInsert(users)
                .withValues(user.toContentValues())
                .withYieldAllowed(true)
                .build();
        retVal.add(operationUsers);

        return retVal;
    }

    public static String getProviderAuthority() {
        return "io.heirloom.authentication";
    }

}
