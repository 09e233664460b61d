/*
 * Applies a batch of content provider operations under a given authority, using the content
 * resolver of a weakly held context. A null operation list, or a context that has already been
 * collected, makes the call a silent no-op. Exceptions from applyBatch reach the caller, where
 * GsonRequest turns them into a parse error.
 */
package io.heirloom.app.net;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentProviderOperationsListener {
    private static final String LOG_TAG = ContentProviderOperationsListener.class.getSimpleName();
    private static final boolean DEBUG = false;

    private WeakReference<Context> mContextRef = null;

    public ContentProviderOperationsListener(Context context) {
        mContextRef = new WeakReference<Context>(context);
    }

    public void applyOperations(String authority, ArrayList<ContentProviderOperation> operations) throws RemoteException, OperationApplicationException {
        if (operations == null) {
            return;
        }

        Context context = mContextRef.get();
        if (context == null) {
            return;
        }

        ContentResolver cr = context.getContentResolver();
        cr.applyBatch(authority, operations);
    }
}
