/*
 * Runs device location updates. start marks tracking enabled in TSConfig and registers one GPS
 * listener, replacing any earlier listener because requestUpdates calls stop first. The static
 * listener field holds the current registration, and stop and requestUpdates both lock on the
 * class. The first fix each listener receives goes to the caller's callback. Each later fix is
 * stored only when TSConfig's tracking mode is 1, persist is on and shouldPersist accepts the fix.
 * If registration is refused, the callback gets ERROR_LOCATION_REFUSED and no listener is kept.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Location updates from the device: the first fix goes to the caller's callback,
 * later fixes are stored while the tracking mode is 1 (locations).
 */
public class TrackingService {
    /**
     * Passed to onError when requestLocationUpdates throws.
     */
    public static final int ERROR_LOCATION_REFUSED = 1;

    /**
     * Minimum time between updates that is requested from the provider; the minimum distance is 0.
     */
    private static final long INTERVAL_MS = 1000L;

    /**
     * The one registered listener, or null; stop removes it and sets it back to null.
     */
    private static LocationListener listener;

    public static void start(Context context, TSLocationCallback callback) {
        // Enabled is set before registration and is not reset if registration is refused.
        TSConfig.getInstance(context).setEnabled(true);
        // The listener captures this context and is kept in a static field, so the application
        // context is passed rather than the caller's.
        requestUpdates(context.getApplicationContext(), callback);
    }

    /**
     * The mode is only logged here; each stored fix is checked against the mode read from
     * TSConfig.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSLog.logger.info("Tracking mode changed to " + trackingMode);
        start(context, callback);
    }

    /**
     * Stops the location updates.
     */
    public static synchronized void stop(Context context) {
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
            // Clearing the field makes a second stop do nothing.
            listener = null;
        }
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static synchronized void requestUpdates(final Context context, final TSLocationCallback callback) {
        // Without this, each start would add another listener; BridgeCommandTest expects exactly
        // one.
        stop(context);
        LocationListener next = new LocationListener() {
            // Each listener has its own flag, so every start hands its first fix to its own
            // callback.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                // Before any detection, the activity attached is {"type": "unknown", "confidence":
                // -1}.
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                        TSLocationManager.getInstance(context).getCurrentLocationProvider());
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                    return;
                }
                TSConfig config = TSConfig.getInstance(context);
                if (config.getTrackingMode() == 1 && config.getPersist() && config.shouldPersist(tsLocation)) {
                    BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
                }
            }
        };
        try {
            // Delivering on the main looper keeps onLocationChanged, and so the first flag, on a
            // single thread.
            locationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, next,
                    Looper.getMainLooper());
            // Set only after registration succeeds, so a refused request leaves nothing for stop
            // to remove.
            listener = next;
        } catch (SecurityException | IllegalArgumentException e) {
            TSLog.logger.error(TSLog.error("Location updates refused: " + e.getMessage()));
            callback.onError(ERROR_LOCATION_REFUSED);
        }
    }
}
