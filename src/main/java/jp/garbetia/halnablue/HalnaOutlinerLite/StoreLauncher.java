/*
 * Opens the app's page in the store that installed it, chosen by the installer type from
 * StringUtils: 2 for the Amazon Appstore, 1 for Google Play. Any other value opens nothing.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class StoreLauncher {
    public static void openStore(Context context) {
        int installerType = StringUtils.getInstallerType(context);
        Intent store = null;

        switch (installerType) {
        case 2: // Amazon Appstore
            store = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN"));
            // If the activity cannot be started, for instance because no app handles the URI, the
            // exception is printed and ignored.
            try {
                context.startActivity(store);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case 1: // Google Play
            store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=YOUR_APP_PACKAGE"));
            try {
                context.startActivity(store);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }
}
