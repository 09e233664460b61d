package io.heirloom.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Hands every broadcast it receives to its listener.
 */
public class GenericBroadcastReceiver extends BroadcastReceiver {

    public interface IListener {
        void onIntent(Context context, Intent intent);
    }

    private IListener mListener = null;

    public GenericBroadcastReceiver(IListener listener) {
        mListener = listener;
    }

    /**
     * Registers the receiver for this app's own broadcasts only, where the platform can tell them
     * apart.
     */
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onIntent(context, intent);
    }
}
