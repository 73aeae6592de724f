package com.ralrarex.lib;

import android.graphics.Bitmap;

import com.ralrarex.vintcam.Preset;

/**
 * Every method is static and takes no instance handle, so all callers share a single native
 * capture state.
 */
public class Capture
{
    // Load the native capture library and the C++ runtime it depends on
    static
    {
        // The C++ runtime must be loaded before Capture, because Capture's native code links
        // against it. Reversing the order can make loading Capture fail with an unresolved
        // dependency.
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("Capture");
    }
    
    // Life cycle
    public static native void onCreate(Object eventSink, Object assets, String basePath);
    public static native void onPause();
    public static native void onResume();
    public static native void onDestroy();
    
    // Set the preset parameters and JPEG data
    public static native void setParams(Preset params);
    public static native void setJpeg(byte data[], boolean upright);
    
    // Capture a frame
    public static native int frame(int width, int height, long time, byte data[], Bitmap bitmap, boolean first, boolean active);
    
    // Set the current frame
    public static native void setFrame(int frameStyle);
    
    // Save
    public static native int save(String filePath, boolean front, boolean flipped, String previewPath, int previewSide);
    
    // Thumbnails
    public static native void beginThumbnails(int imageSize);
    public static native void getThumbnail(Preset params, Bitmap bitmap);
    public static native void endThumbnails();

    // Frame previews
    public static native int beginFramePreviews(int imageSize);
    public static native void getFramePreview(int index, Bitmap bitmap);
    public static native void endFramePreviews();
}
