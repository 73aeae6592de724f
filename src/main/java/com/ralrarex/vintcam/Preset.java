/*
 * Holds one camera filter preset and converts it to and from JSON; getPresets reads the bundled
 * presets.json asset into a caller's list. Only name, filter, bw and free pass through JSON, while
 * size and the brightness, contrast and saturation levels, which start at 50, stay in memory.
 */
package com.ralrarex.vintcam;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preset {

    static final String TAG = "Params";
    static final boolean D = false;

    int mId;
    String mName;

    String mFilter = new String();
    boolean mBw = false;
    boolean mFree = false;

    int mWidth;
    int mHeight;
    int mBrightness = 50;
    int mContrast = 50;
    int mSaturation = 50;

    Preset() {
    }

    /**
     * Returns null instead of throwing when any of the four keys is missing or has the wrong type.
     */
    static Preset fromJson(JSONObject o) {
        Preset res = new Preset();
        try {
            res.mName = o.getString("name");
            res.mFilter = o.getString("filter");
            res.mBw = o.getBoolean("bw");
            res.mFree = o.getBoolean("free");
        } catch (Exception e) {
            Log.e(TAG, "fromJson", e);
            res = null;
        }
        return res;
    }

    static void getPresets(List<Preset> presets) {
        // New ids continue from the list's current size: with 3 presets already present and 2 in
        // the file, they get ids 3 and 4.
        int id = presets.size();
        JSONArray a = loadPresetsFile();
        if (a != null) {
            try {
                for (int i = 0; i < a.length(); i++) {
                    Preset p = Preset.fromJson(a.getJSONObject(i));
                    p.mId = id + i;
                    presets.add(p);
                }
            } catch (Exception e) {
                Log.e(TAG, "getPresets", e);
            }
        }
    }

    static JSONArray loadPresetsFile() {
        AssetManager assets = CamApplication.getInstance().getAssets();
        JSONArray a = null;
        try {
            InputStream is = assets.open("presets.json", AssetManager.ACCESS_BUFFER);
            // The \A delimiter makes next() return the whole stream at once; an empty asset makes
            // it throw, which leaves the result null.
            String json = new Scanner(is).useDelimiter("\\A").next();
            is.close();
            a = new JSONArray(json);
        } catch (Exception e) {
            Log.e(TAG, "load", e);
        }
        return a;
    }

    /**
     * Copies the JSON-backed fields but resets the three levels to 50 rather than copying them.
     */
    void set(Preset o, int id) {
        mId = id;
        mName = o.mName;
        mFilter = o.mFilter;
        mBw = o.mBw;
        mFree = o.mFree;
        mBrightness = 50;
        mContrast = 50;
        mSaturation = 50;
    }

    JSONObject toJson(String currentName) {
        JSONObject o = new JSONObject();
        try {
            // Writes the name passed in, not mName.
            o.put("name", currentName);
            o.put("filter", mFilter);
            o.put("bw", mBw);
            o.put("free", mFree);
        } catch (Exception e) {
            Log.e(TAG, "toJson", e);
        }
        return o;
    }
}
