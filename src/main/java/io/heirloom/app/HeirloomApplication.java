/*
 * Application entry point that runs once per process. It initializes third-party SDKs, touches the
 * shared AppHandles config manager, registers a connectivity receiver on newer platforms and
 * re-arms a preference flag. MultiDex is installed in attachBaseContext, which the framework calls
 * before onCreate.
 */
package io.heirloom.app;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.heirloom.app.net.NetworkMonitorBroadcastReceiver;
import io.heirloom.app.net.NotificationOpenedHandler;

public class HeirloomApplication extends MultiDexApplication{

	private static final String LOG_TAG = HeirloomApplication.class.getSimpleName();
	private static final boolean DEBUG = false;
	private NetworkMonitorBroadcastReceiver mNetworkReceiver = null;

	@Override
	public void onCreate(){
		super.onCreate();
		FacebookSdk.sdkInitialize(getApplicationContext());
		initializePushNotifications();
		Branch.getAutoInstance(this);
		// Passing the Application means that, if this is the first AppHandles call, the singleton
		// is built from the application context. The stored last-fetch time is set to 0 on every
		// process start.
		AppHandles.getAppConfigManager(this).setLastTimeConfigWasFetched(HeirloomApplication.this, 0L);
		registerConnecectivityReceiver();
		resetSunsetAlertFlag();
	}

	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onTerminate(){
		unregisterConnecectivityReceiver();
		super.onTerminate();
	}

	private void initializePushNotifications(){
		OneSignal.NotificationOpenedHandler notificationOpenedHandler =
				new NotificationOpenedHandler(this);

		OneSignal.startInit(this)
				.setNotificationOpenedHandler(notificationOpenedHandler)
				.init();
	}

	public void registerConnecectivityReceiver(){
		// Apps targeting Android N no longer receive CONNECTIVITY_ACTION through manifest-declared
		// receivers, so the receiver is registered at runtime. The null check keeps repeated calls
		// of this public method from registering twice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mNetworkReceiver == null){
			mNetworkReceiver = new NetworkMonitorBroadcastReceiver();
			registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private void unregisterConnecectivityReceiver(){
		if (mNetworkReceiver != null){
			unregisterReceiver(mNetworkReceiver);
			mNetworkReceiver = null;
		}
	}

	void resetSunsetAlertFlag(){
		SharedPreferences sharedPreferences = getSharedPreferences();
		// Sets the flag back to true on every process start; apply writes it asynchronously.
		sharedPreferences.edit().putBoolean("SHOW_SUNSET_ALERT_PREFERENCE_KEY", true).apply();
	}

	private SharedPreferences getSharedPreferences(){
		return getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
