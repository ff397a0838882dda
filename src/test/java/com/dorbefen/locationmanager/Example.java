/*
 * Acts as a host app under Robolectric and reads four optional system properties. "config" is a
 * JSON object applied to TSConfig, and "geofences" is an array of geofences to save. "event"
 * describes one geofence transition, and "commands" is a command array for BridgeCommand. It then
 * waits for background work to settle and prints the log, the posted location and geofence events,
 * and every stored location.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.bridge.BridgeCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.integrity.LicenseChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what a host app does: opens the library, applies the input of the system properties
 * config, geofences, event and commands, and prints the log, the events and the stored locations.
 * Run it as the README says; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Registered on the default EventBus for the whole run.
     */
    public static class Printer {
        @Subscribe
        public void onLocation(TSLocation location) {
            System.out.println("EVENT location: " + location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("EVENT geofence: " + event.getLocation().getGeofence());
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Android log output to standard output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(context);
        System.out.println("LICENSED: " + LicenseChecker.isLicensed(context));
        Printer printer = new Printer();
        EventBus.getDefault().register(printer);

        String config = System.getProperty("config", "");
        if (!config.isEmpty()) {
            // Applied before geofences and events, so they see this configuration.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject(config));
        }
        // Each entry needs identifier, latitude, longitude and radius; a missing key throws
        // JSONException and ends the run.
        JSONArray geofences = new JSONArray(System.getProperty("geofences", "[]"));
        for (int i = 0; i < geofences.length(); i++) {
            JSONObject geofence = geofences.getJSONObject(i);
            GeofenceDAO.getInstance(context).add(new TSGeofence(geofence.getString("identifier"),
                    geofence.getDouble("latitude"), geofence.getDouble("longitude"), (float) geofence.getDouble("radius")));
        }
        String event = System.getProperty("event", "");
        // The event needs ids, latitude, longitude and transition; transition uses the Geofence
        // constants 1 ENTER, 2 EXIT and 4 DWELL.
        if (!event.isEmpty()) {
            JSONObject json = new JSONObject(event);
            List<Geofence> triggering = new ArrayList<>();
            JSONArray ids = json.getJSONArray("ids");
            for (int i = 0; i < ids.length(); i++) {
                final String id = ids.getString(i);
                // Geofence has the single method getRequestId, so a lambda returning the id serves
                // as the triggering geofence.
                triggering.add(() -> id);
            }
            Location location = new Location("gps");
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            location.setTime(System.currentTimeMillis());
            // The task keeps the device awake while the handler works; the handler receives its id
            // to stop it.
            int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
            // Constructing the handler processes the event; GeofenceEventHandlerTest sees events
            // posted as soon as the constructor returns.
            new GeofenceEventHandler(context, new GeofencingEvent(json.getInt("transition"), triggering, location), taskId);
        }
        String commands = System.getProperty("commands", "");
        if (!commands.isEmpty()) {
            BridgeCommand.enqueue(context, new JSONArray(commands));
        }
        // Wait until the commands, the sync and the background task are done.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundGeolocation.getThreadPool();
        // idle counts consecutive rounds in which the pool has no active thread and resets to 0 on
        // any busy round. The loop ends after 5 quiet rounds, each advancing the main looper 1 s
        // and sleeping 100 ms.
        for (int idle = 0; idle < 5; idle = (pool.getActiveCount() == 0) ? idle + 1 : 0) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Thread.sleep(100);
        }
        // Unregistered before the stored locations are read, so only the store is printed from
        // here on.
        EventBus.getDefault().unregister(printer);
        for (LocationModel location : BackgroundGeolocation.getLocationDAO(context).all()) {
            System.out.println("STORED: " + location.getJson());
        }
    }
}
