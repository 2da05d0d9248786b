// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.net.Uri;

import common.client.remote.binder.wrapper.ObjectWrapper;

public interface m1 {
    ObjectWrapper V0();

    Uri y();

    double C();

    int getWidth();

    int getHeight();
}
