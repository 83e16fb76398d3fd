/*
 * Stand-in for Crashlytics crash reporting, which no registry serves: starting it only logs that
 * reporting is on; no report leaves the device.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started for " + context.getPackageName());
    }
}
