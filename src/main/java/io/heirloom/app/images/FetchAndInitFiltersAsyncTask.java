/*
 * Loads the filter configuration off the main thread through FiltersManager and hands the
 * resulting string to a listener in onPostExecute. Context and listener are held weakly, so the
 * task does not keep them alive; if either is gone, the work or the callback is skipped.
 * cancelTask sets a flag that is checked before the work and before the callback, apart from
 * AsyncTask's own cancel.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class FetchAndInitFiltersAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface IListener {
        void onFiltersFetchedAndInited(Context context, FetchAndInitFiltersAsyncTask task, String filterDataResponse);
    }

    private WeakReference<Context> mContextRef = null;
    
    private WeakReference<IListener> mListenerRef = null;
    
    private boolean mTaskCancelled = false;

    /**
     * Stays null if the work was skipped or the resource read failed, so the listener can receive
     * null.
     */
    private String mFiltersConfig = null;
    
    public FetchAndInitFiltersAsyncTask(Context context, IListener listener) {
        mContextRef = new WeakReference<Context>(context);
        mListenerRef = new WeakReference<IListener>(listener);
    }

    public void cancelTask() {
        mTaskCancelled = true;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Context context = mContextRef.get();
        if (context != null) {
            final IListener listener = mListenerRef.get();
            if (listener != null) {
                if (!mTaskCancelled) {
                    final FiltersManager filtersManager = new FiltersManager();
                    mFiltersConfig = filtersManager.fetchFiltersAndInit(context);
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void param) {
        if (!mTaskCancelled) {
            final Context context = mContextRef.get();
            if (context != null) {
                final IListener listener = mListenerRef.get();
                if (listener != null) {
                    listener.onFiltersFetchedAndInited(context, this, mFiltersConfig);
                }
            }
        }
    }
}
