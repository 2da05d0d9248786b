/*
 * Casts its input to a Bundle, so any other type throws. It converts the Bundle through
 * zzq.zzkq().a and returns the future that y11 a yields.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;

import com.google.android.gms.ads.internal.zzq;

final class oo0 implements pe1 {
    private final y11 a;

    oo0(y11 dispatcher) {
        this.a = dispatcher;
    }

    @Override
    public final pf1 a(Object obj) {
        y11 dispatcher = this.a;
        return dispatcher.a(zzq.zzkq().a((Bundle) obj));
    }
}
