/*
 * Simulates an upload without any network: doInBackground reports start, then progress 0, 10, ...,
 * 100 about a second apart, then completion.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.net.Uri;

public class MockUploadAsyncTask extends UploadAsyncTask {

    /**
     * Volatile so a cancel call from another thread is seen by the background loop, which checks
     * it before each step and then reports cancellation.
     */
    private volatile boolean mCancelled = false;

    public MockUploadAsyncTask(Context context, Uri payloadUri) {
        super(context, payloadUri);
    }

    @Override
    protected Void doInBackground(Void... params) {
        notifyUploadStarted();
        for (int i = 0; i <= 10; ++i) {
            if (mCancelled) {
                notifyUploadCancelled();
                break;
            }
            notifyUploadProgress(i * 10);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        notifyUploadCompleted();
        return null;
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }


}
