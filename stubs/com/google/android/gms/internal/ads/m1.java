// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.net.Uri;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface m1 {
    IObjectWrapper V0();

    Uri y();

    double C();

    int getWidth();

    int getHeight();
}
