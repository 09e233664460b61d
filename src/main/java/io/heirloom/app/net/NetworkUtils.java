package io.heirloom.app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import io.heirloom.app.AppHandles;
import io.heirloom.app.tasks.TasksManager;

/**
 * Connectivity here honours the user's wifi-only preference, not just the device's network state.
 */
public class NetworkUtils implements NetworkMonitorBroadcastReceiver.IObserver {

    public static final String PREF_ONLY_CONNECT_ON_WIFI = "ONLY_CONNECT_ON_WIFI";

    /**
     * @param context
     * @return true if the user has decided to only connect on wifi
     */
    public boolean shouldOnlyConnectOnWifi(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_ONLY_CONNECT_ON_WIFI, false);
    }

    /**
     * @param context
     * @param val - if we should only connect on wifi
     */
    public void setShouldOnlyConnectOnWifi(Context context, boolean val) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PREF_ONLY_CONNECT_ON_WIFI, val);
        editor.commit();
        editor.apply();
    }

    /**
     *
     * @param context
     * @return true if connected via wifi
     */
    public boolean isConnectedWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     *
     * @param context
     * @return true if connected via mobile, if allowed to use mobile connections
     */
    public boolean isConnectedMobile(Context context) {
        // With wifi-only set, this returns false even while mobile data is connected.
        return shouldOnlyConnectOnWifi(context) ? false : isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * We are connected if it's safe to check for data. This can be on wifi or mobile, depending
     * on whether the user has allowed mobile connections.
     * @param context
     * @return true if connected
     */
    public boolean isConnected(Context context) {
        // Can be false while the device is online over mobile, and the monitor then treats the
        // network as unavailable.
        return isConnectedWifi(context) || isConnectedMobile(context);
    }

    @Override
    public void onNetworkAvailabilityChanged(Context context, boolean networkAvailable) {
        // Only regaining the network acts. Losing it does not stop tasks.
        if (networkAvailable) {
            // kick off task processing
            TasksManager tasksManager = AppHandles.getTasksManager(context);
            tasksManager.startProcessing(context);
        }
    }

    private ConnectivityManager getConnectivityManager(final Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private boolean isConnected(final Context context, final int connectionType) {
        final ConnectivityManager connMgr = getConnectivityManager(context);
        return isConnected(connectionType, connMgr);
    }

    private boolean isConnected(final int connectionType, final ConnectivityManager connMgr) {
        final NetworkInfo networkInfo = connMgr.getNetworkInfo(connectionType);
        // A null NetworkInfo, as when the device has no network of that type, counts as not
        // connected.
        return networkInfo != null ? networkInfo.isConnected() : false;
    }
}
