/*
 * Handles one geofencing event from Google Play services as soon as the handler is constructed. It
 * logs the transition, adds odometer and battery extras to the triggering location and posts that
 * location on the default EventBus. Then, for each triggering geofence that has a stored record,
 * it builds a GeofenceEvent, persists its location and posts the event. The background task
 * identified by taskId is stopped through stopTaskDelayed once a persistence path finishes, or
 * later from the sync callback when auto-sync runs.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.persist.PersistGuard;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    /**
     * Prefix joined to the debug message logged when the delayed task stop runs.
     */
    public static String tag = Application.decode("");

    /**
     * Used for config, DAO and battery lookups; taskId names the background task that
     * stopTaskDelayed ends.
     */
    private Context context;
    private int taskId;

    /**
     * The constructor does all the work synchronously, so creating the object is the same as
     * handling the event.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    /**
     * Posting to the main looper runs the stop on the main thread after delay milliseconds,
     * whatever thread calls this; each call schedules its own stop for the same taskId.
     */
    private void stopTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(tag + Application.decode(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Reuses the location's bundle, or creates one when it has none, and writes it back at the end
     * so later getExtras calls see these values.
     */
    private void addDeviceExtras(Location location) {
        Bundle extras           = location.getExtras();
        TSConfig config         = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decode(""), Application.decode(""));
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Battery percentage and charging state
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decode("")));
        // Registering a null receiver for a sticky broadcast returns the last battery Intent
        // without subscribing; it can be null, so battery extras are then skipped.
        if (batteryIntent != null) {
            int level   = batteryIntent.getIntExtra(Application.decode(""), -1);
            int scale   = batteryIntent.getIntExtra(Application.decode(""), -1);
            // Stored as a fraction rather than a percent: level 45 with scale 100 gives 0.45.
            float percentage = (float) level / scale;
            extras.putFloat(Application.decode(""), percentage);
            int batteryStatus   = batteryIntent.getIntExtra(Application.decode(""), -1);
            // A full battery status counts as charging as well as an actively charging one.
            boolean isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.decode(""), isCharging);
        }

        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String transition = Application.decode("");
        String audioFeedbackEvent = "";

        // A transition code matching no case leaves both strings at their initial values.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                audioFeedbackEvent = Application.decode("");
                transition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                audioFeedbackEvent = Application.decode("");
                transition = Application.decode("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                audioFeedbackEvent = Application.decode("");
                transition = Application.decode("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, audioFeedbackEvent);

        // Builds one boxed log block: a header with the transition, then one row per triggering
        // geofence request id.
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decode("") + transition));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());

        Location location = event.getTriggeringLocation();
        addDeviceExtras(location);
        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);

        TSLocationManager tsLocationManager = TSLocationManager.getInstance(context);
        Bundle extras = location.getExtras();

        // The current moving state and odometer from config are written into the same bundle as
        // the device extras.
        extras.putBoolean(Application.decode(""), config.getIsMoving());
        extras.putFloat(Application.decode(""), config.getOdometer());

        // Post the triggering location.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), tsLocationManager.getCurrentLocationProvider());
        // The plain location is posted once, before any per-geofence events.
        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Get our record for DAO
            TSGeofence rec = dao.find(geofence.getRequestId());
            if (rec == null) {
                TSLog.logger.error(Application.decode("") + geofence.getRequestId());
            } else {
                // Create TSLocation
                TSLocation geofenceLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

                GeofenceEvent geofenceEvent = new GeofenceEvent(event, rec, geofenceLocation);
                // The location is persisted before the event is posted.
                persistLocation(geofenceEvent.getLocation());
                EventBus.getDefault().post(geofenceEvent);
            }
        }
    }

    /**
     * Chooses one persistence route. Each route schedules the task stop either directly or through
     * the sync callback.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        // Nothing is stored when config rejects this location or the record limit is zero.
        if (!config.shouldPersist(tsLocation) || (config.getMaxRecordsToPersist() == 0)) {
            stopTaskDelayed(1000L);
            return;
        }

        // When something subscribes to PersistEvent, storing is handed to it, gated by
        // PersistGuard; a refusal is only logged.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PersistGuard.getInstance().isAllowed(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                String msg = TSLog.warn(Application.decode(""));
                TSLog.logger.warn(msg);
            }
        } else {
            // No PersistEvent subscriber: persist to the local database.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskDelayed(1000L);
                return;
            }

            // Persist the location
            boolean result = BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
            if (!result) {
                TSLog.logger.error(TSLog.error(Application.decode("") + tsLocation));
            } else {
                // With auto-sync on, the stop is scheduled from the callback, and the return skips
                // the immediate stop below.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000L);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000L);
                        }
                    });
                    return;
                }
            }
        }

        // Reached after every route that neither returned early nor started a sync.
        stopTaskDelayed(1000L);
    }
}
