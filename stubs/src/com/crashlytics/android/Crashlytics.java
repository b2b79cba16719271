// Stand-in for Crashlytics crash reporting: logs the caught exception instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "Caught exception", throwable);
    }
}
