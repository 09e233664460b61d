/*
 * Receives broadcasts, checks connectivity through NetworkUtils and tells registered observers
 * when availability flips. The last known state and the first-launch flag are static, so all
 * instances share them. The first broadcast only records the current state, so it never notifies.
 * Each instance registers the app's NetworkUtils as an observer on its first broadcast unless it
 * is standalone. Standalone instances may also be given their own NetworkUtils.
 */
package io.heirloom.app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.heirloom.app.AppHandles;

import java.util.ArrayList;

public class NetworkMonitorBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = NetworkMonitorBroadcastReceiver.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int DEFAULT_WAIT_TO_NOTIFY_DURATION = 1000;
    private static final int DEFAULT_CHECK_FOR_CANCELLED_INTERVAL = 250;

    public interface IObserver {
        void onNetworkAvailabilityChanged(Context context, boolean networkAvailable);
    }

    /**
     * Shared by every instance, so a new instance compares against the state seen by earlier ones.
     */
    private static boolean mIsConnected = false;
    private static boolean mFirstLaunch = true;

    private ArrayList<IObserver> mObservers = new ArrayList<IObserver>();
    private boolean mStandalone = false;
    private NetworkUtils mNetworkUtils = null;
    private int mWaitToNotifyDuration = DEFAULT_WAIT_TO_NOTIFY_DURATION;
    private int mCheckForCancelledInterval = DEFAULT_CHECK_FOR_CANCELLED_INTERVAL;
    private boolean mAddedObservers = false;

    public NetworkMonitorBroadcastReceiver() {
        this(false, DEFAULT_WAIT_TO_NOTIFY_DURATION, DEFAULT_CHECK_FOR_CANCELLED_INTERVAL);
    }

    protected NetworkMonitorBroadcastReceiver(boolean standalone, int waitToNotifyDuration, int checkForCancelledInterval) {
        mStandalone = standalone;
        mWaitToNotifyDuration = waitToNotifyDuration;
        mCheckForCancelledInterval = checkForCancelledInterval;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils utils = getNetworkUtils(context);
        if (mFirstLaunch) {
            mFirstLaunch = false;
            // Seeds the state so that the check below sees no change on the first broadcast.
            mIsConnected = utils.isConnected(context);
        }

        if (!mAddedObservers) {
            // This happens once per instance. That NetworkUtils observer starts task processing
            // when the network becomes available.
            mAddedObservers = true;
            if (!mStandalone) {
                addObserver(utils);
            }
        }
        checkNetworkAndNotify(context);
    }

    public void setNetworkUtils(NetworkUtils networkUtils) {
        if (!mStandalone) {
            throw new IllegalStateException("Not in standalone mode");
        }
        mNetworkUtils = networkUtils;
    }

    public void checkNetworkAndNotify(Context context) {
        NetworkUtils utils = getNetworkUtils(context);
        boolean wasConnected = mIsConnected;
        // For example, stored false and now true sends true to observers, while stored true and
        // still true sends nothing.
        mIsConnected = utils.isConnected(context);
        if (wasConnected != mIsConnected) {
            notifyNetworkAvailabilityChanged(context, mIsConnected);
        }
    }

    /**
     * Duplicates are kept, so an observer added twice is called twice, and removeObserver drops
     * one occurrence.
     */
    public synchronized void addObserver(IObserver observer) {
        mObservers.add(observer);
    }

    public synchronized void removeObserver(IObserver observer) {
        mObservers.remove(observer);
    }

    private NetworkUtils getNetworkUtils(Context context) {
        // A standalone instance without an injected NetworkUtils falls back to the app-wide one.
        return (mStandalone && mNetworkUtils != null) ?
                mNetworkUtils : AppHandles.getNetworkUtils(context);
    }

    private synchronized ArrayList<IObserver> cloneObservers() {
        // The snapshot lets observers add or remove observers during a callback, and lets
        // notification run outside the lock.
        return (ArrayList<IObserver>)mObservers.clone();
    }

    private void notifyNetworkAvailabilityChanged(Context context, boolean networkAvailable) {
        ArrayList<IObserver> observers = cloneObservers();
        for (IObserver observer : observers) {
            observer.onNetworkAvailabilityChanged(context, networkAvailable);
        }
    }
}
