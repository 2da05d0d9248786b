// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Callable;

public interface of1 {
    <T> pf1<T> a(Callable<T> task);
}
