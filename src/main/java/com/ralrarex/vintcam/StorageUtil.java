/*
 * Static helpers for shared external storage: whether it is mounted, how much space is free, and
 * the app's folder under Pictures.
 */
package com.ralrarex.vintcam;

import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class StorageUtil {
    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    static float getFreeSpaceMb() {
        float freeSpaceMb = 0;
        try {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            float availableBlocks = (float) fs.getAvailableBlocks();
            // Multiplying in float avoids int overflow; 1000 blocks of 4096 bytes gives 4096000 /
            // 1048576, about 3.9 MB. Any failure returns 0.
            freeSpaceMb = (availableBlocks * fs.getBlockSize()) / 1048576.0f;
        } catch (Exception e) {
            Log.e("Util", "StatFs", e);
        }
        return freeSpaceMb;
    }

    static String getOutputPath() {
        Resources res = CamApplication.getInstance().getResources();
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // Yields the public Pictures path followed by a folder named after the app.
        return String.format("%s/%s", path, res.getString(R.string.app_name));
    }
}
