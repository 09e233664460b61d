/*
 * Loads an address-book contact's icon off the UI thread and hands it to a listener from
 * onPostExecute. The context and the listener are held through weak references, so a discarded
 * screen is not kept alive by the task. If the context is gone the fetch is skipped, and if the
 * listener is gone the callback is skipped.
 */
package io.heirloom.app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class FetchAddressBookContactIconAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface IListener {
        public void onIconFetched(int addressBookContactId, Bitmap icon);
    }

    private WeakReference<Context> mContextRef = null;
    private int mAddressBookContactId = 0;
    private WeakReference<IListener> mListenerRef = null;
    private boolean mCancelled = false;

    private AddressBookContactIconFetcher mFetcher = new AddressBookContactIconFetcher();
    private Bitmap mIconBitmap = null;

    public FetchAddressBookContactIconAsyncTask(Context context, int addressBookContactId,
                                                IListener listener) {
        mContextRef = new WeakReference<Context>(context);
        mAddressBookContactId = addressBookContactId;
        mListenerRef = new WeakReference<IListener>(listener);
    }

    public int getAddressBookContactId() {
        return mAddressBookContactId;
    }

    /**
     * Only suppresses the callback; a fetch already running still finishes. This flag is separate
     * from AsyncTask's own cancellation.
     */
    public void cancel() {
        mCancelled = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With the context gone, the listener later receives a null bitmap for this id.
        mIconBitmap = null;
        Context context = mContextRef.get();
        if (context != null) {
            mIconBitmap = mFetcher.fetchIcon(context, mAddressBookContactId);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void val) {
        notifyIconFetched(mIconBitmap);
    }

    private void notifyIconFetched(Bitmap bitmap) {
        if (!mCancelled) {
            IListener listener = mListenerRef.get();
            if (listener != null) {
                listener.onIconFetched(mAddressBookContactId, bitmap);
            }
        }
    }
}
