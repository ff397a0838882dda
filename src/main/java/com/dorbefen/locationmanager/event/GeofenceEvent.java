/*
 * Turns a geofencing transition into a location tagged with its geofence. The constructor maps the
 * transition code to an action name and attaches {identifier, action} to the given TSLocation,
 * changing it in place. getLocation returns that same object.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transition of one stored geofence; its location carries the geofence and the action.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        String action;
        // Any other transition code becomes UNKNOWN rather than failing.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = "ENTER";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = "EXIT";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = "DWELL";
                break;
            default:
                action = "UNKNOWN";
        }
        try {
            // Once this is set, TSConfig.shouldPersist counts the location as a geofence location,
            // and toJson emits a geofence key.
            location.setGeofence(new JSONObject().put("identifier", geofence.getIdentifier()).put("action", action));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Geofence not attached: " + e.getMessage()));
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
