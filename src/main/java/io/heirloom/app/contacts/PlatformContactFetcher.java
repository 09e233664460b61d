/*
 * Searches the platform for contacts that match a query and returns them as Contact objects,
 * blocking the calling thread until the answer arrives. fetchContacts escapes the query, builds a
 * suggestions request, adds it to the Volley queue, then waits on this object's monitor. The
 * success or error listener stores the response array and sets the finished flag under that
 * monitor, which wakes the caller. The stored PhotoOwner array is then turned into contacts. A
 * null or empty query, a failed request, an authentication failure or an interrupt all yield an
 * empty list.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.PhotoOwner;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PlatformContactFetcher implements IContactFetcher {
    private static final boolean DEBUG = false;

    private static final String LOG_TAG = PlatformContactFetcher.class.getSimpleName();

    /**
     * Each key found in the query is replaced by its value, so "a+b" is sent as "a%2bb".
     */
    private static HashMap<CharSequence, CharSequence> mSubstitutions = new HashMap<CharSequence, CharSequence>();
    static {
        // Characters escaped in the query text before it is sent
        mSubstitutions.put("+", "%2b");
    }

    /**
     * Holds the last response and is shared between the listener thread and the waiting caller;
     * null means no usable answer.
     */
    private PhotoOwner[] mPlatformResponseData = null;

    /**
     * Set by the response listeners before notify, guarded by this object's monitor.
     */
    private boolean mRequestFinished = false;

    @Override
    public Collection<Contact> fetchContacts( Context context, String rawQueryText, PaginationConfig paginationConfig ) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        // A null or empty query skips the network and returns the empty list.
        if (!TextUtils.isEmpty(rawQueryText)) {
            String proccessedQueryText = doQueryTextSubstitutions(rawQueryText);

            RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
            Request request = null;
            try {
                request = requestBuilder.buildRequestQuerySuggestions(
                        context,
                        proccessedQueryText,
                        new Response.Listener<PhotoOwner[]>() {
                            @Override
                            public void onResponse( PhotoOwner[] response ) {
                                onResponseSuccess(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse( VolleyError error ) {
                                onResponseError(error);
                            }
                        });
            } catch (UserNotAuthenticatedException e) {
                // Without an authenticated user no request is built, so nothing is queued and the
                // method returns an empty list.
                request = null;
                mPlatformResponseData = null;
                e.printStackTrace();
            }

            if (null != request) {
                RequestQueue requestQueue = AppHandles.getRequestQueue(context);
                // The flag is reset before the request is queued; otherwise a true left over from
                // an earlier call would make the wait return at once.
                synchronized (this) {
                    mRequestFinished = false;
                }
                requestQueue.add(request);

                // Returns only after a listener has called notifyRequestIsFinished, or when the
                // thread is interrupted.
                waitForRequestToFinish();
            }

            // Reads the array written by the listener; a null array adds nothing.
            addContactsFromPlatformResponse(contacts);
        }

        return contacts;
    }

    private String doQueryTextSubstitutions( String rawQueryText ) {
        String proccessedQueryText = rawQueryText;
        for (CharSequence token : mSubstitutions.keySet()) {
            proccessedQueryText = proccessedQueryText.replace(token, mSubstitutions.get(token));
        }

        return proccessedQueryText;
    }

    private void addContactsFromPlatformResponse( ArrayList<Contact> contacts ) {
        if (null != mPlatformResponseData) {
            for (PhotoOwner user : mPlatformResponseData) {
                Contact contact;

                // Pending users get an email method built from mName, with order 0 and method type
                // 0; others are built from the user alone.
                if (!user.mPendingUser) {
                    contact = new ContactBuilder().withUser(user).build();

                } else {
                    int contactOrder = 0;           // default
                    int defaultMethodType = 0;      // default
                    contact = new ContactBuilder().withUser(user).withEmail(contactOrder, user.mName, defaultMethodType).build();
                }

                contacts.add(contact);
            }
        }
    }

    private void onResponseSuccess( PhotoOwner[] response ) {
        // This write comes before the synchronized notify, so the waiting thread sees it once it
        // takes the monitor back.
        mPlatformResponseData = response;

        notifyRequestIsFinished();
    }

    private void onResponseError( VolleyError error ) {
        mPlatformResponseData = null;

        notifyRequestIsFinished();
    }

    /**
     * wait() needs this object's monitor, hence synchronized. An interrupt ends the wait with no
     * response data and the interrupt flag restored.
     */
    private synchronized void waitForRequestToFinish() {
        try {
            // Looping on the flag covers a notify that fires before wait is reached and wakeups
            // that happen without a notify.
            while (!mRequestFinished) {
                wait();
            }

        } catch (InterruptedException e) {
            mPlatformResponseData = null;
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void notifyRequestIsFinished() {
        mRequestFinished = true;
        // Wakes one thread waiting on this object, the caller blocked in waitForRequestToFinish.
        notify();
    }
}
