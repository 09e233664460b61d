// Stand-in for com.crashlytics.android.Crashlytics (crash reporting kit), which can't be had here:
// only the kit object handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
