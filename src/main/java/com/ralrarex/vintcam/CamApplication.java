/*
 * Creates the single UserDataStore when the process starts and exposes it through a static
 * instance, so every activity reaches the same store. getInstance returns null until onCreate has
 * run.
 */
package com.ralrarex.vintcam;

import android.app.Application;
import android.media.MediaScannerConnection;

/**
 * The application, which holds the user data store that every activity shares.
 */
public class CamApplication extends Application {

    static CamApplication instance;

    UserDataStore userDataStore;

    public static CamApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userDataStore = new UserDataStore(this);
    }

    UserDataStore getUserDataStore() {
        return userDataStore;
    }

    /**
     * Has the media scanner add a saved picture, so it shows in the gallery.
     */
    void scanFile(String path) {
        // The MIME types and the callback are both null, so the scanner works out the type itself
        // and nothing is told when it finishes.
        MediaScannerConnection.scanFile(this, new String[] { path }, null, null);
    }
}
