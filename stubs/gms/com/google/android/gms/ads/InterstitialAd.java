// Stand-in for Google Mobile Ads' interstitial (no ad server here): nothing is ever loaded, so
// isLoaded() is false and show() is never reached by the apps.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped, unlike the real class, which keeps it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
