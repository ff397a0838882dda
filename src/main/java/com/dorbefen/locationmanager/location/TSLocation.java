/*
 * Wraps an Android Location and renders it as JSON for storage and sync. The constructor copies
 * the moving flag and odometer from TSConfig and fixes a random uuid, so later config changes
 * leave an existing instance unchanged; only the geofence can be set afterwards. toJson builds a
 * fresh object on each call, so one made after setGeofence includes the geofence.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location with what the library knows beside it: motion state, odometer, activity,
 * provider state and, for a geofence transition, the geofence.
 */
public class TSLocation {
    private final Location location;
    private final JSONObject activity;
    private final JSONObject provider;
    /**
     * Fixed per instance: repeated toJson calls share it, but two instances built from one
     * Location do not.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final boolean isMoving;
    private final float odometer;
    private JSONObject geofence;

    public TSLocation(Context context, Location location, JSONObject activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, JSONObject activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        this.isMoving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public JSONObject getGeofence() {
        return geofence;
    }

    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A new formatter on each call, since SimpleDateFormat holds mutable state and cannot
            // be shared across threads.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // Times are written in UTC with a literal Z; a time of 0 renders as
            // 1970-01-01T00:00:00.000Z.
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The bearing is sent under the name heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());

            json.put("uuid", uuid);
            json.put("timestamp", iso.format(new Date(location.getTime())));
            json.put("is_moving", isMoving);
            json.put("odometer", odometer);
            json.put("coords", coords);
            json.put("activity", activity);
            Bundle extras = location.getExtras();
            if (extras != null) {
                JSONObject extrasJson = new JSONObject();
                for (String key : extras.keySet()) {
                    extrasJson.put(key, JSONObject.wrap(extras.get(key)));
                }
                json.put("extras", extrasJson);
            }
            // putOpt skips a null provider or geofence, leaving that key out.
            json.putOpt("provider", provider);
            json.putOpt("geofence", geofence);
        } catch (JSONException e) {
            // On failure the fields put so far are still returned.
            TSLog.logger.error(TSLog.error("Location not rendered: " + e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
