/*
 * Immutable value of identifier, centre latitude and longitude, and radius. GeofenceDAO stores
 * these four fields as one row and rebuilds the object from them in find.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * A circular region that the host registers, known by its identifier.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
