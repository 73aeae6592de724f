/*
 * A plain SurfaceView that adds no behaviour of its own, so only its type tells it apart.
 */
package com.ralrarex.vintcam;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the camera previews into; CameraPreview draws the rendered frames over it.
 */
public class PreviewSurface extends SurfaceView {

    public PreviewSurface(Context context) {
        super(context);
    }
}
