/*
 * Exercises BridgeCommand's queue and TrackingService under Robolectric. One test checks that a
 * batch of commands stops tracking, logs one error per bad entry, and lets a later batch run
 * again. The other test feeds three GPS fixes into the shadow LocationManager and checks that the
 * callback receives the first and the store receives the rest.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.bridge.BridgeCommand;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queueRunsStopLogsFailuresAndRunsAgain() throws Exception {
        BackgroundGeolocation.getInstance(context);
        final TSConfig config = TSConfig.getInstance(context);
        TrackingService.start(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
            }
            @Override
            public void onError(Integer errorCode) {
            }
        });
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(config.getEnabled());
        // start registers exactly one listener with the LocationManager.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        // The test polls the log rather than assuming the commands have run when enqueue returns.
        BridgeCommand.enqueue(context, new JSONArray("[[\"\"], [\"bogus\"], []]"));
        TestSupport.await(() -> TestSupport.log(context).contains(" ERROR ‼️  bogus"));
        // The batch is expected to leave tracking disabled and its listener removed.
        assertFalse(config.getEnabled());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // The empty entry and the unknown command: two errors.
        assertEquals(2, TestSupport.count(TestSupport.log(context), " ERROR "));

        // The queue drained: a later enqueue runs again.
        BridgeCommand.enqueue(context, new JSONArray("[\"again\"]"));
        TestSupport.await(() -> TestSupport.log(context).contains(" ERROR ‼️  again"));

        // An empty array is logged and nothing runs.
        config.updateWithJSONObject(new JSONObject("{\"enabled\": true}"));
        BridgeCommand.enqueue(context, new JSONArray());
        // 2 errors from the first batch, 1 for "again" and 1 for the empty array make 4. No wait
        // comes first, so the empty array must be logged before enqueue returns.
        assertEquals(4, TestSupport.count(TestSupport.log(context), " ERROR "));
        // Gives a wrongly queued command time to run and disable tracking.
        Thread.sleep(200);
        assertTrue(config.getEnabled());
    }

    @Test
    public void trackingHandsFirstFixToCallbackAndStoresLaterOnes() {
        final List<TSLocation> fixes = new ArrayList<>();
        TrackingService.start(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                fixes.add(location);
            }
            @Override
            public void onError(Integer errorCode) {
            }
        });
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(52.5 + i);
            // Elapsed times are 0, 2 and 4 s.
            location.setElapsedRealtimeNanos(i * 2000000000L);
            shadowOf(locationManager).simulateLocation(location);
        }
        // The listener delivers on the main looper, so the fixes arrive only when it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        // 3 fixes minus the 1 handed to the callback leave 2 stored; this relies on the default
        // config storing tracked fixes.
        assertEquals(2, BackgroundGeolocation.getLocationDAO(context).all().size());
    }
}
