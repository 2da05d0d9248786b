/*
 * Acts only when ko.a accepts the context and ko.c() is false. It then starts the ol future, logs
 * a message and passes the future to ep.a under a label.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class ll {
    public static void a(Context context) {
        if (ko.a(context)) {
            if (!ko.c()) {
                pf1 future = new ol(context).b();
                qo.c("Updating ad debug logging enablement.");
                ep.a(future, "AdDebugLogUpdater.updateEnablement");
            }
        }
    }
}
