/*
 * Entry activity that asks the consent library for the user's current ad consent status as soon as
 * it is created. The form is shown only when the status comes back unknown and the device is in
 * the EEA or its location is unknown. Picking the ad-free option in that form opens the app's
 * store page. A failed update is ignored.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.os.Bundle;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class LaunchActivity extends StorageAccessActivity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());

        String[] publisherIds = {"pub-YOUR_PUBLISHER_ID"};
        // The listener runs later, after onCreate has returned.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(LaunchActivity.this);
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        ConsentManager consentManager = new ConsentManager();
                        // This callback runs only for the ad-free choice; the other choices are
                        // handled inside ConsentManager.
                        consentManager.showConsentForm(LaunchActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                StoreLauncher.openStore(LaunchActivity.this);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }
}
