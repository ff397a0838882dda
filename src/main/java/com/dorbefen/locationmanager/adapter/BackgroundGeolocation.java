/*
 * Exposes tracking control, geofence removal, log clearing and location sync to the host, while
 * settings live in TSConfig, locations and geofences in the DAOs and the log in TSLog. Every
 * operation but sync reports through its callback before returning. sync does so only when no url
 * is set; otherwise it runs the upload on the shared pool, one sync at a time per instance, and
 * calls back from that pool thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking state, geofences, the log and sync.
 */
public class BackgroundGeolocation {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Keying on the application context gives an activity and the app the same instance. A new
     * one, which runs TSLog.init again, arises only when that context object differs.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BackgroundGeolocation(app);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // init detaches any earlier log store first, so a new instance does not make events be
        // written twice.
        TSLog.init(context);
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * Disables tracking and stops the location updates.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("Cannot change pace while tracking is disabled");
            return;
        }
        // TSLocation copies this flag when it is built, so only locations created after this call
        // carry the new value.
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence " + identifier);
        }
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        List<String> missing = new ArrayList<>();
        for (String identifier : identifiers) {
            // Every identifier is tried even after a miss, and deletions already made stay.
            // Example: ["a", "b", "a"] with only "a" stored deletes "a" and fails with "No
            // geofences [b, a]", because the repeated "a" no longer exists. An empty list
            // succeeds.
            if (!dao.destroy(identifier)) {
                missing.add(identifier);
            }
        }
        if (missing.isEmpty()) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofences " + missing);
        }
    }

    public void destroyLog(TSCallback callback) {
        if (TSLog.destroyLog(context)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Log not destroyed");
        }
    }

    /**
     * Posts the stored locations with the config's params to its url, off the caller's thread;
     * on success deletes them and hands them to the callback.
     */
    public void sync(final TSSyncCallback callback) {
        final TSConfig config = TSConfig.getInstance(context);
        final String url = config.getUrl();
        // getUrl yields an empty string when no url is set; the failure is then reported at once,
        // on the caller's thread.
        if (url.isEmpty()) {
            callback.onFailure("No url to sync to");
            return;
        }
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // One sync at a time, so that no location is sent twice.
                synchronized (BackgroundGeolocation.this) {
                    // The url was read when sync was called, but the params are read here, at
                    // upload time.
                    String error = upload(url, config.getParams(), callback);
                    // A null result means upload has already called onSuccess; a failure is logged
                    // as a warning and then reported.
                    if (error != null) {
                        TSLog.logger.warn(TSLog.warn(error));
                        callback.onFailure(error);
                    }
                }
            }
        });
    }

    // Returns the error, or null once the callback has the sent locations.
    private String upload(String url, JSONObject params, TSSyncCallback callback) {
        LocationDAO dao = getLocationDAO(context);
        // Snapshot of all readable rows, oldest first; rows that fail to parse are skipped by
        // all() and so are neither sent nor deleted.
        List<LocationModel> locations = dao.all();
        try {
            // With an empty store no request is made, and the callback still gets success with an
            // empty list.
            if (!locations.isEmpty()) {
                JSONArray array = new JSONArray();
                for (LocationModel location : locations) {
                    array.put(location.getJson());
                }
                // Copying params through its string form keeps the put of "location" off the
                // config's own object; a "location" key in params is overwritten.
                JSONObject body = new JSONObject(params.toString()).put("location", array);
                int status = Http.post(url, "application/json", body.toString());
                if (!Http.isSuccess(status)) {
                    return "Sync failed: HTTP " + status;
                }
                // Only the snapshotted ids are deleted, so locations stored during the upload
                // remain for the next sync; on any failure above every row stays.
                dao.destroyAll(locations);
            }
        } catch (IOException | JSONException e) {
            // A failed request or JSON build returns its message, and the store is left untouched.
            return "Sync failed: " + e.getMessage();
        }
        callback.onSuccess(locations);
        return null;
    }
}
