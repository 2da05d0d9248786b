// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.os.Parcel;

public abstract class wy1 {
    protected wy1(String descriptor) {
    }

    protected abstract boolean a(int code, Parcel in, Parcel out, int flags);
}
