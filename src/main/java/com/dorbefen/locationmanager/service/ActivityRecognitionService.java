package com.dorbefen.locationmanager.service;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last activity that the device's activity recognition reported.
 */
public class ActivityRecognitionService {
    /**
     * Null until the first detection; both the write and the read hold the class lock.
     */
    private static JSONObject lastActivity;

    /**
     * Where the activity recognition hands in each detection.
     */
    public static synchronized void onActivityDetected(String type, int confidence) {
        lastActivity = activity(type, confidence);
    }

    /**
     * The last detected activity; "unknown" until one is.
     */
    public static synchronized JSONObject getLastActivity() {
        // Without a detection each call builds a new "unknown" object with confidence -1, which is
        // never stored.
        return (lastActivity != null) ? lastActivity : activity("unknown", -1);
    }

    private static JSONObject activity(String type, int confidence) {
        JSONObject activity = new JSONObject();
        try {
            activity.put("type", type);
            activity.put("confidence", confidence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Activity not rendered: " + e.getMessage()));
        }
        return activity;
    }
}
