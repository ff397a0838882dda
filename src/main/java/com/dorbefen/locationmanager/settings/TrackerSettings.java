/*
 * Keeps the tracker's settings as static fields, each described by a Message entry in settingsList
 * that gives its name, type, default, optional label and optional minimum. loadFromJson walks that
 * list, parses the matching keys from a JSON object, raises each to its minimum, passes it through
 * the labelled converter, assigns the same-named static field by reflection and writes the parsed
 * value to SharedPreferences. persistDefaults does the same with defaults, and toJsonObject reads
 * stored values back into JSON. Every preference method dereferences prefs, so prefs must be set
 * before they run. A license step hashes the package name with fixed strings, compares the result
 * to a manifest meta-data value and, on mismatch, logs and posts a SettingsFailureEvent.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.integrity.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the tracker settings, keeps them in SharedPreferences, applies JSON config
 * and checks the license key from the manifest meta-data.
 */
@SuppressWarnings("unused")
public class TrackerSettings {

    public static final String EMPTY_KEY                = "";
    public static final String EMPTY_ID                 = "";
    public static final int MAX_RETRY_COUNT = 5;

    public static final int STATUS_UNKNOWN = -1;
    public static final boolean PERSIST_DEFAULT = true;
    public static final int INVALID_ID = -1;
    public static final boolean FORCE_UPDATE = true;
    public static final int LOCATION_TYPE_NONE = 0;
    public static final boolean HEADLESS_DEFAULT = false;
    public static final boolean OVERRIDE_SETTINGS = false;
    public static final boolean TRACKING_DEFAULT = false;
    public static final boolean DEFAULT_OFF = false;
    public static final boolean DISABLED = false;
    public static final Float FULL_PERCENT = 100f;
    public static final boolean IS_PRODUCTION = true;
    public static final long NO_DELAY = 0;
    public static final int MIN_ACCURACY = 25;
    public static final int ACCURACY_LEVEL = 3;
    public static final int PRIORITY_NONE = -1;
    public static final long SECOND_MS = 1000;
    public static final long TEN_SECONDS_MS = 10 * SECOND_MS;
    public static final long ONE_SECOND_MS = 1 * SECOND_MS;
    public static final long MIN_INTERVAL = 5;
    public static final float MAX_PERCENT = 100.0f;
    public static final long UPDATE_INTERVAL = TEN_SECONDS_MS;
    public static final int PERCENT_THRESHOLD = 75;
    public static final boolean SYNC_ON_START = false;
    public static final int MIN_VALUE = 0;

    public static final String DEFAULT_KEY = Application.xhuqEiF("");
    public static final String DEFAULT_PREFIX = Application.xhuqEiF("");
    public static final String DEFAULT_SUFFIX = Application.xhuqEiF("");

    public static final String EMPTY_TAG = "";
    public static final boolean IS_TEST = false;
    public static final String CONFIG_TAG = Application.xhuqEiF("");
    public static final boolean IS_ENABLED_DEFAULT = false;
    public static final String PREFS_NAME = Application.xhuqEiF("");
    public static final String EMPTY_SUFFIX         = "";
    public static final String EMPTY_PREFIX         = "";
    public static final String HASH_ALGORITHM       = Application.xhuqEiF("");
    public static final String EMPTY_VALUE          = "";
    public static final String ENCODING_NAME        = Application.xhuqEiF("");

    private static final String SECRET_SEED = Application.xhuqEiF("");

    public static final Float DEFAULT_DISTANCE                   = 10F;
    public static final Integer DEFAULT_HEARTBEAT               = 60;
    public static final Float DEFAULT_SCALE                      = 1F;
    public static final Integer DEFAULT_ACCURACY                = MIN_ACCURACY;
    public static final Boolean DEFAULT_ENABLED = IS_ENABLED_DEFAULT;
    public static final Integer DEFAULT_COUNT                   = 0;
    public static final Integer DEFAULT_TIMEOUT                 = 60000;
    public static final Integer DEFAULT_RETRIES                 = DEFAULT_COUNT;
    public static final String UNSET_VALUE                          = null;
    public static final int PRIORITY_HIGH = 1;

