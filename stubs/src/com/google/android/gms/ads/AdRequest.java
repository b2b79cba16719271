// Stand-in for the ad request of Google Mobile Ads; no network.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public Builder a(String testDevice) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
