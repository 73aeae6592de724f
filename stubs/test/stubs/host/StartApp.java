/*
 * The start: runs the app in Robolectric, doing the host's part and no more. It gives the camera
 * service a back and a front camera with their sizes and modes, mounts external storage with free
 * space, launches the manifest's launcher activity on a landscape display, creates the preview
 * surface, hands the camera a few preview frames and writes a PNG of the screen under target/.
 * Not part of the test run (README: mvn test -Dtest=StartApp); the tests use its host helpers.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@SuppressWarnings("deprecation")
public class StartApp {

    /** A back camera with flash and a front one without, and mounted storage with 1 GB free. */
    public static void setUpHost() {
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90, "auto,on,off");
        addCamera(1, CameraInfo.CAMERA_FACING_FRONT, 270, "off");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's StatFs counts 4096-byte blocks, so these figures give 2 GB in all and 1 GB
        // free and available, fixed here where a device reads them from its file system.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 524288, 262144, 262144);
    }

    static void addCamera(int id, int facing, int orientation, String flashModes) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Robolectric keeps each camera's parameters from one opening to the next.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        params.set("flash-mode-values", flashModes);
        params.set("picture-size-values", "640x480,1280x720,2048x1536,2592x1944");
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        camera.release();
    }

    /** The preview surface comes to exist, as the window system tells its holder's callbacks. */
    public static void createSurface(Activity activity) {
        SurfaceView surface = ReflectionHelpers.getField(activity, "surface");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Only surfaceCreated is called, whereas Android always follows it with at least one
        // surfaceChanged; code that waits for surfaceChanged does not run here.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper, to which the app's threads post, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // On a device the main looper runs by itself; here posted work runs only at this
            // idle(), polled every 5 ms for up to 20 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** An NV21 frame whose brightness rises from left to right, in the colour of u and v. */
    public static byte[] nv21(int width, int height, int u, int v) {
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (40 + 200 * x / width);
            }
        }
        for (int i = width * height; i < frame.length; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    @Test
    public void start() throws Exception {
        setUpHost();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        createSurface(activity);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(nv21(640, 480, 100, 160));
        }
        View presets = activity.findViewById(com.ralrarex.vintcam.R.id.presets);
        idleUntil(() -> presets.getHeight() > 0);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file.getAbsolutePath());
    }
}
