/*
 * Base for the activity tests. setUpHost prepares the host before each test. start builds
 * CamActivity, creates its preview surface and waits for its thumbnails. The helpers drive clicks,
 * dialogs and shots, idling the main looper so that posted work runs. tearDown resets Billing's
 * owned flag, which is static and would otherwise carry into the next test.
 */
package com.ralrarex.vintcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.billing.Billing;
import stubs.host.StartApp;

/**
 * Starts CamActivity as the host does, on the host that the start runner sets up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public abstract class AppTest {

    ActivityController<CamActivity> controller;
    CamActivity activity;

    @Before
    public void setUpHost() {
        StartApp.setUpHost();
    }

    @After
    public void tearDown() {
        Billing.setOwned(false);
    }

    CamActivity start() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so onResume has already read
        // Billing when this returns.
        controller = Robolectric.buildActivity(CamActivity.class).setup();
        activity = controller.get();
        StartApp.createSurface(activity);
        // The tests take non-null thumbnails as the sign that start-up work has finished.
        StartApp.idleUntil(() -> activity.thumbnails != null);
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every task already posted to the main looper, so the effects of a click are visible
        // to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    static byte[] jpeg(int color) {
        // Makes a 400×300 picture of one colour, compressed at quality 95. The picture tests check
        // the saved width of 400 and the centre pixel at (200, 150).
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Presses shoot once the focus mark of an earlier shot is gone; focus succeeds and the camera
     * hands over the JPEG; waits for the save.
     */
    void shoot(byte[] jpeg) throws Exception {
        // A focus mark still showing from the previous shot means that shot's focus cycle has not
        // ended yet.
        StartApp.idleUntil(() -> !activity.cameraPreview.isFocusShown());
        Camera camera = activity.camera;
        View shoot = activity.findViewById(R.id.shoot);
        // Only a DOWN event is sent, because a press, not a full click, starts focusing.
        shoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The JPEG callback stored in the camera object is read here and called directly with the
        // test's bytes, which may be invalid or null.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
        // capturing turns false once saving has ended, whether the save succeeded or failed.
        StartApp.idleUntil(() -> !activity.capturing);
    }

    static int[] rgb(int color) {
        return new int[] { Color.red(color), Color.green(color), Color.blue(color) };
    }
}
