// Stand-in for the ads settings client factory of Google Mobile Ads (shrunk name aqe).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class aqe {
    public aqe(apy clientApi, Context context) {
    }

    public arr a(Context context, boolean remote) {
        return new arr();
    }
}
