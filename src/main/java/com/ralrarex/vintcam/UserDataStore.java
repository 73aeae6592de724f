/*
 * Wraps a private preferences file that holds the chosen frame style, the full, rating and consent
 * flags, and session counts. Each setter writes through apply, so getters see the new value at
 * once while the disk write happens in the background.
 */
package com.ralrarex.vintcam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * User data stored in shared preferences.
 */
public class UserDataStore {
    SharedPreferences prefs;

    UserDataStore(Context context) {
        prefs = context.getSharedPreferences
                ("com.ralrarex.vintcam.userdata", Context.MODE_PRIVATE);
    }

    void setFrameStyle(int iStyle) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("frameStyle", iStyle);
        editor.apply();
    }

    void setFull(boolean full) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("full", full);
        editor.apply();
    }

    boolean isFull() {
        return prefs.getBoolean("full", false);
    }

    void setRatingRequested(boolean requested) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ratingRequested", requested);
        editor.apply();
    }

    boolean isRatingRequested() {
        return prefs.getBoolean("ratingRequested", false);
    }

    int getFrameStyle() {
        // Style 0 is returned until a style has been saved.
        return prefs.getInt("frameStyle", 0);
    }

    void setConsent(boolean consent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("consent", consent);
        editor.apply();
    }

    public int recordSession() {
        // The first call reads 0 and stores 1.
        int session = prefs.getInt("session", 0) + 1;
        long first = prefs.getLong("first", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("session", session);
        long now = System.currentTimeMillis();
        // The first timestamp is written only when none exists yet, so it keeps the time of the
        // earliest session while last moves on every call.
        if (first == 0) {
            editor.putLong("first", now);
        }
        editor.putLong("last", now);
        editor.apply();
        return session;
    }

    boolean isConsent() {
        return prefs.getBoolean("consent", false);
    }
}
