/*
 * Drives GeofenceEventHandler with an ENTER at the saved geofence "home" together with the unsaved
 * id "nowhere". The tests check what the default EventBus receives and what is stored. They also
 * check when the task's wake lock is released, how persist settings keep the location out, how
 * autoSync posts to a local HTTP server, and that PersistEvent subscribers receive nothing without
 * a licence. Both subscriber classes append to one shared list in arrival order.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Tests check entries by index, so the arrival order matters.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Only the autoSync test creates it; tearDown stops it.
     */
    private HttpServer server;

    /**
     * Inner, not static, so the subscriber can add to this test's list.
     */
    public class Collector {
        @Subscribe
        public void onLocation(TSLocation location) {
            posted.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            posted.add(event);
        }
    }

    public class PersistSubscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            posted.add(event);
        }
    }

    private final Collector collector = new Collector();

    @Before
    public void setUp() throws Exception {
        BackgroundGeolocation.getInstance(context);
        // The coordinates match those enter() uses for its fix.
        GeofenceDAO.getInstance(context).add(new TSGeofence("home", 52.52, 13.40, 100));
        GeofenceDAO.getInstance(context).add(new TSGeofence("work", 52.50, 13.45, 200));
        EventBus.getDefault().register(collector);
    }

    @After
    public void tearDown() {
        // Each test gets a new instance, so unregistering keeps earlier collectors from piling up
        // on the default bus.
        EventBus.getDefault().unregister(collector);
        if (server != null) {
            server.stop(0);
        }
    }

    // An ENTER at "home" and an unknown id; returns the task's wake lock.
    private PowerManager.WakeLock enter() {
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        location.setTime(System.currentTimeMillis());
        // "nowhere" is not saved, so the handler logs an error for it.
        List<Geofence> geofences = Arrays.<Geofence>asList(() -> "home", () -> "nowhere");
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // Taken right after startBackgroundTask, so this is the task's lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        new GeofenceEventHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, geofences, location), taskId);
        return wakeLock;
    }

    private List<LocationModel> stored() {
        return BackgroundGeolocation.getLocationDAO(context).all();
    }

    // Runs the main looper until the task's wake lock is released.
    private void awaitRelease(final PowerManager.WakeLock wakeLock) throws Exception {
        TestSupport.await(() -> {
            // Each poll advances the main looper 1 s; await fails after 10 s.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            return !wakeLock.isHeld();
        });
    }

    @Test
    public void enterPostsEventsStoresLocationAndStopsTask() throws Exception {
        // With autoSync off, no HTTP request is made.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject("{\"autoSync\": false}"));
        PowerManager.WakeLock wakeLock = enter();

        // The location, then the geofence event; "nowhere" posts nothing.
        assertEquals(2, posted.size());
        assertTrue(posted.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) posted.get(1);
        assertEquals("home", event.getLocation().getGeofence().getString("identifier"));
        assertEquals("ENTER", event.getLocation().getGeofence().getString("action"));
        assertTrue(TestSupport.log(context).contains(" ERROR nowhere"));
        assertEquals(1, stored().size());
        assertEquals("home", stored().get(0).getJson().getJSONObject("geofence").getString("identifier"));

        // The lock is still held when the constructor returns and is released only after the main
        // looper advances.
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void persistGatesKeepLocationOutAndStillStopTask() throws Exception {
        // persistMode 1 stores tracked locations only; then persist off; then no records at all.
        for (String config : new String[] {"{\"persistMode\": 1}", "{\"persistMode\": 2, \"persist\": false}",
                "{\"persist\": true, \"maxRecordsToPersist\": 0}"}) {
            // The three configs are applied in turn, each followed by an ENTER.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject(config));
            PowerManager.WakeLock wakeLock = enter();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            // The task is stopped even when nothing is stored.
            assertFalse(wakeLock.isHeld());
        }
        assertTrue(stored().isEmpty());
        // Each ENTER still posts its location and the geofence event.
        assertEquals(6, posted.size());
        assertTrue(posted.get(5) instanceof GeofenceEvent);
    }

    @Test
    public void autoSyncPostsStoredLocationsAndDeletesThemOnlyOnSuccess() throws Exception {
        final List<String> bodies = new CopyOnWriteArrayList<>();
        // Starts at 500 so that the first sync fails.
        final AtomicInteger status = new AtomicInteger(500);
        // Port 0 picks a free port, which the url below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The \A delimiter reads the whole body as one token.
                bodies.add(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            }
            // -1 sends no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        // autoSync is not set here, yet the test expects a post after each ENTER.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                .put("params", new JSONObject().put("device", "test-device")));

        // The server fails: the location stays.
        awaitRelease(enter());
        assertEquals(1, bodies.size());
        // After the 500 response, the posted location stays stored.
        assertEquals(1, stored().size());

        // The server accepts: both stored locations go with the params, and are deleted.
        status.set(200);
        // The kept location and the new one make 2 records, sent in one body.
        awaitRelease(enter());
        JSONObject body = new JSONObject(bodies.get(1));
        // params appear at the top level of the body, next to the "location" array.
        assertEquals("test-device", body.getString("device"));
        assertEquals(2, body.getJSONArray("location").length());
        assertEquals("home", body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence").getString("identifier"));
        // The 200 response deletes every record that was sent.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void persistSubscriberGetsNothingWithoutLicence() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // This is the only test where a PersistEvent subscriber is registered during the
            // ENTER.
            enter();
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        for (Object event : posted) {
            assertFalse(event instanceof PersistEvent);
        }
        // Exactly one warning is expected in the log.
        assertEquals(1, TestSupport.count(TestSupport.log(context), " WARN "));
        // With the subscriber present and no licence, neither the store nor the subscriber
        // receives the location.
        assertTrue(stored().isEmpty());
    }
}
