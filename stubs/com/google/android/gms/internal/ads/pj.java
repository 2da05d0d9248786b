// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.content.Context;

public class pj {
    public boolean a(Context context) {
        return false;
    }

    public String c(Context context) {
        return null;
    }

    public String d(Context context) {
        return null;
    }

    public String e(Context context) {
        return null;
    }

    public String f(Context context) {
        return null;
    }
}
