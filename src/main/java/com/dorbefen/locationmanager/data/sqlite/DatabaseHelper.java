/*
 * Creates and opens the SQLite database that LocationDAO and GeofenceDAO share, one helper per
 * application context. Locations are rows of JSON text under an autoincrement id. Geofences are
 * keyed by identifier, so a second row with the same identifier conflicts.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's database: stored locations and geofences.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "tslocationmanager.db";
    private static final int DATABASE_VERSION = 1;

    static final String LOCATIONS = "locations";
    static final String GEOFENCES = "geofences";

    private static DatabaseHelper instance;

    private final Context context;

    static synchronized DatabaseHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new DatabaseHelper(app);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted id, so ordering by id gives insertion order even
        // after syncs delete rows.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
