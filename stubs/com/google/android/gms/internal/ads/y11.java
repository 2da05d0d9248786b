// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.os.Bundle;

public class y11 {
    public pf1 a(Bundle request) {
        return null;
    }
}
