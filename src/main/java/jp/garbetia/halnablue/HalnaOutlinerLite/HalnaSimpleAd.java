/*
 * A banner ad slot that starts hidden. show() builds a new AdView with the unit id from resources,
 * sizes it as an anchored adaptive banner for the screen width, and loads a request. It then
 * records the view in a static weak reference and fades the slot in over five seconds. clear()
 * destroys and removes the view and hides the slot. The static reloadAd() sends a new request to
 * the most recently shown view. Every request comes from buildAdRequest, which reads the stored
 * consent state to choose personalized or non-personalized ads.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class HalnaSimpleAd extends FrameLayout {
    /**
     * Holds the last AdView made by show(), so the static reloadAd can reach it without keeping it
     * alive.
     */
    static WeakReference<AdView> currentAdView;
    private static String[] testDeviceIds = {
            "YOUR_TEST_DEVICE_ID"
    };

    private AdView adView = null;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext() already works
     * here.
     */
    private final String adUnitId = getContext().getResources().getString(R.string.admob_id);

    public HalnaSimpleAd(Context context) {
        this(context, null);
    }

    public HalnaSimpleAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stays hidden until show() is called.
        setVisibility(View.GONE);
    }

    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();

        for (String deviceId : testDeviceIds) {
            builder.addTestDevice(deviceId);
        }

        boolean requestNonPersonalized = false;

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // Check if the user is in the EEA or an unknown location.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            ConsentStatus consentStatus = consentInformation.getConsentStatus();
            // Inside the EEA or an unknown location, UNKNOWN and NON_PERSONALIZED both force
            // non-personalized ads; PERSONALIZED keeps the default, and so does any location
            // outside the EEA.
            switch (consentStatus) {
                case UNKNOWN:
                case NON_PERSONALIZED:
                    requestNonPersonalized = true;
                    break;
            }
        }

        AdRequest adRequest;
        if (requestNonPersonalized) {
            Bundle extras = new Bundle();
            // An "npa" value of "1" is passed to the AdMob adapter to request non-personalized
            // ads.
            extras.putString("npa", "1");
            adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            System.out.println("admob_no_personalized");
        }
        else {
            adRequest = builder.build();
            System.out.println("admob_personalized");
        }
        return adRequest;
    }

    private void loadAd() {
        AdRequest adRequest = buildAdRequest(getContext());

        // This needs adView to exist already, which show() ensures by creating it just before the
        // call.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    public static void reloadAd() {
        // Returns silently if show() was never called or the view has been garbage collected.
        if (currentAdView == null) {
            return;
        }

        AdView adView = currentAdView.get();
        if (adView == null) {
            return;
        }

        // The request is rebuilt so the current consent state is read again; the existing ad size
        // is kept.
        AdRequest adRequest = buildAdRequest(adView.getContext());
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp, e.g. 1080 px at density 2.625 gives an ad width of 411.
        int adWidth = (int)(widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    public void clear() {
        if (adView != null) {
            // The null check lets clear() run when no ad is shown, or twice in a row.
            adView.destroy();
            removeView(adView);
        }

        // Stops any fade-in still running, so the slot can hide at once.
        clearAnimation();
        setVisibility(View.GONE);


        adView = null;
    }

    public void show() {
        // The AdView is created on the application context rather than on the view's own context.
        Context applicationContext = getContext().getApplicationContext();

        // Removes any previous child, so the slot holds only the new AdView.
        removeAllViews();

        adView = new AdView(applicationContext);
        adView.setAdUnitId(adUnitId);
        addView(adView);

        loadAd();
        currentAdView = new WeakReference<>(adView);

        setVisibility(View.VISIBLE);

        AlphaAnimation fadein = new AlphaAnimation(0.0f, 1.0f);
        fadein.setDuration(5000);
        // With fillAfter, the full alpha stays in effect after the animation ends.
        fadein.setFillAfter(true);
        startAnimation(fadein);
    }
}
