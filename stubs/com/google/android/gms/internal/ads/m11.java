// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

public class m11 {
    public m11(String sessionId, String reason, String adUnit, String detail, Long timeout) {
    }
}
