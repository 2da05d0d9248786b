// Stand-in for the Mobile Ads SDK's AdView: no ad can be fetched, so it shows a plain labelled
// placeholder saying whether the last request asked for non-personalized ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        setTextColor(Color.BLACK);
    }

    /**
     * Ignored here, unlike the SDK, which stores it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        setMinHeight((int) (adSize.heightDp * getResources().getDisplayMetrics().density));
    }

    /**
     * No request is sent; only the npa extra is read.
     */
    public void loadAd(AdRequest request) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        boolean nonPersonalized = extras != null && "1".equals(extras.getString("npa"));
        setText(nonPersonalized ? "Ad (non-personalized)" : "Ad (personalized)");
    }

    public void destroy() {
    }
}
