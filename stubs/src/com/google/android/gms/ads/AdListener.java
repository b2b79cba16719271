// Stand-in for the ad listener of Google Mobile Ads: a() when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
