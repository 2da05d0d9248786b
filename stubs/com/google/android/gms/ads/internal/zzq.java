// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.ads.internal;

import android.os.Bundle;

public class zzq {
    public static zzq zzkq() {
        return new zzq();
    }

    public Bundle a(Bundle bundle) {
        return bundle;
    }
}
