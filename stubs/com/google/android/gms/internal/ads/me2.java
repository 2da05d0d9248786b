// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

public class me2 {
    public static me2 e() {
        return new me2();
    }

    public Long a(zi2 key) {
        return null;
    }
}
