/*
 * Checks whether the ad consent form applies to this device and, when it does, builds, loads and
 * shows a form with three choices: personalized ads, non-personalized ads or ad-free.
 * showConsentForm only starts an asynchronous load. Its listener shows the form once it is ready.
 * When the form closes, the listener either runs the caller's callback for the ad-free choice or
 * stores the chosen status and reloads the ad.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.app.Activity;
import android.content.Context;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {
    /**
     * Kept as a field because the load listener runs later and must reach the built form to show
     * it.
     */
    ConsentForm consentForm;

    public static boolean isConsentRequired(Context context) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        return consentInformation.isRequestLocationInEeaOrUnknown();
    }

    public void showConsentForm(final Context context, final Runnable onDone) {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // When the device is known to be outside the EEA, nothing is loaded and onDone is never
        // run.
        if (!consentInformation.isRequestLocationInEeaOrUnknown()) {
            return;
        }

        URL privacyUrl = null;
        try {
            String s = context.getString(R.string.url_privacy_policy);
            privacyUrl = new URL(s);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(context, privacyUrl)
            .withListener(new ConsentFormListener() {
                @Override
                public void onConsentFormLoaded() {
                    // If the form finishes loading after the activity has begun to finish, it is
                    // not shown.
                    if (context instanceof Activity) {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                    }
                    consentForm.show();
                }

                @Override
                public void onConsentFormOpened() {
                    // Consent form was displayed.
                }

                @Override
                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                    // The ad-free choice only hands control to onDone. The other choices record
                    // the status and then reload the ad, so the ad is requested again under that
                    // status.
                    if (userPrefersAdFree) {
                        if (onDone != null) {
                            onDone.run();
                        }
                    } else {
                        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

                        consentInformation.setConsentStatus(consentStatus);

                        HalnaSimpleAd.reloadAd();
                    }
                }

                @Override
                public void onConsentFormError(String errorDescription) {
                    // Consent form error.
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .withAdFreeOption()
            .build();

        consentForm.load();
    }
}
