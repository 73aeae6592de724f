/*
 * Drives the camera's preview. Once the surface exists, startPreview hands the camera the holder
 * and BUFFERS buffers and registers this view for frames. Each frame is rendered by Capture into
 * one bitmap, the view is invalidated, and the buffer goes back to the camera. onDraw scales that
 * bitmap to the view, applies the mirror and upside-down flags, and draws the focus square while
 * focusShown is set. The previewing flag keeps start and stop from running twice, and
 * setCamera(null) makes the view ignore frames that still arrive.
 */
package com.ralrarex.vintcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import com.ralrarex.lib.Capture;

/**
 * Shows the camera's preview frames, each rendered by Capture through the current preset, over
 * the surface the camera previews into, and the focus mark while focusing.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends View implements SurfaceHolder.Callback, PreviewCallback {

    /**
     * The camera cycles through this many buffers of its own, so a frame can be drawn while the
     * next one arrives.
     */
    static final int BUFFERS = 3;

    Camera camera;
    SurfaceHolder holder;
    Size previewSize;
    /**
     * These arrays are allocated once in the constructor at previewBufferSize and then reused. The
     * camera writes frames into them, and isOwnBuffer recognises them by reference.
     */
    byte[][] buffers = new byte[BUFFERS][];
    /**
     * The bitmap is sized to the preview, not to the view, and onDraw stretches it to fit.
     */
    Bitmap bitmap;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    /**
     * Side of the focus square in pixels. For example, at 480 dpi it is 64 × 480 / 160 = 192 px,
     * stroked 2 × 480 / 160 = 6 px wide.
     */
    float focusSize;

    boolean previewing;
    /**
     * This is true only until the first frame after a start is rendered, so Capture can tell a
     * fresh preview from one that is continuing.
     */
    boolean firstFrame;
    boolean mirrored;
    boolean upsideDown;
    boolean focusShown;

    public CameraPreview(Context context, Camera camera, Size previewSize, int previewBufferSize,
                         SurfaceHolder holder, int densityDpi) {
        super(context);
        this.camera = camera;
        this.holder = holder;
        this.previewSize = previewSize;
        for (int i = 0; i < BUFFERS; i++) {
            buffers[i] = new byte[previewBufferSize];
        }
        bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
        // A mark of 64 dp, drawn 2 dp wide
        focusSize = 64f * densityDpi / DisplayMetrics.DENSITY_MEDIUM;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * densityDpi / DisplayMetrics.DENSITY_MEDIUM);
        paint.setColor(Color.WHITE);
        holder.addCallback(this);
        // When the camera is reopened, the surface already exists and no callback comes for it.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview();
        }
    }

    void startPreview() {
        // The guard stops the buffers being added a second time when both the constructor and
        // surfaceCreated try to start the preview.
        if (camera == null || previewing) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            for (byte[] buffer : buffers) {
                camera.addCallbackBuffer(buffer);
            }
            camera.setPreviewCallbackWithBuffer(this);
            camera.startPreview();
            previewing = true;
            // Both flags are set only after every call above succeeds. On an exception they keep
            // their old values and the error is only logged.
            firstFrame = true;
        } catch (Exception ex) {
            Log.e("CameraPreview", "startPreview", ex);
        }
    }

    void stopPreview() {
        if (camera != null && previewing) {
            // The frame callback is removed before stopping, so no frame is delivered into a
            // preview that is being torn down.
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
        }
        // The flag is cleared even when no camera is held, so a later startPreview with a camera
        // runs in full.
        previewing = false;
    }

    /**
     * Stops the preview and lets go of the camera, so it can be released; null is the only value
     * passed.
     */
    void setCamera(Camera camera) {
        stopPreview();
        // Removing the callback means surface events no longer reach this view once the camera is
        // let go. Otherwise a later surfaceCreated would call startPreview.
        holder.removeCallback(this);
        this.camera = camera;
    }

    boolean isPreviewing() {
        return previewing;
    }

    boolean isOwnBuffer(byte[] data) {
        for (byte[] buffer : buffers) {
            // Arrays are compared by identity, not by contents, so only the arrays created in the
            // constructor count.
            if (buffer == data) {
                return true;
            }
        }
        return false;
    }

    void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
        invalidate();
    }

    void setUpsideDown(boolean upsideDown) {
        this.upsideDown = upsideDown;
        invalidate();
    }

    void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    void setFocusShown(boolean shown) {
        focusShown = shown;
        invalidate();
    }

    boolean isFocusShown() {
        return focusShown;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames still queued when setCamera(null) ran are dropped here, and their buffer is not
        // handed back to a camera that is being released.
        if (this.camera == null) {
            return;
        }
        // Capture.frame takes the preview's width and height, the frame time, the NV21 bytes,
        // the bitmap to render into, whether this is the first frame since the preview started,
        // and whether the preview is running.
        Capture.frame(previewSize.width, previewSize.height, SystemClock.elapsedRealtime(), data,
                bitmap, firstFrame, previewing);
        firstFrame = false;
        invalidate();
        // The buffer goes back to the camera for a later frame.
        camera.addCallbackBuffer(data);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The scale maps the bitmap onto the view. For example, a 640×480 bitmap in a 64×48 view
        // is scaled by 0.1 on both axes, and the picture is stretched if the aspect ratios differ.
        int width = getWidth();
        int height = getHeight();
        // The bitmap fills the view, mirrored about the vertical axis and turned over as asked.
        matrix.setScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (mirrored) {
            // This flips left and right about the view's centre. Together with the 180° turn
            // below, the result is a vertical flip only, so the left-to-right order is kept.
            matrix.postScale(-1, 1, width / 2f, height / 2f);
        }
        if (upsideDown) {
            matrix.postRotate(180, width / 2f, height / 2f);
        }
        canvas.drawBitmap(bitmap, matrix, null);
        if (focusShown) {
            // The square is always centred on the view, not on the point that was touched.
            float half = focusSize / 2;
            canvas.drawRect(width / 2f - half, height / 2f - half, width / 2f + half,
                    height / 2f + half, paint);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPreview();
    }
}
