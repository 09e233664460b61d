/*
 * Runs upload chunk jobs on a fixed-size thread pool whose size depends on the network type:
 * MAX_THREADS threads on Wi-Fi, one per processor core otherwise. The size is computed at
 * construction. It is computed again each time the network monitor reports that connectivity
 * became available. Losing connectivity leaves it unchanged.
 */
package io.heirloom.app.uploads;

import android.content.Context;

import io.heirloom.app.net.NetworkMonitorBroadcastReceiver;
import io.heirloom.app.net.NetworkUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploadChunkConsumer implements NetworkMonitorBroadcastReceiver.IObserver {

    private static final String LOG_TAG = UploadChunkConsumer.class.getSimpleName();

    private static int NUM_CORES = Runtime.getRuntime().availableProcessors();
    private static final int MAX_THREADS = 50;
    private static final long KEEP_ALIVE_TIME = 0;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    private static final boolean DEBUG = false;

    private NetworkUtils mNetworkUtils = null;
    private ThreadPoolExecutor mExecutor = null;

    public UploadChunkConsumer(Context context) {
        mNetworkUtils = new NetworkUtils();
        int poolSize = calculatePoolSize(context);
        // Core and maximum sizes are equal, so the pool never grows past poolSize, and the
        // unbounded queue holds any extra jobs.
        mExecutor = new ThreadPoolExecutor(
                poolSize,
                poolSize,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                new LinkedBlockingQueue<Runnable>()
        );
        // A rejected job runs on the calling thread, unless the pool has been shut down.
        mExecutor.setRejectedExecutionHandler(
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }

    public void execute(Runnable r) {
        mExecutor.execute(r);
    }

    @Override
    public void onNetworkAvailabilityChanged(Context context, boolean isAvailable) {
        if (isAvailable) {
            int poolSize = calculatePoolSize(context);
            mExecutor.setCorePoolSize(poolSize);
            mExecutor.setMaximumPoolSize(poolSize);
        }
    }

    private int calculatePoolSize(Context context) {
        return mNetworkUtils.isConnectedWifi(context) ? MAX_THREADS : NUM_CORES;
    }

}
