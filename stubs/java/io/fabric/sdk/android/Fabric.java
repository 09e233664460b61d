// Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash reporting start-up), which can't be
// had here: it accepts the start call and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
