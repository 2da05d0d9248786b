/*
 * Each get() forwards to a.a() on the wrapped l00, calling it anew every time.
 */
package com.google.android.gms.internal.ads;

public final class o00 implements fw1 {

    private final l00 a;

    public o00(l00 source) {
        this.a = source;
    }

    @Override
    public final Object get() {
        return this.a.a();
    }
}
