/*
 * Holds a title and a message, both fixed at construction and read back by the getters.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings' licence check fails.
 */
public class SettingsFailureEvent {
    private final String title;
    private final String message;

    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
