// Stand-in for the banner view of Google Mobile Ads: a plain grey box in place of an ad; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loaded when the ad unit id and size are set, else failed. */
    public void loadAd(AdRequest request) {
        // A missing unit id or size reports failure code 1 here, whereas Google Mobile Ads throws
        // IllegalStateException.
        if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
            adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            return;
        }
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
        adListener.a();
    }

    /** Destroys the banner. */
    public void c() {
        removeAllViews();
        adListener = null;
    }
}
