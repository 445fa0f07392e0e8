// Stand-in for Google Mobile Ads (not served by any registry here): a banner that shows a blank
// placeholder and reports every load as loaded. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(0xFFEEEEEE);
    }

    /** A blank placeholder, as wide as its AdSize and 50dp high, the usual banner height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = adSize == null ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.width * density);
        setMeasuredDimension(width, (int) (50 * density));
    }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdUnitId(String adUnitId) { }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
