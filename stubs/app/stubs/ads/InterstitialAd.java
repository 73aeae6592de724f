/*
 * Stand-in for the ad service's full-screen ad, which can't be had here: no network; it is loaded
 * once the main thread is free, as an answer would come, and showing it only logs that it was shown.
 */
package stubs.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    public boolean nonPersonalized;
    boolean loaded;

    public void load(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
        new Handler(Looper.getMainLooper()).post(() -> loaded = true);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        Log.i("Ads", "interstitial shown, non-personalised: " + nonPersonalized);
    }
}
