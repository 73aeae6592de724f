/*
 * Robolectric tests of the dialogs the activity shows: the about box with its privacy link, the
 * rating prompt driven by the stored session count, and the error dialogs for unwritable storage,
 * low space and a camera that fails to open. Session counts are written straight into the user
 * data store's preferences before start. A shadow replaces camera opening so that a missing camera
 * throws, as it would on a device.
 */
package com.ralrarex.vintcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@SuppressWarnings("deprecation")
public class DialogTest extends AppTest {

    /** A camera service that, like a device's, fails to open a camera it doesn't have. */
    @Implements(Camera.class)
    public static class ShadowCameraService extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Once camera info is cleared, getNumberOfCameras is 0, so every id fails.
            if (cameraId >= getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    public void aboutShowsNameAndCopyrightAndPrivacyOpensThePage() throws Exception {
        start();
        click(R.id.info);
        AlertDialog dialog = latestDialog();
        assertEquals("Film Camera\n" + activity.getString(R.string.copyright), message(dialog));
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(activity.getString(R.string.url_privacy), privacy.getDataString());
        assertFalse(dialog.isShowing());
    }

    static void setSessions(int sessions) {
        // commit() writes synchronously, so the count is stored before the next start reads it.
        CamApplication.getInstance().getUserDataStore().prefs.edit().putInt("session", sessions).commit();
    }

    @Test
    public void ratePromptOnTheTwentiethSessionUntilAnswered() throws Exception {
        // Each start counts one session. From 18, the first start makes 19 and shows nothing; the
        // second makes 20 and shows the prompt.
        setSessions(18);
        start();
        assertNull(latestDialog());
        // The full destroy lets the next start count as a new session.
        controller.pause().stop().destroy();
        start();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.help_rate), message(dialog));

        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // "No" logs the button but does not mark the rating as requested.
        assertFalse(activity.settings.isRatingRequested());
        assertTrue(ShadowLog.getLogsForTag(BaseActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("button: rate_no")));

        // showDialog opens the prompt again directly, so the other two buttons can be tested.
        activity.showDialog("rate");
        press(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        // The neutral button marks the rating as requested without opening anything. The flag is
        // then reset so the positive button starts from the same state.
        assertTrue(activity.settings.isRatingRequested());
        activity.settings.setRatingRequested(false);

        activity.showDialog("rate");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.ralrarex.vintcam", market.getDataString());
        // The positive button opens the store page and also marks the rating as requested.
        assertTrue(activity.settings.isRatingRequested());

        // Answered: no prompt on the 40th session
        controller.pause().stop().destroy();
        // With 39 stored, the next start is the 40th session, yet no rate fragment exists because
        // the prompt was answered.
        setSessions(39);
        start();
        assertNull(activity.getFragmentManager().findFragmentByTag("rate"));
    }

    @Test
    public void unwritableStorageShowsItsError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        start();
        // Read-only external storage is detected at start and shows the storage error.
        assertEquals(activity.getString(R.string.msg_storage_error), message(latestDialog()));
    }

    @Test
    public void shootingWithLowSpaceShowsItsErrorOrTheStoragesWhenUnwritable() throws Exception {
        start();
        // 1,000 free blocks of 4 KB: under 5 MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 1000, 1000);
        // canShoot both refuses to shoot and shows the low-space dialog.
        assertFalse(activity.canShoot());
        assertEquals(activity.getString(R.string.msg_low_space), message(latestDialog()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // When the storage is also unwritable, the storage error is shown instead of the low-space
        // one.
        assertFalse(activity.canShoot());
        assertEquals(activity.getString(R.string.msg_storage_error), message(latestDialog()));
    }

    @Test
    @Config(shadows = ShadowCameraService.class)
    public void cameraThatFailsToOpenShowsItsError() throws Exception {
        ShadowCamera.clearCameraInfo();
        start();
        // The failed open leaves camera null and shows the camera error.
        assertNull(activity.camera);
        assertEquals(activity.getString(R.string.msg_camera_error), message(latestDialog()));
    }
}
