package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and body to the user; run it on the main thread.
 */
public class ErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String body;

    public ErrorNotifier(Context context, String title, String body) {
        this.context = context;
        this.title = title;
        this.body = body;
    }

    @Override
    public void run() {
        // A Toast needs a thread with a Looper, so this runs on the main thread; the title and
        // body share one long toast, one line each.
        Toast.makeText(context, title + "\n" + body, Toast.LENGTH_LONG).show();
    }
}
