/*
 * Builds, on executor b, a future holding an m11 record made of four strings read from a for
 * context c, plus an optional Long.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class l11 implements z11<m11> {
    private final pj a;
    private final of1 b;
    private final Context c;

    public l11(pj settings, of1 executor, Context context) {
        this.a = settings;
        this.b = executor;
        this.c = context;
    }

    @Override
    public final pf1<m11> a() {
        // When a rejects the context, all five fields are null. Otherwise each null string becomes
        // empty, so nulls appear only in the rejected case. The Long is filled from me2 with key
        // zi2.V only when the reason equals "TIME_OUT"; in every other case it stays null.
        return this.b.a(() -> {
            if (!this.a.a(this.c)) {
                return new m11(null, null, null, null, null);
            }
            String str = "";
            String sessionId = this.a.c(this.c);
            if (sessionId == null) {
                sessionId = str;
            }
            String reason = this.a.d(this.c);
            if (reason == null) {
                reason = str;
            }
            String adUnit = this.a.e(this.c);
            if (adUnit == null) {
                adUnit = str;
            }
            String detail = this.a.f(this.c);
            if (detail == null) {
                detail = str;
            }
            Long timeout = null;
            if ("TIME_OUT".equals(reason)) {
                timeout = me2.e().a(zi2.V);
            }
            return new m11(sessionId, reason, adUnit, detail, timeout);
        });
    }
}
