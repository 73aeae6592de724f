/*
 * Runs the camera screen: it finds the first back and front cameras, opens and configures the
 * selected one, fits a CameraPreview into the screen, and passes each taken JPEG to Capture, which
 * applies the chosen preset and frame and writes the file. A shot flows from a shutter touch
 * through canShoot and shoot, then either autofocus (whose callback calls takePicture) or
 * takePicture directly, then JpegPictureCallback, then saveCapturedImage on a worker thread, and
 * finally onSaveFinished on the UI thread, which opens SavedActivity. The capturing flag is shared
 * across these steps: it is set in shoot and cleared on every failure path and when saving
 * finishes, so a second shot cannot start midway. The camera is opened in onResume and released in
 * onPause. Preset thumbnails render on a background thread before the preset strip is built.
 */
package com.ralrarex.vintcam;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ralrarex.lib.Capture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main activity, which the user interacts with to take pictures.
 */
@SuppressWarnings("deprecation")
public class CamActivity extends BaseActivity
        implements AutoFocusCallback, ErrorCallback, SensorEventListener,
        OnClickListener, OnTouchListener, OnSeekBarChangeListener
{
    /**
     * Gives each saved file a time stamp with one-second resolution. saveCapturedImage appends
     * ".jpg" to it.
     */
    final static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * flashModes and flashIcons are parallel arrays indexed by flashModeIndex, so their order must
     * match. cycleFlashMode steps through them as auto, on, off and back to auto.
     */
    final static String[] flashModes = { Parameters.FLASH_MODE_AUTO, Parameters.FLASH_MODE_ON,
            Parameters.FLASH_MODE_OFF };
    final static int[] flashIcons = { R.drawable.flash_automatic, R.drawable.flash_on, R.drawable.flash_off };

    /**
     * A value of -1 means no camera with that facing was found. findCameras stores the first
     * matching index.
     */
    int frontCameraId = -1;
    int backCameraId = -1;

    /**
     * The timer only hides the focus indicator one second after an autofocus result. onDestroy
     * cancels it and sets it to null.
     */
    Timer timer = null;
    Handler handler;
    SensorManager sensorManager;
    Sensor accelerometer;
    JpegPictureCallback jpegCallback;
    BufferPictureCallback bufferCallback;
    ShutterListener shutterCallback;
    CamApplication app;
    PowerManager.WakeLock wakeLock;
    PresetClickListener presetClickListener = new PresetClickListener();

    Button shootButton;
    Button flashButton;
    Button switchCamButton;
    Button proButton;
    Button frameButton;
    Button infoButton;

    SeekBar zoomBar;
    FrameLayout previewContainer;
    FrameLayout dummyContainer;
    LinearLayout presetList;

    /**
     * This is non-null between a successful openCamera and releaseCamera. onClick and onTouch
     * ignore input while it is null.
     */
    Camera camera;
    PreviewSurface surface;
    String saveDir;
    CameraPreview cameraPreview;
    /**
     * Set by configureCamera. refreshLayout sizes the preview from its aspect ratio, and
     * choosePictureSize matches that ratio.
     */
    Size previewSize;
    /**
     * Bytes in one NV21 preview frame, computed in configureCamera and handed to CameraPreview.
     */
    int previewBufferSize;
    boolean flashSupported;
    boolean autoFocusSupported;
    boolean continuousFocus;
    /**
     * This is 0 when the camera has no zoom. The zoom bar then stays hidden and onProgressChanged
     * does nothing.
     */
    int maxZoom;
    /**
     * showDialog("error") puts this code into the ErrorDialog arguments and then resets it to 0.
     */
    int errorCode;
    List<Preset> presets;
    List<Bitmap> thumbnails;
    List<View> proLabels;
    View selectedPresetView;

    /**
     * Index into flashModes and flashIcons. It is kept across recreation through the saved
     * instance state.
     */
    int flashModeIndex;
    int frameStyle;
    int cameraId;
    /**
     * Index into presets. It is 0 on a fresh start and is changed by PresetClickListener.
     */
    int presetIndex;
    /**
     * Session count returned by recordSession in onStart. onResume reads it to decide on the
     * rating prompt.
     */
    int launchCount;

    /**
     * True from shoot until onSaveFinished, or until a failure path clears it. While it is true,
     * canShoot refuses a new shot.
     */
    boolean capturing;
    /**
     * Derived from the accelerometer and passed along with each JPEG to Capture.setJpeg.
     */
    boolean sensorUpright;
    /**
     * Chooses which accelerometer axis onSensorChanged treats as the device's up direction.
     */
    boolean naturallyLandscape;
    String lastSavedPath;

    /**
     * Colors the focus indicator by the result and hides it one second later. If shoot is waiting
     * on this focus, the picture is taken here. If takePicture then fails, capturing is cleared so
     * the shutter works again.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        if (cameraPreview != null)
            cameraPreview.setPaintColor(success ? 0xff22aa44 : Color.WHITE);

        TimerTask task = new TimerTask()
        {
            @Override public void run()
            {
                // The TimerTask runs on the timer's own thread, so the view change is posted to
                // the UI thread.
                runOnUiThread(new Runnable() { @Override public void run()
                {
                    if (cameraPreview != null)
                       cameraPreview.setFocusShown(false);
                } });
                // Cancelling here ends the task after its single run.
                cancel();
            }
        };
        timer.schedule(task, 1000);

        if (capturing && !takePicture())
            capturing = false;
    }

    /**
     * Logs the camera error. If a shot is in progress, it reports a save error and unlocks the
     * shutter.
     */
    @Override
    public void onError(int error, Camera camera)
    {
        Log.e("CamActivity", String.format("Camera error %d", error));

        if (capturing) {
            showToast(R.string.msg_save_error);
            capturing = false;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    /**
     * Readings are in m/s². For a portrait-natural device held upright, values such as (0.3, 9.7,
     * 0.5) give y > 1 and y > x, so the result is true. Turned on its side, (9.7, 0.3, 0.5) gives
     * false. A landscape-natural device uses x in place of y.
     */
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Track which "way up" the device is held
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            if (naturallyLandscape)
                sensorUpright = x > 1.0 && x > y;
            else
                sensorUpright = y > 1.0 && y > x;
        }
    }

    /**
     * Each view routes to one action: a preview tap starts focus, and the buttons cycle flash,
     * switch camera or open a dialog. Clicks are ignored until both the camera and the preview
     * exist.
     */
    @Override
    public void onClick(View view)
    {
        if (camera == null || cameraPreview == null)
            return;

        final int id = view.getId();

        if (view == cameraPreview)
        {
            startAutoFocus();
        }
        else if (id == R.id.flash && flashSupported)
        {
            cycleFlashMode();
        }
        else if (id == R.id.switch_cam)
        {
            // For example, with back camera 0 and front camera 1, cameraId 0 becomes 1 and 1
            // becomes 0. The switch button is only shown when both ids are valid.
            cameraId = cameraId == frontCameraId ? backCameraId : frontCameraId;
            restartCamera();
        }
        else if (id == R.id.frame)
        {
            showDialog("frame");
        }
        else if (id == R.id.info)
        {
            showDialog("info");
        }
    }

    /**
     * The activity handles configuration changes itself here, so the preview and side bars are
     * re-fitted to the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    /**
     * Restores the saved state, or loads the stored frame style on a fresh start. It then binds
     * the views and picks a camera, and sets up Capture with the output folder, frame and current
     * preset. The order matters: views need setContentView, and cameraId needs findCameras.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        app = CamApplication.getInstance();

        if (savedState != null) {
            lastSavedPath = savedState.getString("lastPath");
            cameraId = savedState.getInt("camId");
            frameStyle = savedState.getInt("frameStyle");
            presetIndex = savedState.getInt("presetIx");
            flashModeIndex = savedState.getInt("flashMode");
        }
        else
            frameStyle = app.getUserDataStore().getFrameStyle();

        handler = new Handler();
        jpegCallback = new JpegPictureCallback();
        bufferCallback = new BufferPictureCallback();
        shutterCallback = new ShutterListener();
        timer = new Timer();
        saveDir = StorageUtil.getOutputPath();
        wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "CamActivity");

        setContentView(R.layout.main);

        shootButton = (Button)findViewById(R.id.shoot);
        shootButton.setOnTouchListener(this);

        flashButton = bindButton(R.id.flash);
        // Shows the icon for the restored flash mode, which is index 0 (auto) on a fresh start.
        flashButton.setBackgroundDrawable(getResources().getDrawable(flashIcons[flashModeIndex]));

        switchCamButton = bindButton(R.id.switch_cam);
        proButton = bindButton(R.id.pro);
        frameButton = bindButton(R.id.frame);
        infoButton = bindButton(R.id.info);

        zoomBar = (SeekBar)findViewById(R.id.zoom);
        zoomBar.setOnSeekBarChangeListener(this);

        previewContainer = (FrameLayout)findViewById(R.id.preview_container);
        dummyContainer = (FrameLayout)findViewById(R.id.dummy_view_container);
        // This surface's holder is passed to each CameraPreview created in openCamera.
        surface = new PreviewSurface(this);
        dummyContainer.addView(surface);
        presetList = (LinearLayout)findViewById(R.id.presets);

        // The hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        naturallyLandscape = isNaturalLandscape();

        findCameras();

        if (backCameraId >= 0 && frontCameraId >= 0)
            switchCamButton.setVisibility(View.VISIBLE);

        // Prefers the back camera on a fresh start. It also does so when a restored id matches
        // neither camera found on this device.
        if (savedState == null || (cameraId != backCameraId && cameraId != frontCameraId)) {
            if (backCameraId >= 0)
                cameraId = backCameraId;
            else if (frontCameraId >= 0)
                cameraId = frontCameraId;
        }

        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Shows the error dialog with code -3, the same code canShoot uses when storage is not
        // writable.
        if (!StorageUtil.isExternalStorageWritable())
        {
            errorCode = -3;
            showDialog("error");
        }

        Capture.onCreate(this, getAssets(), saveDir);
        Capture.setFrame(frameStyle);

        // 20 is only the initial capacity. Preset.getPresets fills the list, and presetIndex must
        // fall within it.
        presets = new ArrayList<Preset>(20);
        Preset.getPresets(presets);
        Capture.setParams(presets.get(presetIndex));

        // Thumbnails render off the UI thread. The preset strip is built once they are ready.
        startThumbnailLoader();

        if (settings.isFull())
            logButton("isfull");
    }

    /**
     * Stops the focus timer, releases the wake lock if it is still held, and shuts down Capture
     * after the activity is torn down.
     */
    @Override
    protected void onDestroy()
    {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (wakeLock.isHeld())
            wakeLock.release();

        super.onDestroy();
        Capture.onDestroy();
    }

    /**
     * Stops sensor updates and releases the camera, so the device is free while the activity is in
     * the background. It also releases the wake lock taken in onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (accelerometer != null)
            sensorManager.unregisterListener(this);

        releaseCamera();
        Capture.onPause();
        wakeLock.release();
    }

    /**
     * Maps the 0–100 bar position onto 0..maxZoom, multiplying before dividing. For example, with
     * maxZoom 30 and progress 50, 30 * 50 / 100 = 15. The setProgress(0) call in openCamera is not
     * from the user, so it does not change the zoom.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if (fromUser && seekBar == zoomBar && maxZoom > 0)
            setZoom(maxZoom * progress / 100);
    }

    /**
     * Clears any leftover saving dialog and unlocks the shutter, then reopens the camera and keeps
     * the screen on (dimmed) while shooting. The rating dialog appears on every 20th session until
     * a rating is requested: launchCount 40 prompts, while 41 shows an interstitial.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        dismissDialog("progress");
        updateProViews();
        capturing = false;

        openCamera();
        Capture.onResume();
        wakeLock.acquire();

        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        if (launchCount > 0 && !settings.isRatingRequested() && launchCount % 20 == 0)
            showDialog("rate");
        else
            showInterstitial();
    }

    /**
     * Saves the five values that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        state.putString("lastPath", lastSavedPath);
        state.putInt("camId", cameraId);
        state.putInt("frameStyle", frameStyle);
        state.putInt("presetIx", presetIndex);
        state.putInt("flashMode", flashModeIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        launchCount = app.getUserDataStore().recordSession();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Shooting starts on ACTION_DOWN, not on release. The pressed state is set by hand because
     * returning false leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if (camera == null || cameraPreview == null)
            return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                shootButton.setPressed(true);
                if (canShoot())
                    shoot();
                break;

            case MotionEvent.ACTION_UP:
                shootButton.setPressed(false);
                break;
        }

        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    private Size choosePictureSize(Parameters params, float ideal)
    {
        // Match a size whose aspect ratio is close to the preview's: the largest one for the front
        // camera, otherwise the smallest one at least 2048 pixels wide
        final float maxDiff = 0.1f;
        // Aspect ratios within 0.1 of the ideal count as a match, and Integer.MAX_VALUE marks
        // "none yet". For an ideal of 1.333 with sizes 4000x3000, 2592x1944 and 1920x1080, the
        // back camera gets 2592x1944: 1920 is too narrow and its ratio of 1.778 is out of range.
        // The front camera gets 4000x3000.
        List<Size> sizes = params.getSupportedPictureSizes();
        Size bestMatch = camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Size fallback = camera.new Size(0, 0);

        for (Size size : sizes) {
            float actual = (float)size.width / size.height;

            if (cameraId == frontCameraId) {
                if ((bestMatch.width == Integer.MAX_VALUE ||
                     size.width > bestMatch.width && size.height > bestMatch.height)
                        && actual <= ideal + maxDiff && actual >= ideal - maxDiff)
                    bestMatch = size;
            }
            else {
                if (size.width >= 2048 && size.width <= bestMatch.width && size.height <= bestMatch.height
                        && actual <= ideal + maxDiff && actual >= ideal - maxDiff)
                    bestMatch = size;
            }

            // The fallback only moves to a size that is at least as large in both dimensions, so
            // it tracks the largest size along the list order.
            if (size.width >= fallback.width && size.height >= fallback.height)
                fallback = size;
        }

        // If no size matched the ratio and width rules, the fallback is used.
        return bestMatch.width == Integer.MAX_VALUE ? fallback : bestMatch;
    }

    private Size choosePreviewSize(Parameters params, int width, int height)
    {
        // Match the smallest size which is at least the target width/height
        List<Size> sizes = params.getSupportedPreviewSizes();
        // "Smaller" here means no larger in both width and height than the current best. For a
        // 640x480 target with sizes 1280x720, 800x600, 640x480 and 320x240, the result is 640x480.
        // If every size is below the target, the largest one is returned instead.
        Size bestMatch = camera.new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Size fallback = camera.new Size(0, 0);

        for (Size size : sizes) {
            if (size.width >= width && size.height >= height &&
                    size.width <= bestMatch.width && size.height <= bestMatch.height)
                bestMatch = size;
            if (size.width >= fallback.width && size.height >= fallback.height)
                fallback = size;
        }

        return bestMatch.width == Integer.MAX_VALUE || bestMatch.height == Integer.MAX_VALUE
                ? fallback : bestMatch;
    }

    /**
     * Resets the capability flags on each call, because switching cameras reconfigures a different
     * device. It then applies flash, preview size and format, focus mode and picture size in one
     * setParameters call. After that it reads back the zoom range and computes the preview buffer
     * size.
     */
    private void configureCamera()
    {
        Parameters params = camera.getParameters();
        flashSupported = autoFocusSupported = continuousFocus = false;
        List<String> modes = null;

        // Flash counts as supported only if all three cycled modes exist, since cycleFlashMode may
        // select any of them.
        if ((modes = params.getSupportedFlashModes()) != null &&
                modes.contains(Parameters.FLASH_MODE_OFF) &&
                modes.contains(Parameters.FLASH_MODE_AUTO) &&
                modes.contains(Parameters.FLASH_MODE_ON)) {
            flashSupported = true;
            params.setFlashMode(flashModes[flashModeIndex]);
        }

        // Use the smallest preview size of at least 640x480
        previewSize = choosePreviewSize(params, 640, 480);
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);

        // Continuous-video focus is preferred. When it is chosen, startAutoFocus returns false, so
        // shoot takes the picture at once without a focus pass.
        if ((modes = params.getSupportedFocusModes()) != null) {
            if (modes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                autoFocusSupported = true;
                continuousFocus = true;
            }
            else if (modes.contains(Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                autoFocusSupported = true;
            }
        }

        // Try to set a picture size matching the preview size's aspect ratio
        float previewRatio = (float)previewSize.width / previewSize.height;
        Size pictureSize = choosePictureSize(params, previewRatio);
        params.setPictureSize(pictureSize.width, pictureSize.height);

        camera.setParameters(params);

        maxZoom = 0;
        params = camera.getParameters();
        if (params.isZoomSupported()) {
            maxZoom = params.getMaxZoom();
            camera.setParameters(params);
        }

        // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640 * 480 * 12 / 8 = 460800
        // bytes.
        previewBufferSize =
                previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    }

    /**
     * Fits the preview, keeping its aspect ratio, into the screen minus the two side containers
     * and a 53 dp bar. Any width left over is split between the side containers. Exceptions, such
     * as a null previewSize before a camera is configured, are logged and the layout is left as it
     * was.
     */
    @Override
    void refreshLayout()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout leftContainer = (FrameLayout)findViewById(R.id.left_container);
        RelativeLayout rightContainer = (RelativeLayout)findViewById(R.id.right_container);
        RelativeLayout.LayoutParams leftParams;
        RelativeLayout.LayoutParams rightParams;

        leftParams = (RelativeLayout.LayoutParams)leftContainer.getLayoutParams();
        rightParams = (RelativeLayout.LayoutParams)rightContainer.getLayoutParams();

        try
        {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dummyContainer.getLayoutParams();
            float ratio = (float)previewSize.width / previewSize.height;
            // Converts 53 dp to pixels. At 240 dpi this is 53 * 240 / 160 = 79.
            int barHeight = 53 * dm.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
            int fixedWidth = leftParams.width + rightParams.width;
            int availWidth = dm.widthPixels - fixedWidth;
            int availHeight = dm.heightPixels - barHeight;
            int prevWidth, prevHeight;

            // For example, on a 1280x720 screen with side widths totalling 300, the available area
            // is 980x641. A 1.333 ratio is at most 980/641 = 1.529, so the preview becomes 854x641
            // (height-limited).
            if (ratio <= (float)availWidth / availHeight) {
                prevHeight = availHeight;
                prevWidth = (int)(availHeight * ratio);
            }
            else {
                prevWidth = availWidth;
                prevHeight = (int)(availWidth / ratio);
            }

            params.width = prevWidth;
            params.height = prevHeight;

            previewContainer.setLayoutParams(params);
            dummyContainer.setLayoutParams(params);

            // Expand the tab bars in case we have extra space
            int extra = dm.widthPixels - (fixedWidth + prevWidth);

            // In that example the extra width is 1280 - (300 + 854) = 126, so each side grows by
            // 63.
            if (extra > 2) {
                int leftWidth = leftParams.width + extra / 2;
                int rightWidth = rightParams.width + extra / 2;
                leftParams.width = leftWidth;
                rightParams.width = rightWidth;
                leftContainer.setLayoutParams(leftParams);
                rightContainer.setLayoutParams(rightParams);
            }
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "FIT: resizeContainers", ex);
        }
    }

    /**
     * Refuses a shot while a capture is running or the focus indicator is up. It also refuses, and
     * shows the error dialog, when free space is under 5 MB.
     */
    boolean canShoot()
    {
        if (capturing || cameraPreview.isFocusShown())
            return false;

        // Make sure the device has sufficient storage space
        if (StorageUtil.getFreeSpaceMb() < 5.0f)
        {
            // Code -2 is used when storage is writable but full, and -3 when it is not writable.
            errorCode = StorageUtil.isExternalStorageWritable()
                    ? -2 : -3;
            showDialog("error");
            return false;
        }

        return true;
    }

    /**
     * Marks the rating as requested, which stops onResume prompting, then opens the URL stored in
     * the market_url resource.
     */
    void openMarketPage()
    {
        app.getUserDataStore().setRatingRequested(true);
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.market_url))));
    }

    void disableRatePrompt()
    {
        app.getUserDataStore().setRatingRequested(true);
    }

    /**
     * Runs on the UI thread after saveCapturedImage. A result of 0 means success: the file is
     * scanned, remembered, shown in SavedActivity and logged with its preset and frame. Whatever
     * the result, capturing is cleared at the end.
     */
    void onSaveFinished(int result, String filePath, String previewPath)
    {
        dismissDialog("progress");

        if (result != 0)
            showToast(R.string.msg_save_error);
        else {
            app.scanFile(filePath);
            lastSavedPath = filePath;
            showSavedScreen(filePath, previewPath);
            logFilter(presets.get(presetIndex).mName);
            logFrame(frameStyle);
        }

        capturing = false;
    }

    /**
     * capturing is set first so onAutoFocus knows a picture is waiting. Without a focus pass the
     * picture is taken at once, and if that also fails the shutter is unlocked.
     */
    void shoot()
    {
        capturing = true;

        if (!startAutoFocus() && !takePicture())
            capturing = false;
    }

    /**
     * Returns false instead of throwing when the camera rejects the request. bufferCallback fills
     * the postview slot and jpegCallback receives the encoded image.
     */
    boolean takePicture()
    {
        try
        {
            // On releases before Ice Cream Sandwich, any pending one-shot preview callback is
            // cleared before capturing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                camera.setOneShotPreviewCallback(null);
            camera.takePicture(shutterCallback, null, bufferCallback, jpegCallback);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Each dialog is shown under its name as the fragment tag, which lets dismissDialog find it
     * later. A name that matches no branch shows nothing.
     */
    void showDialog(String name)
    {
        Bundle args = null;
        DialogFragment dialog = null;

        if (name == "progress")
        {
            dialog = new SavingDialog();
            dialog.setCancelable(false);
        }
        else if (name == "error")
        {
            dialog = new ErrorDialog();
            args = new Bundle();
            args.putInt("error", errorCode);
            // The error code is consumed here, so a later error dialog does not show a stale
            // value.
            errorCode = 0;
        }
        else if (name == "frame")
        {
            dialog = new FrameStyleDialog();
            args = new Bundle();
            args.putInt("style", frameStyle);
        }
        else if (name == "rate")
        {
            dialog = new RateDialog();
        }
        else if (name == "info")
        {
            dialog = new AboutDialog();
        }

        if (dialog != null) {
            if (args != null)
                dialog.setArguments(args);
            dialog.show(getFragmentManager(), name);
        }
    }

    /**
     * Does nothing if no dialog with that tag is showing. Dismissing with state loss allowed keeps
     * this from failing after the state is saved.
     */
    void dismissDialog(String name)
    {
        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag(name);

        if (dialog != null)
            dialog.dismissAllowingStateLoss();
    }

    void saveCapturedImage()
    {
        // Create a time-stamped file name with a ".jpg" extension
        new File(saveDir).mkdirs();
        // Runs on the worker thread started by JpegPictureCallback. The preview image is always
        // written as preview.jpg in the private "work" folder, replacing the previous one.
        final String fileName = fileNameFormat.format(new Date());
        final String filePath = String.format("%s/%s.jpg", saveDir, fileName);
        File workDir = getDir("work", MODE_PRIVATE);
        workDir.mkdirs();
        final String previewPath = String.format("%s/%s", workDir.getAbsolutePath(), "preview.jpg");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The preview's longest side equals the longer screen dimension, for example 1280 on a
        // 1280x720 screen. Front-camera and upside-down flags tell Capture how to orient the
        // image.
        final int result = Capture.save(filePath, cameraId == frontCameraId, isImageFlipped(cameraId),
                previewPath, Math.max(dm.widthPixels, dm.heightPixels));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onSaveFinished(result, filePath, previewPath);
            }
        });
    }

    /* Returns whether images from the given camera come out upside down, judged by its facing and
     * mounting orientation: (Back, 270) or (Front, 90).
     */
    boolean isImageFlipped(int id)
    {
        CameraInfo camInfo = new CameraInfo();
        Camera.getCameraInfo(id, camInfo);
        return (camInfo.facing == CameraInfo.CAMERA_FACING_BACK && camInfo.orientation == 270) ||
                (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT && camInfo.orientation == 90);
    }

    /**
     * Stores the style in the user data store, so a fresh start picks it up, and applies it to
     * later saves.
     */
    void setFrameStyle(int style)
    {
        frameStyle = style;
        app.getUserDataStore().setFrameStyle(frameStyle);
        Capture.setFrame(style);
    }

    /**
     * Failures are logged rather than thrown. The caller keeps zoom within 0..maxZoom.
     */
    void setZoom(int zoom)
    {
        try
        {
            Parameters params = camera.getParameters();

            if (params != null) {
                params.setZoom(zoom);
                camera.setParameters(params);
            }
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "setZoom", ex);
        }
    }

    /**
     * Returns true only when an autofocus request actually started. It returns false if focus is
     * unsupported or continuous, if a focus pass is already showing, or if the preview is not
     * running. The shown indicator doubles as the in-progress guard until the timer in onAutoFocus
     * hides it.
     */
    boolean startAutoFocus()
    {
        if (!autoFocusSupported || continuousFocus || cameraPreview.isFocusShown())
            return false;

        try
        {
            if (cameraPreview.isPreviewing()) {
                camera.autoFocus(this);
                cameraPreview.setPaintColor(Color.WHITE);
                cameraPreview.setFocusShown(true);
                return true;
            }
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "Autofocus failed", ex);
        }

        return false;
    }

    void startThumbnailLoader()
    {
        try
        {
            new Thread(new ThumbnailLoader()).start();
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "ThumbLoader", ex);
        }
    }

    /**
     * Needs thumbnails to be filled in first, one per preset in the same order. Each item's tag
     * holds its preset index for PresetClickListener. "Pro" labels are collected so updateProViews
     * can hide them once the full version is active.
     */
    void buildPresetViews()
    {
        proLabels = new ArrayList<View>();
        boolean full = app.getUserDataStore().isFull();

        for (int i = 0; i < presets.size(); ++i)
        {
            Preset preset = presets.get(i);
            View child = getLayoutInflater().inflate(R.layout.preset_item, presetList, false);

            ((TextView)child.findViewById(R.id.preset_text)).setText(preset.mName);
            ((ImageView)child.findViewById(R.id.preset_image)).setImageBitmap(thumbnails.get(i));
            child.setOnClickListener(presetClickListener);
            child.setTag(i);

            if (!full && !preset.mFree)
            {
                TextView pro = (TextView)child.findViewById(R.id.preset_text2);
                pro.setVisibility(View.VISIBLE);
                proLabels.add(pro);
            }

            if (i == presetIndex)
            {
                selectedPresetView = child;
                child.setSelected(true);
            }

            presetList.addView(child);
        }
    }

    /**
     * In the full version, this removes the banner, shows zoom when the camera supports it, and
     * hides the pro labels. Otherwise it hides zoom and loads ads, loading the interstitial only
     * if none exists yet.
     */
    void updateProViews()
    {
        boolean full = app.getUserDataStore().isFull();
        proButton.setVisibility(View.INVISIBLE);

        if (full)
        {
            if (adView != null)
            {
                adView.setVisibility(View.GONE);
                adView.destroy();
                adView = null;
            }

            if (maxZoom > 0)
                zoomBar.setVisibility(View.VISIBLE);

            if (proLabels != null)
            {
                for (View label : proLabels)
                    label.setVisibility(View.GONE);
                proLabels.clear();
            }
        }
        else {
            zoomBar.setVisibility(View.GONE);
            loadBanner();

            if (interstitial == null)
                loadInterstitial();
        }
    }

    Button bindButton(int id)
    {
        Button button = (Button)findViewById(id);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Returns null instead of throwing when the camera cannot be opened.
     */
    Camera openCameraDevice()
    {
        Camera camera = null;

        try
        {
            camera = Camera.open(cameraId);
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "Camera.open", ex);
        }

        return camera;
    }

    /**
     * On failure, this shows the error dialog with code -10 and leaves camera null. On success,
     * configureCamera must run first, because the layout and the new CameraPreview depend on
     * previewSize and previewBufferSize.
     */
    void openCamera()
    {
        camera = openCameraDevice();

        if (camera == null)
        {
            errorCode = -10;
            showDialog("error");
        }
        else {
            configureCamera();
            camera.setErrorCallback(this);
            flashButton.setVisibility(flashSupported ? View.VISIBLE : View.GONE);
            zoomBar.setVisibility(app.getUserDataStore().isFull() && maxZoom > 0 ? View.VISIBLE : View.GONE);
            zoomBar.setProgress(0);
            refreshLayout();

            cameraPreview = new CameraPreview(this, camera, previewSize,
                    previewBufferSize, surface.getHolder(), getResources().getDisplayMetrics().densityDpi);
            // Mirror the front camera's preview and flip upside-down images
            cameraPreview.setMirrored(cameraId == frontCameraId);
            cameraPreview.setUpsideDown(isImageFlipped(cameraId));
            cameraPreview.setOnClickListener(this);

            previewContainer.addView(cameraPreview);
        }
    }

    void showSavedScreen(String fileName, String previewPath)
    {
        Intent intent = new Intent(this, SavedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("fullPath", fileName);
        bundle.putString("previewPath", previewPath);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Combines the current rotation with the current screen shape. For example, a device rotated
     * 90 degrees with an 800x1280 display is landscape in its natural orientation.
     */
    boolean isNaturalLandscape()
    {
        int rot = getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        return ((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) && width >= height) ||
            ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) && width <= height);
    }

    void cycleFlashMode()
    {
        try
        {
            Parameters params = camera.getParameters();

            if (params != null) {
                Resources resources = getResources();
                // The index wraps around: from 2 (off) it becomes 3, which is not below the
                // length, so it returns to 0 (auto).
                flashModeIndex = ++flashModeIndex >= flashModes.length ? 0 : flashModeIndex;
                params.setFlashMode(flashModes[flashModeIndex]);
                flashButton.setBackgroundDrawable(resources.getDrawable(flashIcons[flashModeIndex]));
                camera.setParameters(params);
            }
        }
        catch (Exception ex)
        {
            Log.e("CamActivity", "setFlashMode", ex);
        }
    }

    /**
     * Reopens using the current cameraId, which onClick has just switched.
     */
    void restartCamera()
    {
        releaseCamera();
        openCamera();
    }

    /**
     * Records only the first back-facing and the first front-facing camera.
     */
    void findCameras()
    {
        int cameras = Camera.getNumberOfCameras();

        for (int i = 0; i < cameras; ++i) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == CameraInfo.CAMERA_FACING_BACK && backCameraId < 0)
                backCameraId = i;
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT && frontCameraId < 0)
                frontCameraId = i;
        }
    }

    /**
     * The preview is removed and detached from the camera before the camera is released.
     */
    void releaseCamera()
    {
        if (cameraPreview != null) {
            previewContainer.removeView(cameraPreview);
            cameraPreview.setCamera(null);
            cameraPreview = null;
        }

        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public class ShutterListener implements ShutterCallback
    {
        @Override
        public void onShutter()
        {
        }
    }

    /**
     * Used as the postview callback in takePicture. It only checks the buffer and logs.
     */
    public class BufferPictureCallback implements PictureCallback
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // Report picture data delivered in one of the preview's own buffers
            if (cameraPreview.isOwnBuffer(data))
                logError("callback_buffer");
        }
    }

    /**
     * Null data reports an error and unlocks the shutter. Otherwise the JPEG and the orientation
     * read from the sensor go to Capture, and saving runs on a new thread behind the modal
     * progress dialog. capturing stays true until onSaveFinished.
     */
    public class JpegPictureCallback implements PictureCallback
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            if (data == null)
            {
                showToast(R.string.msg_save_error);
                capturing = false;
                return;
            }

            // Hand the encoded JPEG to the native side
            Capture.setJpeg(data, sensorUpright);

            // Report picture data delivered in one of the preview's own buffers
            if (cameraPreview != null && cameraPreview.isOwnBuffer(data))
                logError("callback_buffer");

            // Save off the main thread behind a modal progress dialog
            showDialog("progress");

            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    saveCapturedImage();
                }
            }).start();
        }
    }

    /**
     * Moves the selection highlight to the tapped item and reads its index from the view tag. It
     * then applies that preset to later captures.
     */
    class PresetClickListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (selectedPresetView != null)
                selectedPresetView.setSelected(false);

            view.setSelected(true);
            selectedPresetView = view;
            presetIndex = (Integer)view.getTag();
            Capture.setParams(presets.get(presetIndex));
        }
    }

    public class ThumbnailLoader implements Runnable
    {
        @Override
        public void run()
        {
            // Render a thumbnail of each preset on the native side
            final int size = 144;
            // Renders one 144-pixel square ARGB bitmap per preset between beginThumbnails and
            // endThumbnails. The list is assigned to thumbnails only on the UI thread, just before
            // buildPresetViews reads it.
            final List<Bitmap> thumbs = new ArrayList<Bitmap>(presets.size());
            Capture.beginThumbnails(size);

            for (int i = 0; i < presets.size(); ++i)
            {
                Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Capture.getThumbnail(presets.get(i), image);
                thumbs.add(image);
            }

            Capture.endThumbnails();

            runOnUiThread(new Runnable() { @Override public void run()
            {
                thumbnails = thumbs;
                buildPresetViews();
            } });
        }
    }
}
