// Stand-in for the Mobile Ads SDK's AdSize: a banner as wide as asked and 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // Height is fixed at 50 dp; the SDK computes it.
        return new AdSize(widthDp, 50);
    }
}
