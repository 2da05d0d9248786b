// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.content.Context;

public class ol {
    public ol(Context context) {
    }

    public pf1 b() {
        return null;
    }
}
