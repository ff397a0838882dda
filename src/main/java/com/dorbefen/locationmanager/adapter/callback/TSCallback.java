/*
 * Reports an operation's outcome: success, or failure with a message.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
