/*
 * Runs commands that arrive as JSON arrays, one at a time, against the geolocation adapter.
 * enqueue parses either a single command array or a batch of them into BridgeCommand objects held
 * in a shared static list. Whichever caller flips the draining flag starts processQueue, which
 * removes the head, stores a context and result callback on it, and submits it to the adapter's
 * thread pool. run picks a handler by name, each handler reports through the callback, and both
 * outcomes call processQueue again, so a command starts only after the previous one has reported.
 */
package com.dorbefen.locationmanager.bridge;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeCommand  implements Runnable {
    public static final String TAG = Application.decryptString("");
    private static final String CLASS_TAG = Application.decryptString("");
    /**
     * Commands waiting to run, oldest first; the list is also the lock for every read and write of
     * it in enqueue and processQueue.
     */
    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    /**
     * True while a chain of processQueue calls is working through the list; enqueue starts a new
     * chain only when it can switch this from false to true.
     */
    private static final AtomicBoolean draining = new AtomicBoolean(false);

    /**
     * Held weakly, so a queued command does not keep the context alive; getContext turns a cleared
     * reference into a CommandException.
     */
    private WeakReference<Context> contextRef;
    private String command;
    /**
     * Second element of the command array, or null when the array holds only the name; handlers
     * check its type with checkValueType.
     */
    private Object value = null;
    /**
     * Each handler reports through this, either directly or from an adapter callback, and that
     * report is what moves the queue on to the next command.
     */
    private ResultCallback callback;

    /**
     * Reads the name at index 0 and the optional argument at index 1; any later elements are
     * ignored. For example ["x", true] gives command "x" and value Boolean.TRUE. A missing or
     * unreadable name becomes a CommandException, which addCommand logs before dropping the
     * command.
     */
    private BridgeCommand(JSONArray commandWithArguments) throws CommandException {
        try {
            command = commandWithArguments.getString(0);
            if (commandWithArguments.length() > 1) {
                value = commandWithArguments.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decryptString(""));
        }
    }

    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * The stored mode must be read before setTrackingMode saves the new one. With stored mode 0,
     * tracking enabled and trackingMode 1, changeTrackingMode runs; if tracking is disabled or the
     * mode is already 1, start is called instead.
     */
    private void applyTrackingMode(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean modeChanged = (config.getTrackingMode() != trackingMode);
        config.setTrackingMode(trackingMode);

        // A delivered location counts as success; an error code becomes the failure message as its
        // decimal text.
        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // Start location-services?
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Stores the context and result callback, then runs this command on the shared thread pool.
     */
    private void execute(Context context, ResultCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        // run reads contextRef and callback, so both are set before the command is submitted.
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    public static void enqueue(Context context, JSONArray commandWithArguments) {
        synchronized (pendingCommands) {
            try {
                // A first element that is itself a JSONArray marks a batch such as [["a", 1],
                // ["b"]], and each inner array is added in order; otherwise the whole array is one
                // command such as ["a", 1]. An empty array makes get(0) throw, and a non-array
                // item in a batch ends the loop but keeps the commands already added; both cases
                // are only logged.
                if (commandWithArguments.get(0).getClass() == JSONArray.class) {
                    for (int i = 0, j= commandWithArguments.length(); i < j; i++) {
                        JSONArray nextCommand = commandWithArguments.getJSONArray(i);
                        addCommand(nextCommand);
                    }
                } else {
                    addCommand(commandWithArguments);
                }
            } catch (JSONException e) {
                TSLog.logger.error(
                    TSLog.error(
                        Application.decryptString("") + e.getMessage()
                    )
                );
            }
        }
        // Only one drain of the queue runs at a time.
        if (draining.compareAndSet(false, true)) {
            // A drain that is already running picks up the new commands, because it rereads the
            // list before each step.
            processQueue(context);
        }
    }

    /**
     * Compares the exact runtime class, so a value of a different type fails even if it could be
     * converted: with Boolean.class required, Integer 1 is rejected. A null value, from an array
     * with no second element, fails with its own message.
     */
    private void checkValueType(Class<?> reqType) throws CommandException {
        if (value == null) {
            throw new CommandException(
                    command +
                            Application.decryptString("") + reqType +
                            Application.decryptString(""));
        }
        if (value.getClass() != reqType) {
            throw new CommandException(
                    command +
                            Application.decryptString("") + reqType +
                            Application.decryptString("") + value.getClass().toString());
        }
    }

    /**
     * Called while enqueue holds the list lock. A command that cannot be parsed is logged and
     * never reaches the queue.
     */
    private static void addCommand(JSONArray nextCommand) {
        try {
            pendingCommands.add(new BridgeCommand(nextCommand));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private void changePace() throws CommandException {
        checkValueType(Boolean.class);
        Context context = getContext();
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);
        boolean isMoving = (Boolean)value;
        // The adapter is asked to change pace only when the requested state differs from the
        // stored one; a matching state succeeds at once without calling it.
        if (config.getIsMoving() != isMoving) {
            bg.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onFailure(new CommandException(error));
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Each call starts at most one command and returns; the next call comes from that command's
     * result callback, and failures are logged before the queue continues. The flag is cleared
     * under the same lock enqueue uses for adding, so a new command is either taken here or finds
     * the flag false and starts a fresh drain.
     */
    private static void processQueue(final Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }
            BridgeCommand command = pendingCommands.remove(0);
            command.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    processQueue(context);
                }
                @Override
                public void onFailure(CommandException e) {
                    TSLog.logger.error(TSLog.error(e.toString() + Application.decryptString("")), e);
                    processQueue(context);
                }
            });
        }
    }

    private void updateConfig() throws CommandException {
        checkValueType(JSONObject.class);
        // The whole object goes to the config in one call, and success is reported as soon as that
        // call returns.
        TSConfig.getInstance(getContext()).updateWithJSONObject((JSONObject)value);
        callback.onSuccess();
    }

    /**
     * The JSONObject argument is only validated: a correctly typed value still ends in failure,
     * while a wrong type fails earlier in checkValueType.
     */
    private void rejectObjectCommand() throws CommandException {
        checkValueType(JSONObject.class);
        callback.onFailure(new CommandException(Application.decryptString("")));
    }

    /**
     * Same pattern as rejectObjectCommand, but the argument must be a JSONArray.
     */
    private void rejectArrayCommand() throws CommandException {
        checkValueType(JSONArray.class);
        callback.onFailure(new CommandException(Application.decryptString("")));
    }

    private void removeGeofence() throws CommandException {
        checkValueType(String.class);
        Context context = getContext();
        String identifier = String.valueOf(value);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Each element is converted with toString, so numbers are accepted as identifiers: ["home", 5]
     * gives "home" and "5". A failed element read becomes a CommandException that run reports as a
     * failure.
     */
    private void removeGeofences() throws CommandException {
        checkValueType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray jsonIdentifiers = (JSONArray) value;
            for (int i = 0, len = jsonIdentifiers.length(); i < len; i++) {
               identifiers.add(jsonIdentifiers.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Requires a string argument, used as the upload URL; the query comes from SQLQuery.create()
     * with no further settings applied here.
     */
    private void uploadLog() throws CommandException {
        checkValueType(String.class);
        String url = String.valueOf(value);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Handlers call this before touching the adapter; if the context has been collected, run
     * catches the thrown CommandException and reports it as a failure.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decryptString(""));
        }
        return context;
    }

    /**
     * Matches the name case-insensitively against fixed names in order, and the first match wins;
     * two names share applyTrackingMode with modes 1 and 0. An unknown name fails with the name in
     * its message, and any CommandException a handler throws is passed to the callback, so the
     * drain still continues.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.decryptString("") + command + Application.decryptString("") + value + Application.decryptString(""));

        try {
            if (command.equalsIgnoreCase(Application.decryptString(""))) {
                stopTracking();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                applyTrackingMode(1);
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                applyTrackingMode(0);
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                rejectObjectCommand();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                rejectArrayCommand();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.decryptString(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException(Application.decryptString("") + command));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Non-static inner exception that keeps its text in its own field; toString adds a prefix, and
     * the log calls in this class print that form.
     */
    class CommandException extends Exception {
        private String message;

        CommandException(String msg) {
            message = msg;
        }

        @NonNull
        @Override
        public String toString() {
            return Application.decryptString("") + message;
        }
    }

    /**
     * Receives one command's result; the processQueue implementation starts the next command on
     * either outcome.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException e);
    }
}
