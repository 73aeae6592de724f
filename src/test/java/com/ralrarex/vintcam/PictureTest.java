/*
 * Robolectric tests of taking a picture through AppTest.shoot. A good JPEG is saved under the
 * public pictures folder and scanned, and the saved screen is opened with its paths. Invalid or
 * null JPEG data shows a save-error toast instead. The saved screen's preview, the chosen preset
 * and the frame style are each checked by decoding the files that were written.
 */
package com.ralrarex.vintcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class PictureTest extends AppTest {

    @Test
    public void shootSavesScansAndOpensTheSavedScreen() throws Exception {
        start();
        shoot(jpeg(Color.RED));
        Intent saved = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedActivity.class.getName(), saved.getComponent().getClassName());
        String fullPath = saved.getStringExtra("fullPath");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The file name is an eight-digit date and a six-digit time joined by an underscore,
        // inside the app's own subfolder.
        assertTrue(fullPath.matches(pictures + "/Film Camera/\\d{8}_\\d{6}\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(fullPath);
        assertEquals(400, picture.getWidth());
        // A red picture saved with the default preset keeps a strong red centre.
        assertTrue(Color.red(picture.getPixel(200, 150)) > 200);
        // The saved file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(fullPath));
        assertTrue(new File(saved.getStringExtra("previewPath")).isFile());
        assertEquals(fullPath, activity.lastSavedPath);
        // The shot logs the preset in use, which here is the default one.
        assertTrue(ShadowLog.getLogsForTag(BaseActivity.TAG).stream()
                .anyMatch(log -> log.msg.equals("filter: Plain")));
    }

    @Test
    public void failedSaveAndNullJpegShowTheSaveError() throws Exception {
        start();
        // Three bytes that are not a JPEG make the save fail, so a toast is shown and the saved
        // screen is not opened.
        shoot(new byte[] { 1, 2, 3 });
        assertEquals(activity.getString(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The toast record is cleared so the second check sees only the toast from the null shot.
        ShadowToast.reset();
        shoot(null);
        assertEquals(activity.getString(R.string.msg_save_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedScreenShowsThePreviewImage() throws Exception {
        start();
        shoot(jpeg(Color.BLUE));
        Intent saved = shadowOf(activity).getNextStartedActivity();
        // The saved screen is built from the same intent the activity started.
        SavedActivity screen = Robolectric.buildActivity(SavedActivity.class, saved).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.saved_image))
                .getDrawable()).getBitmap();
        // The preview's longest side is the screen's
        int longest = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        // The 400×300 source is wider than it is tall, so its longest side is the width.
        assertEquals(longest, shown.getWidth());
        assertTrue(Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)) > 200);
    }

    @Test
    public void chosenPresetIsSelectedAndMonoSavesGrey() throws Exception {
        start();
        LinearLayout presets = activity.findViewById(R.id.presets);
        // Child 2 is the mono preset, and selecting it deselects the default.
        presets.getChildAt(2).performClick();
        assertTrue(presets.getChildAt(2).isSelected());
        assertFalse(presets.getChildAt(0).isSelected());
        shoot(jpeg(Color.RED));
        int[] rgb = rgb(BitmapFactory.decodeFile(activity.lastSavedPath).getPixel(200, 150));
        // Grey means the three channels are within 4 of each other, even though the source was
        // red.
        assertTrue(Math.abs(rgb[0] - rgb[1]) < 4 && Math.abs(rgb[1] - rgb[2]) < 4);
    }

    @Test
    public void frameDialogListsStylesAndOkKeepsTheChoice() throws Exception {
        start();
        click(R.id.frame);
        AlertDialog dialog = latestDialog();
        LinearLayout styles = dialog.findViewById(R.id.frame_styles);
        // There are four frame styles, each with an image, and selecting one marks it before OK is
        // pressed.
        assertEquals(4, styles.getChildCount());
        assertNotNull(((ImageView) styles.getChildAt(3).findViewById(R.id.frame_style_image)).getDrawable());
        styles.getChildAt(2).performClick();
        assertTrue(styles.getChildAt(2).isSelected());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // OK copies the selected style into frameStyle.
        assertEquals(2, activity.frameStyle);
        // The saved picture has the thick black border
        shoot(jpeg(Color.WHITE));
        // Column 5 of the 400-wide picture lies inside the border, so on a white picture it reads
        // near black.
        assertTrue(Color.red(BitmapFactory.decodeFile(activity.lastSavedPath).getPixel(5, 150)) < 40);

        controller.pause().stop().destroy();
        start();
        // The style is stored, so it survives a full destroy and restart.
        assertEquals(2, activity.frameStyle);
    }
}
