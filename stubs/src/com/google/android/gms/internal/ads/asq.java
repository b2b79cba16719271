// Stand-in for the ads settings manager of Google Mobile Ads (shrunk name asq); no network.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class asq {
    public static final Object a = new Object();
    private static final asq instance = new asq();

    public arr b;

    public static asq a() {
        return instance;
    }

    public void a(Context context) {
        Log.i("Ads", "Mobile ads settings set up for " + context.getPackageName());
    }
}
