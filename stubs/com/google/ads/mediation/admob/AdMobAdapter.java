// Stand-in for the Mobile Ads SDK's AdMobAdapter; only its class is used, as the key of network extras.
package com.google.ads.mediation.admob;

/**
 * The class is empty, unlike the SDK's working adapter.
 */
public class AdMobAdapter {
}