    /**
     * Starts as DEFAULT_ENABLED, which is false, and isForceStop unboxes it.
     */
    public static Boolean forceStop                     = DEFAULT_ENABLED;

    /**
     * The boxed settings fields below start as null, so a getter that unboxes one throws
     * NullPointerException until loadFromJson or persistDefaults has assigned it.
     */
    public static Integer retryCount;
    public static String primaryUrl;
    public static String fallbackUrl;
    public static Boolean headless;
    public static Integer speedThreshold;
    public static String tokenType;
    public static Long stopDetectionDelay;
    public static Boolean fastestLocation;
    public static Boolean geofencingEnabled;
    public static String syncUrl;
    public static final String EXTRA_HEADLESS              = Application.xhuqEiF("");
    /**
     * Set by verifyLicense from isDebuggable, then read by logFailure to choose which title and
     * message are reported.
     */
    private static boolean isDebugInstall               = false;
    public static Integer syncLimit;
    /**
     * This flag, settingsLoaded and metaDataFound are the three flags loadOrRefresh checks; if any
     * is still false, it writes the defaults.
     */
    private static boolean hasInitialized               = false;
    /**
     * Becomes true only when readMetaDataKey finds a non-null key in the manifest meta-data.
     */
    private static boolean metaDataFound                = false;
    public static String defaultTag;
    public static Boolean allowTracking;
    public static Boolean syncEnabled;
    public static Integer batchSize;

    public static JSONObject dynamicConfig;
    public static JSONObject remoteConfig;
    public static JSONObject localConfig;
    public static String cachedUrl;
    private static boolean stopped = false;
    /**
     * Each entry's name must equal a static field declared in this class, because setFieldValue
     * looks the field up with getDeclaredField(setting.name); the same name is the
     * SharedPreferences key and the JSON key.
     */
    public static ArrayList<Message> settingsList = new ArrayList<>();
    /**
     * Holds the names loadFromJson met in its last call; it is cleared at the start of each call,
     * and hasChangedKey queries it.
     */
    public static ArrayList<String> changedKeys = new ArrayList<>();
    /**
     * After each JSON load these two values are pushed into TSLog as the log level and the maximum
     * history.
     */
    public static Integer logVerbosity = 5;
    public static Integer logHistoryDefault = 3;
    /**
     * Set only through markInitialized, which verifyLicense calls once a MessageDigest instance is
     * available.
     */
    private static boolean settingsLoaded = false;
    /**
     * When true, loadOrRefresh runs the license check instead of considering persistDefaults.
     */
    private static boolean forceRefresh = false;
    public static String trackerMode;
    public static Boolean stationary;
    public static Boolean autoSync;
    public static Float scaleRatio;
    public static Boolean timeoutEnabled;
    public static Boolean locationEnabled;
    public static Boolean periodic;
    public static Boolean stopOnTerminate;
    public static Boolean logEnabled;
    public static Boolean criticalMode;
    public static Boolean isOreoOrLater;
    public static Boolean motionEnabled;
    public static String notificationTitle;
    public static String notificationText;
    public static String notificationChannel;
    public static String notificationTicker;
    public static String notificationSubtitle;
    public static String notificationLargeIcon;
    public static Boolean autoStart;
    public static Integer logMaxDays;
    public static Long elapsedTime;
    public static JSONArray geofences;
    public static Integer desiredAccuracy;
    public static Long lastLocationTime;
    public static Long lastSyncTime;
    public static Float minDistance;
    public static Float baseDistance;
    public static Long stopTimeout;
    public static Long heartbeatDelay;
    public static Boolean trackingActive;
    public static Integer locationAge;
    public static Integer heartbeatInterval;
    public static Boolean persistOnBoot;
    public static ArrayList<Integer> activityTypes;
    public static Integer activityCount;
    public static Boolean isRunning;
    public static String activityName;
    public static Integer notificationPriority;
    public static String deviceId;
    public static Integer minFrequency;
    public static Integer maxAge;
    public static Integer pollInterval;
    public static Float distanceFilter;
    /**
     * Set to true at the end of loadFromJson, even if some entries failed to parse.
     */
    private static boolean loaded = false;
    private static SharedPreferences prefs;
    public static Boolean debugEnabled;
    public static Boolean sensorEnabled;

