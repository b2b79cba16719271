// Stand-in for the ads client API holder of Google Mobile Ads (shrunk name aqi).
package com.google.android.gms.internal.ads;

public final class aqi {
    public static apy b() {
        return new apy();
    }
}
