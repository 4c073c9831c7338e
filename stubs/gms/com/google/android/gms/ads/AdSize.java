// Stand-in for Google Mobile Ads' ad sizes: only the banner size the apps ask for.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the real 320×50 banner size.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
