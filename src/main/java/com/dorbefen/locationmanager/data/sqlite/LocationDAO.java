/*
 * Keeps locations as JSON text in the locations table for sync. persist stores a TSLocation's
 * toJson, and all reads every row back, oldest first, as LocationModels. destroyAll deletes a
 * given list by id, so only rows that were read get removed.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, oldest first.
 */
public class LocationDAO {
    private final DatabaseHelper helper;

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(DatabaseHelper.getInstance(context));
    }

    private LocationDAO(DatabaseHelper helper) {
        this.helper = helper;
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 on error, so false means nothing was stored.
        return helper.getWritableDatabase().insert(DatabaseHelper.LOCATIONS, null, values) != -1;
    }

    public List<LocationModel> all() {
        List<LocationModel> result = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.LOCATIONS, new String[] {"id", "json"},
                null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                try {
                    result.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Stored location " + cursor.getLong(0) + " is unreadable"));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void destroyAll(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The deletes run in one transaction: if one throws, endTransaction rolls them all back
        // and the list stays stored.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                // An id no longer present deletes nothing and raises no error.
                db.delete(DatabaseHelper.LOCATIONS, "id = ?", new String[] {String.valueOf(location.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
