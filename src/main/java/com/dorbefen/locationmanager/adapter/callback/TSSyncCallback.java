/*
 * Receives the locations a sync sent, possibly none, or the failure message.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);
    void onFailure(String error);
}
