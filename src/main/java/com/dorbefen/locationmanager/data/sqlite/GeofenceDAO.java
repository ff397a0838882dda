/*
 * Writes, reads and deletes geofences in the geofences table, one row per identifier. Each
 * getInstance call makes a new DAO over the shared helper, and the DAO keeps no other state.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * The stored geofences, by identifier.
 */
public class GeofenceDAO {
    private final DatabaseHelper helper;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(DatabaseHelper.getInstance(context));
    }

    private GeofenceDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Stores the geofence, replacing one with the same identifier.
     */
    public boolean add(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // insertWithOnConflict returns -1 on error, so true means the row was written, either new
        // or replacing the old one.
        return helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public TSGeofence find(String identifier) {
        // The column order fixes the indexes read below: latitude 0, longitude 1, radius 2.
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.GEOFENCES,
                new String[] {"latitude", "longitude", "radius"}, "identifier = ?", new String[] {identifier},
                null, null, null);
        try {
            // No row with this identifier yields null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TSGeofence(identifier, cursor.getDouble(0), cursor.getDouble(1), cursor.getFloat(2));
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes the geofence; false when none has this identifier.
     */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed; identifier is the primary key, so the count
        // is 0 or 1.
        return helper.getWritableDatabase().delete(DatabaseHelper.GEOFENCES, "identifier = ?",
                new String[] {identifier}) > 0;
    }
}
