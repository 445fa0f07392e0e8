// Stand-in for Google Mobile Ads (not served by any registry here): banner events.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdOpened() { }

    public void onAdClosed() { }
}
