package io.heirloom.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.onIntent(context, intent);
    }
}
