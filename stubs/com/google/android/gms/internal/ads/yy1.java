// Stand-in for a Mobile Ads SDK internal type named by src/main/java/com/google/android/gms/internal/ads; compile only.
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.Parcelable;

public class yy1 {
    public static void a(Parcel out, Object value) {
    }

    public static void b(Parcel out, Parcelable value) {
    }
}
