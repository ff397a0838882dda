// Stand-in for Play Services location's GeofencingEvent (not served): the host creates it
// with the transition, the geofences that triggered it and the location where it happened.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    /**
     * Public constructor here; Play Services gives GeofencingEvent only through fromIntent.
     */
    public GeofencingEvent(int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
