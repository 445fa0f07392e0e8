// Stand-in for Google Mobile Ads (not served by any registry here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;

    private AdSize(int width) { this.width = width; }

    /** Keeps the width it is given; the stand-in has no adaptive height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