    private static String getDefaultTag() { return defaultTag; }
    /**
     * Maps an empty URL to null; a null field throws NullPointerException here instead.
     */
    private static String getPrimaryUrl() { return !primaryUrl.isEmpty() ? primaryUrl : null; }
    private static String getFallbackUrl() { return !fallbackUrl.isEmpty() ? fallbackUrl : null; }
    private static boolean isStopped() { return stopped; }

    /**
     * Both conditions must hold; allowTracking must be non-null, or unboxing it throws.
     */
    private static boolean isTrackingAllowed() {
        return (allowTracking && !stopped);
    }

    private static Integer getRetryCount() { return retryCount; }
    private static boolean isSyncEnabled() { return syncEnabled; }
    private static int getBatchSize() { return batchSize; }
    private static String getTokenType() {
        // A value that matches neither of the two accepted names, ignoring case, is logged and
        // replaced. Because the field itself is overwritten, later calls return the fallback
        // without warning again.
        if (!tokenType.equalsIgnoreCase(Application.xhuqEiF("")) && !tokenType.equalsIgnoreCase(Application.xhuqEiF(""))) {
            TSLog.logger.warn(TSLog.warn(Application.xhuqEiF("") + tokenType));
            tokenType = Application.xhuqEiF("");
        }
        return tokenType;
    }
    private static Integer getSpeedThreshold() { return speedThreshold; }
    private static int getMinFrequency() { return minFrequency; }
    private static boolean isLocationEnabled() { return locationEnabled; }
    private static boolean isOreoOrLater() {
        // On API 26 and later the field is forced to true. On older versions the stored value is
        // returned as is, so it must already be non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isOreoOrLater = true;
        }
        return isOreoOrLater;
    }
    private static boolean isHeadless() {
        return headless;
    }
    private static long getElapsedTime() { return  elapsedTime; }
    private static long getHeartbeatDelay() { return heartbeatDelay; }
    private static long getStopTimeout() { return stopTimeout; }
    private static long getStopDetectionDelay() {return stopDetectionDelay; }
    private static Integer getDesiredAccuracy() { return desiredAccuracy; }
    private static Integer getActivityCount() { return activityCount; }
    private static boolean isStopOnTerminate() { return stopOnTerminate; }
    private static boolean isDebugEnabled() { return debugEnabled; }
    private static boolean isAutoSync() { return autoSync; }
    private static boolean isPeriodic() { return periodic; }
    private static boolean isCriticalMode() { return criticalMode; }
    private static boolean isMotionEnabled() { return motionEnabled; }

    /**
     * A non-positive distance, or fastestLocation being on, returns baseDistance without scaling.
     */
    private static float scaleDistance(float distance) {
        if (distance <= 0.0f || isFastestLocation()) { return baseDistance; }
        // Number of 5-unit steps, rounded to the nearest whole step.
        float rounded = (float) ((Math.floor(distance / 5.0d + 0.5d) * 5) / 5);
        if (rounded < 0) { rounded = 0.0f; }

        // Worked example: distance 12 gives floor(2.4 + 0.5) = 2 steps. With scaleRatio 1 that is
        // scaled 2, and with baseDistance 10 the result is 10 + 10 * 2 = 30.
        float scaled = rounded * scaleRatio;
        return baseDistance + (baseDistance * scaled);
    }

    private static Boolean hasChangedKey(String key) {
        return changedKeys.contains(key);
    }

    /**
     * Returns the stored value for the entry, with the entry's default as the fallback. If an
     * unknown type is given, value stays null.
     */
    private static Object readPreference(Message setting) {
        Object value = null;
        try {
            switch (setting.type) {
                case Message.TYPE_STRING:
                    value = prefs.getString(setting.name, (setting.value == null) ? null : setting.value.toString());
                    break;

                case Message.TYPE_INTEGER:
                    // The default is cast to the entry's boxed type, and SharedPreferences also
                    // throws ClassCastException when the stored value has another type; either
                    // case lands in the handler below, which returns the default.
                    value = prefs.getInt(setting.name, (Integer) setting.value);
                    break;

                case Message.TYPE_FLOAT:
                    value = prefs.getFloat(setting.name, (Float) setting.value);
                    break;

                case Message.TYPE_BOOLEAN:
                    value = prefs.getBoolean(setting.name, (Boolean) setting.value);
                    break;

                case Message.TYPE_LONG:
                    value = prefs.getLong(setting.name, (Long) setting.value);
                    break;

                case Message.TYPE_JSON_OBJECT:
                    try {
                        // JSON entries are stored as strings; text that fails to parse gives an
                        // empty JSONObject or JSONArray instead of an exception.
                        value = new JSONObject(prefs.getString(setting.name, setting.value.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.xhuqEiF("") + setting.name));
                        e.printStackTrace();
                        value = new JSONObject();
                    }
                    break;

                case Message.TYPE_JSON_ARRAY:
                    try {
                        value = new JSONArray(prefs.getString(setting.name, setting.value.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.xhuqEiF("") + setting.name));
                        e.printStackTrace();
                        value = new JSONArray();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.xhuqEiF("") + setting.name + Application.xhuqEiF("")));
            value = setting.value;
        }

        return value;
    }

    // The label names a static method of this class that is applied to the value.
    private static Object resolveValue(Object value, Message setting) {
        if (value == null) {
            value = setting.value;
        }
        if (setting.label == null) { return value; }

        Method method = null;
        try {
            switch (setting.type) {
                case Message.TYPE_BOOLEAN:
                    // Boolean entries, like the JSON types, leave method null; with a label set,
                    // the value is then replaced by the default at the else branch below.
                    break;

                case Message.TYPE_STRING:
                    // getMethod finds only public methods, and the parameter must be the boxed
                    // class (for example Float.class, not float.class). Any lookup or invoke
                    // failure below makes the result null.
                    method = TrackerSettings.class.getMethod(setting.label, String.class);
                    break;

                case Message.TYPE_FLOAT:
                    method = TrackerSettings.class.getMethod(setting.label, Float.class);
                    break;

                case Message.TYPE_INTEGER:
                    method = TrackerSettings.class.getMethod(setting.label, Integer.class);
                    break;

                case Message.TYPE_LONG:
                    method = TrackerSettings.class.getMethod(setting.label, Long.class);
                    break;
            }
            if (method != null) {
                // For a static method the receiver argument is ignored, so passing the class
                // object works.
                value = method.invoke(TrackerSettings.class, value);
            } else {
                value = setting.value;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            value = null;
        }

        return value;
    }

    /**
     * Reads one key from the JSON and converts it to the entry's type, then raises it to the
     * minimum in setting.extra. The caller has already checked has(name), since get throws
     * JSONException for a missing key.
     */
    private static Object parseValue(JSONObject json, Message setting) throws JSONException {
        Object value = json.get(setting.name);

        // JSONObject.NULL reports equals(null) as true, so an explicit JSON null yields the
        // default.
        if (value.equals(null)) {  return setting.value; }
        try {
            switch (setting.type) {
                case Message.TYPE_BOOLEAN:
                    value = json.getBoolean(setting.name);
                    break;
                case Message.TYPE_STRING:
                    // Strings keep whatever object get returned, so a JSON number given for a
                    // string entry passes through as a number.
                    break;
                case Message.TYPE_FLOAT:
                    // JSON numbers are read as double and narrowed to float to match TYPE_FLOAT
                    // entries.
                    value = Double.valueOf(json.getDouble(setting.name)).floatValue();
                    break;
                case Message.TYPE_INTEGER:
                    value = json.getInt(setting.name);
                    break;
                case Message.TYPE_LONG:
                    value = json.getLong(setting.name);
                    break;
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException during conversion is logged, and the default is returned
            // instead of the bad input.
            TSLog.logger.warn(TSLog.warn(Application.xhuqEiF("") + setting.name +
                    Application.xhuqEiF("") + value + Application.xhuqEiF("") + setting.value + Application.xhuqEiF("")));
            return setting.value;
        }

        Object minValue = null;
        // With no minimum set, the converted value is returned unchanged.
        if (setting.extra == null) { return value; }

        switch (setting.type) {
            case Message.TYPE_BOOLEAN:
                break;
            case Message.TYPE_STRING:
                break;
            case Message.TYPE_FLOAT:
                // setting.extra is the lower bound. For example, an integer 3 with extra 5 becomes
                // 5, while 8 stays 8; there is no upper bound.
                minValue = ((Float) value).floatValue() < (Float) setting.extra ? setting.extra : null;
                break;
            case Message.TYPE_INTEGER:
                minValue = ((Integer) value).intValue() < (Integer) setting.extra ? setting.extra : null;
                break;
            case Message.TYPE_LONG:
                minValue = ((Long) value).longValue() < (Long) setting.extra ? setting.extra : null;
                break;
        }
        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.xhuqEiF("") + setting.name + Application.xhuqEiF("") + value + Application.xhuqEiF("") + minValue));
            value = minValue;
        }
        return value;
    }

    /**
     * Updates the in-memory value and writes it to SharedPreferences; apply writes asynchronously,
     * so the field is the value to read right after.
     */
    private static void setLastSyncTime(long timeMs) {
        lastSyncTime = timeMs;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.xhuqEiF(""), lastSyncTime);
        editor.apply();
    }

    /**
     * Only runs LicenseChecker.verify; it loads no settings and does not touch prefs.
     */
    public static void initialize(Context context) {
        LicenseChecker.verify(context);
    }

    /**
     * The field is updated before the write, and a null value throws on unboxing in putBoolean.
     */
    private static void setLocationEnabled(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        locationEnabled = value;
        editor.putBoolean(Application.xhuqEiF(""), value);
        editor.apply();
    }

    private static void setDistanceFilter(Float value) {
        distanceFilter = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.xhuqEiF(""), distanceFilter);
        editor.apply();
    }

    /**
     * Kept in memory only, unlike the neighbouring setters, which also persist their value.
     */
    private static void setActivityCount(Integer count) {
        activityCount = count;
    }

    /**
     * Stores one value under the entry's name through the caller's editor; nothing is written
     * until the caller applies that editor. Numeric, boolean and JSON types need a non-null value.
     * For strings, SharedPreferences treats putString with null as a removal.
     */
    private static void writePreference(Object value, Message setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case Message.TYPE_STRING:
                editor.putString(setting.name, (value == null) ? null : value.toString());
                break;
            case Message.TYPE_INTEGER:
                editor.putInt(setting.name, (Integer) value);
                break;
            case Message.TYPE_FLOAT:
                editor.putFloat(setting.name, (Float) value);
                break;
            case Message.TYPE_BOOLEAN:
                editor.putBoolean(setting.name, (Boolean) value);
                break;
            case Message.TYPE_LONG:
                editor.putLong(setting.name, (Long) value);
                break;
            case Message.TYPE_JSON_ARRAY:
            case Message.TYPE_JSON_OBJECT:
                editor.putString(setting.name, value.toString());
                break;
        }
    }

    private static void logFailure(String title, String message) {
        // On a debuggable install the given title and message are swapped for fixed ones before
        // logging.
        if (isDebugInstall) {
            title = Application.xhuqEiF("");
            message = Application.xhuqEiF("");
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(title));
        sb.append(TSLog.boxRow(message));
        Log.i(Application.xhuqEiF(""), sb.toString());
        // Posting to the default EventBus lets subscribers react to the failure; the log line
        // alone does not reach them.
        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * Applies a JSON object to the settings. Entries flagged active, or whose names the JSON
     * lacks, are skipped, so missing keys keep their current field and stored values.
     */
    private static void loadFromJson(JSONObject params) {
        changedKeys.clear();

        SharedPreferences.Editor editor = prefs.edit();
        Message setting;
        Object value;
        for (int i = 0; i < settingsList.size(); i++) {
            setting = settingsList.get(i);
            if (setting.active || !params.has(setting.name)) { continue; }
            try {
                // The name is recorded before parsing, so a key whose parse throws JSONException
                // still counts as changed.
                changedKeys.add(setting.name);
                value = parseValue(params, setting);
                // The field receives the converted value, but the preference keeps the unconverted
                // parsed value; toJsonObject therefore reports the pre-conversion form.
                setFieldValue(resolveValue(value, setting), setting);
                writePreference(value, setting, editor);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs after the loop, so it uses logVerbosity and logHistoryDefault as the loop left
        // them, if entries by those names were present.
        TSLog.setLogLevel(getLogVerbosity());
        TSLog.setMaxHistory(getLogMaxHistory());
        // A single apply commits every write from the loop together.
        editor.apply();
        loaded = true;
    }

    private static void setLogEnabled(boolean value) {
        logEnabled = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.xhuqEiF(""), value);
        editor.apply();
    }

    public static boolean isLoaded() { return loaded; }

    private static boolean isAutoStart() { return autoStart; }
    private static Integer getPollInterval() {
        return pollInterval;
    }
    private static Integer getLocationAge() {
        return locationAge;
    }
    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }
    private static JSONArray getGeofences() {
        return geofences;
    }
    private static long getLastLocationTime() { return lastLocationTime; }
    private static boolean isRunning() { return isRunning; }
    private static Integer getNotificationPriority() { return notificationPriority; }
    private static String getNotificationTitle() { return notificationTitle; }
    private static String getNotificationText() { return notificationText; }
    private static String getNotificationChannel() { return notificationChannel; }
    private static String getNotificationTicker() { return notificationTicker; }
    private static String getNotificationSubtitle() {
        // An empty subtitle falls back to the ticker text; a null subtitle throws instead.
        return (!notificationSubtitle.isEmpty()) ? notificationSubtitle : notificationTicker;
    }
    private static String getNotificationLargeIcon() {
        return notificationLargeIcon;
    }

    private static boolean isForceStop() { return forceStop; }
    private static Integer getHeartbeatInterval() { return heartbeatInterval; }

    /**
     * A heartbeat interval of 0 disables it even while tracking is active; both fields must be
     * non-null.
     */
    private static boolean isHeartbeatEnabled() { return trackingActive && heartbeatInterval != 0; }

    private static Integer getMaxLogDays() { return logMaxDays; }
    private static boolean isGeofencingEnabled() { return geofencingEnabled; }

    private static String getActivityName() { return activityName; }

    private static String getSyncUrl() { return syncUrl; }
    private static Integer getSyncLimit() { return syncLimit; }

    private static void markInitialized() {
        settingsLoaded = true;
    }

    // Maps the given code onto one of 100, 102, 104 or 105.
    private static Integer mapErrorCode(Integer code) {
        switch (code) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            case 10:
            default:
                return 102;
        }
    }

    private static void doNothing(){}

    /**
     * Memory only; nothing is written to SharedPreferences.
     */
    private static void setBaseDistance(float value) { baseDistance = value; }

    /**
     * Assigns the static field named by the entry. For a static field the object argument to set
     * is ignored. A name with no such field is logged and skipped; a value the field cannot hold
     * raises IllegalArgumentException, which propagates to the caller.
     */
    private static void setFieldValue(Object value, Message setting) {
        try {
            Field field = TrackerSettings.class.getDeclaredField(setting.name);
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.xhuqEiF("") + setting.name));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.xhuqEiF("") + setting.name));
            e.printStackTrace();
        }
    }

    private static void setTrackerMode(String mode) {
        trackerMode = mode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.xhuqEiF(""), trackerMode);
        editor.apply();
    }

    private static void setStationary(boolean value) {
        stationary = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.xhuqEiF(""), value);
        editor.apply();
    }

    /**
     * Returns whatever LicenseChecker.isTampered reports for this context.
     */
    public static boolean isServiceRunning(Context context) {
        return LicenseChecker.isTampered(context);
    }

    /**
     * Every case, default included, returns its input, so the result equals the argument; a null
     * argument throws on unboxing.
     */
    private static Integer normalizeStatus(Integer status) {
        switch(status) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return status;
        }
    }

    /**
     * Writes defaults for entries without a stored value and for entries not flagged enabled. So a
     * disabled entry is reset to its default on every call, even if a value was stored earlier.
     */
    private static void persistDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        Message setting;
        for (int i = 0; i < settingsList.size(); i++) {
            setting = settingsList.get(i);
            if (prefs.contains(setting.name) && setting.enabled) { continue; }
            // The field gets the converted default while the preference stores the raw default,
            // matching how loadFromJson splits the two.
            setFieldValue(resolveValue(setting.value, setting), setting);
            writePreference(setting.value, setting, editor);
        }
        editor.apply();
    }

    private static void setCachedUrl(String url) { cachedUrl = url; }
    private static void setStopped(boolean stop) { stopped = stop; }

    private static boolean verifyPackageSignature(Context context) {
        return verifyLicense(context);
    }

    /**
     * Strips a pattern from the text, splits it, and maps five recognised names, ignoring case, to
     * the codes 0, 1, 2, 8 and 7. Unknown names are logged and skipped. Input order is kept, and
     * duplicates are not removed.
     */
    private static ArrayList<Integer> parseActivityTypes(String types) {

        ArrayList<Integer> activities = new ArrayList<>();

        String[] activityTypes = types.replaceAll(Application.xhuqEiF(""), "").split(Application.xhuqEiF(""));
        for (String type : Arrays.asList(activityTypes)) {
            int activity;
            if (type.equalsIgnoreCase(Application.xhuqEiF(""))) {
                activity = 0;
            } else if (type.equalsIgnoreCase(Application.xhuqEiF(""))) {
                activity = 1;
            } else if (type.equalsIgnoreCase(Application.xhuqEiF(""))) {
                activity = 2;
            } else if (type.equalsIgnoreCase(Application.xhuqEiF(""))) {
                activity = 8;
            } else if (type.equalsIgnoreCase(Application.xhuqEiF(""))) {
                activity = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.xhuqEiF("") + type));
                continue;
            }
            activities.add(activity);
        }
        return activities;
    }

    /**
     * Logs every stored setting as JSON indented by two spaces, under a header; a JSON failure
     * still logs the header and the closing text.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.xhuqEiF("")));

        try {
            sb.append(toJsonObject().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.xhuqEiF(""));
        TSLog.logger.info(sb.toString());

    }

    /**
     * With forceRefresh set, the license check runs and its result is not used. Otherwise, on a
     * non-debuggable install, defaults are written while any of the three flags is still false.
     */
    private static void loadOrRefresh(Context context) {
        if (forceRefresh) {
            verifyLicense(context);
        } else if (!isDebuggable(context) && (!settingsLoaded || !hasInitialized || !metaDataFound)){
            persistDefaults();
        }
    }

    /**
     * Builds a JSON object from the stored preferences; entries with no stored value are left out
     * rather than shown with their defaults.
     */
    private static JSONObject toJsonObject() {
        Message setting;
        Object value;
        JSONObject params = new JSONObject();
        for (int i = 0; i < settingsList.size(); i++) {
            setting = settingsList.get(i);
            if (!prefs.contains(setting.name)) { continue; }
            value = readPreference(setting);
            if (setting.type == Message.TYPE_FLOAT) {
                // Going through the string keeps the float's short form. For example, 0.1f becomes
                // 0.1, whereas widening the float directly would give 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                params.put(setting.name, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.xhuqEiF("") + setting.name + Application.xhuqEiF("")), e);
            }
        }

        return params;
    }

    // Compares a digest of the package name with the license key from the manifest meta-data.
    private static boolean verifyLicense(Context context) {
        String label;

        // Recorded first so that logFailure, reached on every failing path below, knows whether
        // this is a debuggable install.
        isDebugInstall = isDebuggable(context);

        String packageName = context.getPackageName();
        String licenseHash = readMetaDataKey(context);
        // Without a meta-data key there is nothing to compare, so a failure label is chosen and
        // the reported package name is replaced.
        if (licenseHash == null) {
            label = Application.xhuqEiF("");
            packageName = Application.xhuqEiF("");
        } else {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Application.xhuqEiF(""));
            } catch (Exception e) {
                md = null;
            }
            if (md != null) {
                // Marks initialisation once a digest is available, before the comparison, so
                // settingsLoaded becomes true even when the key does not match.
                markInitialized();
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(packageName);
                    sb.append(Application.xhuqEiF(""));
                    sb.append(Application.xhuqEiF(""));
                    byte[] bytes = sb.toString().getBytes(Application.xhuqEiF(""));

                    byte[] digest = md.digest(bytes);
                    // BigInteger with signum 1 treats the digest bytes as a non-negative number.
                    // The length built into the format string is twice the byte count, giving two
                    // characters per byte, e.g. 64 for a 32-byte digest.
                    String hash = String.format(Application.xhuqEiF("") + (digest.length * 2) + Application.xhuqEiF(""), new BigInteger(1, digest));
                    // The comparison ignores case, and this is the only path that returns true;
                    // any exception in hashing or encoding falls through to the failure report.
                    if (hash.equalsIgnoreCase(licenseHash)) {
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.xhuqEiF("")));
                }
            }
            label = Application.xhuqEiF("");
        }

        logFailure(label, packageName);
        return false;
    }

    private static Float getDistanceFilter() { return distanceFilter; }

    /**
     * Returns the license value from the application meta-data, or null when the key is absent or
     * the package cannot be found. Bundle.getString also returns null when the stored value is not
     * a string.
     */
    private static String readMetaDataKey(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object key = ai.metaData.getString(Application.xhuqEiF(""));
            if (key == null) {
                return null;
            }
            metaDataFound = true;
            return key.toString();

        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private static Integer getMaxAge() { return maxAge; }

    /**
     * Reads a named static flag constant of ApplicationInfo by reflection and tests it against the
     * application's flags. A reflection failure is logged and leaves the result false, and an
     * unknown package returns false.
     */
    private static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        String packageName = context.getPackageName();
        try {
            Field FLAG_DEBUGGABLE = null;

            try {
                FLAG_DEBUGGABLE  = ApplicationInfo.class.getDeclaredField(Application.xhuqEiF(""));
                ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(packageName, 0);

                // getInt on a static field ignores its object argument, so passing the Field
                // itself works.
                debuggable = (appinfo.flags & FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE)) != 0;

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e1) {
            return false;
        }

        return debuggable;
    }

    private static float getMinDistance() { return minDistance; }

    private static int getLogVerbosity() { return logVerbosity; }
    private static int getLogMaxHistory() { return logHistoryDefault; }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }
    private static boolean isSensorEnabled() {
        return sensorEnabled;
    }
    private static boolean isPersistOnBoot() {
        return persistOnBoot;
    }
    private static boolean isLogEnabled() { return logEnabled; }

    private static boolean isStationary() { return stationary; }
    private static String getTrackerMode() { return trackerMode; }
    private static boolean isTrackerModeDefault() {
        // Compares, ignoring case, against one fixed mode name; a null trackerMode throws.
        return trackerMode.equalsIgnoreCase(Application.xhuqEiF(""));
    }
    private static boolean isFastestLocation() {return fastestLocation; }
    private static float getBaseDistance() { return baseDistance; }
    private static float getScaleRatio() { return scaleRatio; }
    private static boolean isTimeoutEnabled() { return timeoutEnabled; }
    private static String getCachedUrl() { return cachedUrl; }

    private static JSONObject getDynamicConfig() {
        return dynamicConfig;
    }
    private static JSONObject getRemoteConfig() {
        return remoteConfig;
    }
    private static JSONObject getLocalConfig() {
        return localConfig;
    }

    private static String getDeviceId() {
        // A null deviceId is replaced by a fixed fallback string rather than returned as null.
        return (deviceId == null) ? Application.xhuqEiF("") : deviceId;
    }
}
