// Stand-in for the ads log of Google Mobile Ads (shrunk name nq).
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class nq {
    public static void c(String message, Throwable throwable) {
        Log.e("Ads", message, throwable);
    }
}
