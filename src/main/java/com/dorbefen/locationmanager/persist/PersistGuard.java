package com.dorbefen.locationmanager.persist;

import android.content.Context;

import com.dorbefen.locationmanager.integrity.LicenseChecker;

/**
 * Lets a location go to the host's own store (a PersistEvent) only while the licence holds.
 */
public class PersistGuard {
    private static final PersistGuard instance = new PersistGuard();

    /**
     * isAllowed asks LicenseChecker on every call and keeps no result of its own.
     */
    public static PersistGuard getInstance() {
        return instance;
    }

    public boolean isAllowed(Context context) {
        return LicenseChecker.isLicensed(context);
    }
}
