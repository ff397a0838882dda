/*
 * Keeps the library's settings in one in-memory JSONObject, loaded from SharedPreferences when an
 * instance is made and written back whole after each change. Getters read that object with a
 * default for each absent key, so an empty or unreadable store acts as all defaults. Every setter
 * goes through set and updateWithJSONObject, which merge the keys and save them. The getters and
 * the merge lock the instance, so no reader sees a merge half done.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings: one instance per process, kept in SharedPreferences as JSON.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSLocationManager";
    private static final String PREFS_KEY = "config";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private JSONObject data;

    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context makes a new instance, which reloads the stored settings.
        if (instance == null || instance.context != app) {
            instance = new TSConfig(app);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // A first run finds no stored key and starts from an empty object.
            data = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Stored config is unreadable: " + e.getMessage()));
            // The unreadable string stays stored until the next update overwrites it with the
            // current object.
            data = new JSONObject();
        }
    }

    /**
     * Merges the given keys into the settings and stores them.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys already present are overwritten and the others are kept; if a put throws,
                // keys merged before it remain and are still saved below.
                data.put(key, config.get(key));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Config not applied: " + e.getMessage()));
        }
        // apply writes in the background, but data is already updated, so getters see the change
        // at once.
        prefs.edit().putString(PREFS_KEY, data.toString()).apply();
    }

    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Config not applied: " + e.getMessage()));
        }
    }

    public synchronized boolean getEnabled() {
        return data.optBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /**
     * 1: track locations, 0: geofences only.
     */
    public synchronized int getTrackingMode() {
        return data.optInt("trackingMode", 1);
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return data.optBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public synchronized float getOdometer() {
        return (float) data.optDouble("odometer", 0);
    }

    public synchronized int getMaxRecordsToPersist() {
        return data.optInt("maxRecordsToPersist", -1);
    }

    public synchronized int getMaxDaysToPersist() {
        return data.optInt("maxDaysToPersist", 1);
    }

    public synchronized boolean getPersist() {
        return data.optBoolean("persist", true);
    }

    public synchronized boolean getAutoSync() {
        return data.optBoolean("autoSync", true);
    }

    public synchronized boolean getDebug() {
        return data.optBoolean("debug", false);
    }

    /**
     * The url that sync() posts the stored locations to; empty when none is set.
     */
    public synchronized String getUrl() {
        return data.optString("url", "");
    }

    /**
     * Extra parameters sent with each sync.
     */
    public synchronized JSONObject getParams() {
        JSONObject params = data.optJSONObject("params");
        // A present params object is returned as is, not copied, so a caller must copy it before
        // changing it, as sync does.
        return (params != null) ? params : new JSONObject();
    }

    /**
     * Whether persistMode lets this location be stored:
     * 2 all, 1 tracked locations only, -1 geofence locations only, 0 none.
     */
    public synchronized boolean shouldPersist(TSLocation location) {
        // Example: with persistMode 1, a location whose geofence is set is tested against mode ==
        // -1 and gives false, while one without a geofence gives true. Any value other than 2, 1
        // or -1, such as 0 or 3, stores nothing.
        int mode = data.optInt("persistMode", 2);
        if (mode == 2) {
            return true;
        }
        return (location.getGeofence() != null) ? (mode == -1) : (mode == 1);
    }
}
