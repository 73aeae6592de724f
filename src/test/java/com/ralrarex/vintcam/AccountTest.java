/*
 * Robolectric tests of state that lasts across the activity's lifecycle. The first test checks
 * that ads and paid features switch when Billing reports ownership on resume. The second checks
 * that the camera, preset, frame, flash and last path survive recreation. Both start through
 * AppTest and rely on its tearDown resetting Billing.
 */
package com.ralrarex.vintcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.billing.Billing;
import stubs.host.StartApp;

public class AccountTest extends AppTest {

    @Test
    public void adsUntilTheFullVersionIsOwnedThenZoomAndNoProLabels() throws Exception {
        start();
        ViewGroup bar = activity.findViewById(R.id.ad_bar);
        SeekBar zoom = activity.findViewById(R.id.zoom);
        // Child 3 is the Cool preset, and this is its second label, which is shown until the full
        // version is owned.
        View proLabel = ((LinearLayout) activity.findViewById(R.id.presets)).getChildAt(3)
                .findViewById(R.id.preset_text2);
        assertSame(activity.adView, bar.getChildAt(0));
        // Robolectric's phone has no country, which counts as the EU, and the user hasn't consented.
        assertTrue(activity.adView.nonPersonalized);
        // The interstitial loaded meanwhile shows on the next resume.
        controller.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("Ads").stream()
                .anyMatch(log -> log.msg.startsWith("interstitial shown")));
        activity.settings.setConsent(true);
        activity.loadInterstitial();
        assertFalse(activity.interstitial.nonPersonalized);
        assertEquals(View.GONE, zoom.getVisibility());
        // Consent only changes ads loaded from now on. The full flag is still false because
        // Billing has not reported ownership yet.
        assertFalse(activity.settings.isFull());

        Billing.setOwned(true);
        // The resume after the purchase reads the new state: it removes the banner and shows the
        // zoom bar.
        controller.pause().resume();
        assertTrue(activity.settings.isFull());
        assertNull(activity.adView);
        assertEquals(View.GONE, bar.getChildAt(0).getVisibility());
        assertEquals(View.GONE, proLabel.getVisibility());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // The activity's seek-bar handler is expected to turn progress 50 into camera zoom 15.
        activity.onProgressChanged(zoom, 50, true);
        assertEquals(15, activity.camera.getParameters().getZoom());
    }

    @Test
    public void recreationKeepsCameraPresetFrameFlashAndLastPath() throws Exception {
        start();
        // The flash is clicked once, so the index checked after recreation is 1.
        click(R.id.flash);
        click(R.id.switch_cam);
        ((LinearLayout) activity.findViewById(R.id.presets)).getChildAt(4).performClick();
        activity.setFrameStyle(3);
        activity.lastSavedPath = "/saved.jpg";

        controller.recreate();
        activity = controller.get();
        // Recreation opens the camera again and reloads the thumbnails. Waiting for the thumbnails
        // makes the assertions see the restored state.
        StartApp.idleUntil(() -> activity.thumbnails != null);
        assertEquals(activity.frontCameraId, activity.cameraId);
        assertTrue(((LinearLayout) activity.findViewById(R.id.presets)).getChildAt(4).isSelected());
        assertEquals(3, activity.frameStyle);
        assertEquals(1, activity.flashModeIndex);
        assertEquals("/saved.jpg", activity.lastSavedPath);
    }
}
