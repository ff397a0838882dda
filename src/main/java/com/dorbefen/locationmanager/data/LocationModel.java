/*
 * Pairs a locations-table id with the row's parsed JSON; the id lets destroyAll delete exactly the
 * rows a sync read.
 */
package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A stored location row.
 */
public class LocationModel {
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
