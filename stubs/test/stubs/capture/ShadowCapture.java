/*
 * Stand-in for the native capture library (libCapture, with libgnustl_shared), which can't be had
 * here: a Robolectric shadow of com.ralrarex.lib.Capture, registered in robolectric.properties,
 * that does the library's work in Java with Android's own graphics. It renders preview frames,
 * thumbnails and frame-style previews through a preset, and saves the camera's JPEG with the
 * preset and frame style applied. The pixels are real only under GraphicsMode NATIVE.
 */
package stubs.capture;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ralrarex.lib.Capture;
import com.ralrarex.vintcam.Preset;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(Capture.class)
public class ShadowCapture {

    /** Frame styles: none, a thin white border, a thick black border, film bars. */
    static final int FRAME_STYLES = 4;

    static String basePath;
    static AssetManager assets;
    static boolean resumed;
    /** The current preset, as a paint made once when it is set. */
    static Paint presetPaint;
    static int frameStyle;
    static byte[] jpeg;
    static Bitmap thumbnailSample;
    static Bitmap frameSample;

    @Resetter
    public static void reset() {
        basePath = null;
        assets = null;
        resumed = false;
        presetPaint = null;
        frameStyle = 0;
        jpeg = null;
        thumbnailSample = frameSample = null;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // The native libraries are not loaded: this class does their work.
    }

    @Implementation
    protected static void onCreate(Object eventSink, Object assetManager, String path) {
        assets = (AssetManager) assetManager;
        basePath = path;
    }

    @Implementation
    protected static void onPause() {
        resumed = false;
    }

    @Implementation
    protected static void onResume() {
        resumed = true;
    }

    @Implementation
    protected static void onDestroy() {
        resumed = false;
        jpeg = null;
    }

    @Implementation
    protected static void setParams(Preset params) {
        presetPaint = paintFor(params);
    }

    @Implementation
    protected static void setJpeg(byte[] data, boolean upright) {
        jpeg = data;
    }

    @Implementation
    protected static void setFrame(int style) {
        frameStyle = style;
    }

    /**
     * Called as frame(width, height, frame time, NV21 bytes, bitmap, first frame, previewing):
     * turns the frame into the bitmap through the current preset.
     */
    @Implementation
    protected static int frame(int width, int height, long time, byte[] nv21, Bitmap bitmap,
                               boolean first, boolean active) {
        if (!resumed || !active || nv21 == null || nv21.length < width * height * 3 / 2) {
            return -1;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // One V, U pair for each 2 x 2 block, after the Y plane
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        Bitmap source = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawBitmap(source, fit(source, bitmap), presetPaint);
        return 0;
    }

    /**
     * Called as save(file path, front camera, flipped, preview path, preview's longest side);
     * returns 0, or non-zero when there is no JPEG, it can't be decoded or a file can't be
     * written.
     */
    @Implementation
    protected static int save(String filePath, boolean front, boolean flipped, String previewPath,
                              int previewSide) {
        if (jpeg == null) {
            return -1;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) {
            return -2;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        Matrix matrix = new Matrix();
        if (front) {
            matrix.postScale(-1, 1, width / 2f, height / 2f);
        }
        if (flipped) {
            matrix.postRotate(180, width / 2f, height / 2f);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(picture, matrix, presetPaint);
        drawFrame(canvas, width, height, frameStyle);
        float scale = (float) previewSide / Math.max(width, height);
        Bitmap preview = Bitmap.createScaledBitmap(result, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        return write(result, filePath) && write(preview, previewPath) ? 0 : -3;
    }

    @Implementation
    protected static void beginThumbnails(int size) {
        thumbnailSample = sample(size);
    }

    @Implementation
    protected static void getThumbnail(Preset params, Bitmap bitmap) {
        new Canvas(bitmap).drawBitmap(thumbnailSample, fit(thumbnailSample, bitmap), paintFor(params));
    }

    @Implementation
    protected static void endThumbnails() {
        thumbnailSample = null;
    }

    @Implementation
    protected static int beginFramePreviews(int size) {
        frameSample = sample(size);
        return FRAME_STYLES;
    }

    @Implementation
    protected static void getFramePreview(int index, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(frameSample, fit(frameSample, bitmap), null);
        drawFrame(canvas, bitmap.getWidth(), bitmap.getHeight(), index);
    }

    @Implementation
    protected static void endFramePreviews() {
        frameSample = null;
    }

    static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    static Matrix fit(Bitmap source, Bitmap target) {
        Matrix matrix = new Matrix();
        matrix.setScale((float) target.getWidth() / source.getWidth(),
                (float) target.getHeight() / source.getHeight());
        return matrix;
    }

    /** A landscape of sky, ground, sun and a red house, so that presets look different. */
    static Bitmap sample(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(120, 190, 240));
        paint.setColor(Color.rgb(70, 160, 60));
        canvas.drawRect(0, size * 0.6f, size, size, paint);
        paint.setColor(Color.rgb(255, 200, 40));
        canvas.drawCircle(size * 0.75f, size * 0.25f, size * 0.12f, paint);
        paint.setColor(Color.rgb(200, 40, 40));
        canvas.drawRect(size * 0.15f, size * 0.4f, size * 0.45f, size * 0.7f, paint);
        return bitmap;
    }

    /**
     * The preset's filter, black and white, saturation, contrast and brightness (50 is neutral),
     * read from its fields by name as the native code does.
     */
    static Paint paintFor(Preset params) {
        ColorMatrix matrix = new ColorMatrix();
        String filter = ReflectionHelpers.getField(params, "mFilter");
        if ("warm".equals(filter)) {
            matrix.setScale(1.15f, 1f, 0.8f, 1f);
        } else if ("cool".equals(filter)) {
            matrix.setScale(0.8f, 1f, 1.2f, 1f);
        } else if ("sepia".equals(filter)) {
            matrix.set(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 });
        } else if ("fade".equals(filter)) {
            matrix.set(new float[] { 0.75f, 0, 0, 0, 50, 0, 0.75f, 0, 0, 50, 0, 0, 0.75f, 0, 50,
                    0, 0, 0, 1, 0 });
        }
        ColorMatrix saturation = new ColorMatrix();
        boolean bw = ReflectionHelpers.getField(params, "mBw");
        int saturationLevel = ReflectionHelpers.getField(params, "mSaturation");
        saturation.setSaturation(bw ? 0 : saturationLevel / 50f);
        matrix.postConcat(saturation);
        int contrastLevel = ReflectionHelpers.getField(params, "mContrast");
        int brightnessLevel = ReflectionHelpers.getField(params, "mBrightness");
        float contrast = contrastLevel / 50f;
        float offset = 128 * (1 - contrast) + (brightnessLevel - 50) * 2.55f;
        matrix.postConcat(new ColorMatrix(new float[] { contrast, 0, 0, 0, offset,
                0, contrast, 0, 0, offset, 0, 0, contrast, 0, offset, 0, 0, 0, 1, 0 }));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        return paint;
    }

    static void drawFrame(Canvas canvas, int width, int height, int style) {
        Paint paint = new Paint();
        int side = Math.min(width, height);
        if (style == 1 || style == 2) {
            // A border inside the edges: thin and white, or thick and black
            float border = style == 1 ? side / 20f : side / 10f;
            paint.setColor(style == 1 ? Color.WHITE : Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(border * 2);
            canvas.drawRect(0, 0, width, height, paint);
        } else if (style == 3) {
            // Black bars at the top and bottom, as on a strip of film
            float bar = height / 8f;
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, 0, width, bar, paint);
            canvas.drawRect(0, height - bar, width, height, paint);
        }
    }

    static boolean write(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }
}
