// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;

public class o1 implements m1 {
    public o1(IBinder binder) {
    }

    public IObjectWrapper V0() {
        return null;
    }

    public Uri y() {
        return null;
    }

    public double C() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }
}
