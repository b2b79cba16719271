// Stand-in for the ads measurement setup of Google Mobile Ads (shrunk name bdx); no network.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class bdx {
    public static void a(Context context, String appId, Bundle options) {
        Log.i("Ads", "Measurement for " + appId + ": " + options.getBoolean("measurementEnabled", true));
    }
}
