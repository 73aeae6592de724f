/*
 * Shared groundwork for the app's activities. onCreate takes the user data store from
 * CamApplication. onResume refreshes the full-version flag from Billing before subclasses update
 * their views, and onDestroy frees the banner. Subclasses call the log helpers, which write under
 * one tag with a prefix for each kind, and the ad helpers, which work out the non-personalised
 * flag again from country and consent at each load. loadBanner needs a layout holding R.id.ad_bar,
 * so it can only run after the content view is set.
 */
package com.ralrarex.vintcam;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import stubs.ads.AdView;
import stubs.ads.InterstitialAd;
import stubs.billing.Billing;

/**
 * The base of the app's activities: the user's settings, the event log, toasts, the ads shown
 * while the full version is not owned, and the check of that purchase.
 */
public class BaseActivity extends Activity {

    /**
     * Every event line goes under this one tag, so tests and log filters read them all together.
     * Each helper adds its own prefix, such as "button: ".
     */
    static final String TAG = "Events";

    UserDataStore settings;
    AdView adView;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // This is set before anything else can read it, because onResume and isNonPersonalized use
        // it with no null check.
        settings = CamApplication.getInstance().getUserDataStore();
    }

    @Override
    protected void onResume() {
        // Asked on every resume, so a purchase made meanwhile counts before the views are updated.
        settings.setFull(Billing.isFullVersionOwned());
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fits the views to the screen; subclasses with a layout to fit override it.
     */
    void refreshLayout() {
    }

    void logButton(String name) {
        Log.i(TAG, "button: " + name);
    }

    void logError(String name) {
        Log.i(TAG, "error: " + name);
    }

    void logFilter(String name) {
        Log.i(TAG, "filter: " + name);
    }

    void logFrame(int style) {
        Log.i(TAG, "frame: " + style);
    }

    void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Ads in the EU are not personalised until the user has consented.
     */
    boolean isNonPersonalized() {
        return CountryDetector.isInEu(this) && !settings.isConsent();
    }

    void loadBanner() {
        // The banner is added once and kept until the full version removes it.
        if (adView != null) {
            return;
        }
        adView = new AdView(this);
        ((ViewGroup) findViewById(R.id.ad_bar)).addView(adView);
        adView.loadAd(isNonPersonalized());
    }

    void loadInterstitial() {
        // Any earlier interstitial that was not shown is dropped and replaced. The consent in
        // force at this moment decides the new one's flag.
        interstitial = new InterstitialAd();
        interstitial.load(isNonPersonalized());
    }

    void showInterstitial() {
        // An interstitial shows once; the next one is loaded when the views are updated again.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            interstitial = null;
        }
    }
}
