/*
 * Robolectric tests of the camera screen: which camera opens, the preset strip, rendering a
 * synthetic NV21 frame into CameraPreview's bitmap and onto a canvas, tap-to-focus, flash cycling
 * and switching cameras. drawnEdges lays the preview out at a small size and compares red at its
 * left and right edges, which shows whether the picture was mirrored. StartApp supplies the frames
 * and the surface.
 */
package com.ralrarex.vintcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import stubs.host.StartApp;

@SuppressWarnings("deprecation")
public class CameraTest extends AppTest {

    @Test
    public void startOpensBackCameraWithPresetsAndButtons() throws Exception {
        start();
        // The back camera is the one opened first.
        assertEquals(activity.backCameraId, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        LinearLayout presets = activity.findViewById(R.id.presets);
        // There are six presets. The first is selected by default and hides its second label,
        // while Cool shows its second label.
        assertEquals(6, presets.getChildCount());
        View cool = presets.getChildAt(3);
        assertEquals("Cool", ((TextView) cool.findViewById(R.id.preset_text)).getText().toString());
        assertNotNull(((ImageView) cool.findViewById(R.id.preset_image)).getDrawable());
        assertEquals(View.VISIBLE, cool.findViewById(R.id.preset_text2).getVisibility());
        assertEquals(View.GONE, presets.getChildAt(0).findViewById(R.id.preset_text2).getVisibility());
        assertTrue(presets.getChildAt(0).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.switch_cam).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flash).getVisibility());
    }

    @Test
    public void frontCameraOnlyWhenThereIsNoBackOneAndFlippedTurnedOver() throws Exception {
        // Replaces all cameras with one front camera at id 0, turned 90 degrees.
        ShadowCamera.clearCameraInfo();
        CameraInfo front = new CameraInfo();
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(0, front);
        // Gives that camera only the off flash mode, so there is nothing to cycle and the flash
        // button is hidden.
        Camera.open(0).getParameters().set("flash-mode-values", "off");
        start();
        assertEquals(0, activity.cameraId);
        assertEquals(activity.frontCameraId, activity.cameraId);
        assertEquals(View.GONE, activity.findViewById(R.id.switch_cam).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.flash).getVisibility());
        // Mirrored and turned over, the left-to-right order comes back.
        shadowOf(activity.camera).invokePreviewCallback(StartApp.nv21(640, 480, 128, 128));
        // A front camera's preview is mirrored, and this one is also upside down. The two flips
        // together keep the left dark and the right bright.
        int[] edges = drawnEdges();
        assertTrue(edges[0] < edges[1]);
    }

    /** The colours at the left and right edges of the preview as drawn. */
    int[] drawnEdges() {
        CameraPreview preview = activity.cameraPreview;
        // A 64×48 layout keeps the drawing small, since the 640×480 bitmap is scaled by 0.1.
        // Columns 2 and 61 lie near each edge but still inside it.
        preview.layout(0, 0, 64, 48);
        Bitmap drawn = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(drawn));
        return new int[] { Color.red(drawn.getPixel(2, 24)), Color.red(drawn.getPixel(61, 24)) };
    }

    @Test
    public void previewFrameIsRenderedAndDrawn() throws Exception {
        start();
        byte[] frame = StartApp.nv21(640, 480, 128, 128);
        shadowOf(activity.camera).invokePreviewCallback(frame);
        // The frame rises from dark on the left to bright on the right, and stays so when drawn.
        Bitmap bitmap = activity.cameraPreview.bitmap;
        // Columns 10 and 630 sample the dark and bright ends of the 640-wide frame at mid-height.
        assertTrue(Color.red(bitmap.getPixel(10, 240)) < 60);
        assertTrue(Color.red(bitmap.getPixel(630, 240)) > 200);
        int[] edges = drawnEdges();
        assertTrue(edges[0] < edges[1]);
        // The frame's array must have been handed back to the camera after rendering.
        assertTrue(shadowOf(activity.camera).getAddedCallbackBuffers().contains(frame));
    }

    @Test
    public void tapFocusesAndTheMarkTurnsGreenThenHides() throws Exception {
        start();
        CameraPreview preview = activity.cameraPreview;
        preview.performClick();
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
        assertTrue(preview.isFocusShown());
        // The mark is white while the camera is focusing.
        assertEquals(Color.WHITE, preview.paint.getColor());
        shadowOf(activity.camera).invokeAutoFocusCallback(true, activity.camera);
        // A successful focus changes the mark to the success colour.
        assertEquals(0xff22aa44, preview.paint.getColor());
        long shown = System.currentTimeMillis();
        StartApp.idleUntil(() -> !preview.isFocusShown());
        // The mark stays for at least 900 ms before it hides.
        assertTrue(System.currentTimeMillis() - shown >= 900);

        preview.performClick();
        shadowOf(activity.camera).invokeAutoFocusCallback(false, activity.camera);
        // A failed focus leaves the mark white.
        assertEquals(Color.WHITE, preview.paint.getColor());
    }

    @Test
    public void flashCyclesAutoOnOffWithIcons() throws Exception {
        start();
        View flash = activity.findViewById(R.id.flash);
        // Starting from auto, each click moves to the next mode, on, then off, then back to auto,
        // each with its own icon.
        String[] modes = { "on", "off", "auto" };
        int[] icons = { R.drawable.flash_on, R.drawable.flash_off, R.drawable.flash_automatic };
        assertEquals("auto", activity.camera.getParameters().getFlashMode());
        for (int i = 0; i < 3; i++) {
            click(R.id.flash);
            assertEquals(modes[i], activity.camera.getParameters().getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void switchSwapsBackAndFrontAndMirrorsTheFront() throws Exception {
        start();
        Camera back = activity.camera;
        click(R.id.switch_cam);
        // Switching releases the old camera before opening the other one.
        assertTrue(shadowOf(back).isReleased());
        assertEquals(activity.frontCameraId, ShadowCamera.getLastOpenedCameraId());
        // The front camera has no flash modes to cycle.
        assertEquals(View.GONE, activity.findViewById(R.id.flash).getVisibility());
        // The surface is created again for the new camera's preview.
        StartApp.createSurface(activity);
        shadowOf(activity.camera).invokePreviewCallback(StartApp.nv21(640, 480, 128, 128));
        int[] edges = drawnEdges();
        // On the front camera the order is reversed: mirroring puts the bright side on the left.
        assertTrue(edges[0] > edges[1]);

        click(R.id.switch_cam);
        assertEquals(activity.backCameraId, ShadowCamera.getLastOpenedCameraId());
        // Back on the rear camera, the preview is no longer mirrored.
        assertFalse(activity.cameraPreview.mirrored);
    }
}
