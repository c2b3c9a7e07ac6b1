/*
 * Loads, once per process, the JSON settings and the PNG images packaged in the app's assets and
 * keeps them in memory. The first getInstance call parses config.json into plain maps and lists,
 * decodes every file under images, and publishes urlApi to API as a side effect; later calls
 * return the same object. An unreadable asset ends the load with IllegalStateException instead of
 * leaving a half-filled config.
 */
package com.zenrano.radiogandharvagana;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's bundled configuration: assets/config.json (general settings, the streams under "flux"
 * and the tabs under "onglets") and the images of assets/images, by file name without ".png".
 */
public class AppConfig {
    private static AppConfig instance;
    /**
     * Top-level keys of config.json: arrays become lists of maps, other values keep the type
     * org.json gave them, and nested objects outside arrays stay JSONObject.
     */
    public final Map<String, Object> properties;
    public final Map<String, Drawable> images = new HashMap<>();

    private AppConfig(Context context) {
        AssetManager assets = context.getAssets();
        try {
            properties = toMap(new JSONObject(new String(Utils.getBytes(assets.open("config.json")), "UTF-8")));
            for (String name : assets.list("images")) {
                // The key is the name before its last dot, so "play1.png" is stored as "play1";
                // each file here needs an extension, since a name without a dot makes substring
                // throw.
                images.put(name.substring(0, name.lastIndexOf('.')), new BitmapDrawable(context.getResources(),
                        BitmapFactory.decodeStream(assets.open("images/" + name))));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("unreadable bundled config", e);
        }
        // Every API request reads this static field, so no request should run before the config is
        // loaded.
        API.urlApi = (String) properties.get("urlApi");
    }

    /**
     * Synchronized because MusicProvider's background thread and the main thread may both ask
     * first; the application context keeps the cached object from holding on to an activity.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
        }
        return instance;
    }

    // Arrays in the config hold objects: the streams and the tabs.
    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<Map<String, Object>> list = new ArrayList<>();
                // getJSONObject throws for an element that is not an object, which the constructor
                // turns into IllegalStateException.
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(toMap(((JSONArray) value).getJSONObject(i)));
                }
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }
}
