package com.ralrarex.vintcam;

import android.app.Application;
import android.media.MediaScannerConnection;

/**
 * The application, which holds the user data store that every activity shares.
 */
public class CamApplication extends Application {

    static CamApplication instance;

    UserDataStore container;

    public static CamApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        container = new UserDataStore(this);
    }

    UserDataStore getContainer() {
        return container;
    }

    /**
     * Has the media scanner add a saved picture, so it shows in the gallery.
     */
    void scanFile(String path) {
        MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    }
}
