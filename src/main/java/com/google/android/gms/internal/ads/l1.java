/*
 * Dispatches incoming Binder calls made under the INativeAdImage interface descriptor, which the
 * constructor hands to wy1. The static a turns a raw IBinder into an m1 object. The transaction
 * handler maps call codes 1 to 5 onto this object's accessor methods and writes each result into
 * the reply parcel.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class l1 extends wy1 implements m1 {
    public l1() {
        super("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
    }

    /**
     * Returns null for a null binder. If the binder's local interface in this process is already
     * an m1, that object is returned directly; otherwise the binder is wrapped in a new o1.
     */
    public static m1 a(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
        if (queryLocalInterface instanceof m1) {
            return (m1) queryLocalInterface;
        }
        return new o1(iBinder);
    }

    /**
     * Each handled code writes the no-exception header before its payload. Codes 1 and 2 serialize
     * through yy1 helpers, code 3 writes a double, and codes 4 and 5 write ints. Any other code
     * returns false, which marks the transaction as not handled here.
     */
    @Override
    protected final boolean a(int code, Parcel in, Parcel out, int flags) {
        if (code == 1) {
            IObjectWrapper wrapper = V0();
            out.writeNoException();
            yy1.a(out, wrapper);
        } else if (code == 2) {
            Uri uri = y();
            out.writeNoException();
            yy1.b(out, uri);
        } else if (code == 3) {
            double d = C();
            out.writeNoException();
            out.writeDouble(d);
        } else if (code == 4) {
            int width = getWidth();
            out.writeNoException();
            out.writeInt(width);
        } else if (code != 5) {
            return false;
        } else {
            int height = getHeight();
            out.writeNoException();
            out.writeInt(height);
        }
        return true;
    }
}
