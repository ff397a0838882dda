/*
 * Beeps for debugging only while TSConfig's debug flag is on. One shared instance lazily makes a
 * single ToneGenerator on the notification stream at full volume and reuses it.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Audible feedback for debugging: a short tone per event while the config's debug setting is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    private ToneGenerator toneGenerator;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public synchronized void debug(Context context, String sound) {
        // The flag is checked on each call, so turning debug on or off applies at the next event.
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        TSLog.logger.debug("Debug sound: " + sound);
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        // A 150 ms beep; the sound name only goes to the log, so every call plays the same tone.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
