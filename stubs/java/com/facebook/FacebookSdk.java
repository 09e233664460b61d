// Stand-in for the Facebook SDK's com.facebook.FacebookSdk, which can't be had here: accepts the
// start-up call.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
