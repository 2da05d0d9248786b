// Stand-in for the ad-consent SDK's ConsentStatus (the SDK is served by no reachable registry).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
