/*
 * Reports whether the device's GPS and network location providers are on, through one instance per
 * application context that holds the system LocationManager.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the state of the device's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and fetches the service again.
        if (instance == null || instance.context != app) {
            instance = new TSLocationManager(app);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Which providers are on now: {enabled, gps, network}.
     */
    public JSONObject getCurrentLocationProvider() {
        JSONObject provider = new JSONObject();
        try {
            // Queried afresh on every call. Example: GPS off and network on gives {enabled: true,
            // gps: false, network: true}; enabled is false only when both are off.
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            provider.put("enabled", gps || network);
            provider.put("gps", gps);
            provider.put("network", network);
        } catch (JSONException e) {
            // On failure the keys put so far are returned.
            TSLog.logger.error(TSLog.error("Provider state not read: " + e.getMessage()));
        }
        return provider;
    }
}
