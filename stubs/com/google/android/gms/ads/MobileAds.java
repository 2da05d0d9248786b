// Stand-in for the Mobile Ads SDK's MobileAds; there is no ad server to initialise.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
