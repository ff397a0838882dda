/*
 * Keeps the device awake for tasks identified by number. The singleton's startBackgroundTask
 * acquires a partial wake lock with no timeout and maps the next id to it. stopBackgroundTask
 * removes that id and releases its lock. Both methods lock the instance, so the counter and map
 * change together.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a task runs: each task holds a partial wake lock until it is stopped.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /**
     * Starts a task and returns its id.
     */
    public synchronized int startBackgroundTask(Context context) {
        // Pre-increment, so the first id is 1 and an id is not handed out twice.
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TSLocationManager:task-" + taskId);
        // There is no timeout, so the lock stays held until stopBackgroundTask receives this id.
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // Removing first means a repeated stop with the same id only logs a warning.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock == null) {
            TSLog.logger.warn(TSLog.warn("No background task " + taskId));
            return;
        }
        // Releasing a lock that is not held would throw.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
