/*
 * Sets up the library's single slf4j logger on logback and manages its stored history. At class
 * load the logger gets a logcat appender that prints the bare message. init adds a SQLite appender
 * writing to a database in the app's database folder, replacing any earlier one, and setMaxHistory
 * sets how many days it keeps. read, uploadLog and destroyLog open that database file directly to
 * list, post or empty the stored events, while the string helpers build prefixes and boxes for
 * messages.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.util.Http;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.android.SQLiteAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's log: logcat, and a SQLite store that uploadLog sends and destroyLog empties.
 */
public class TSLog {
    /**
     * Usable before init; until then, events reach logcat only.
     */
    public static final Logger logger = createLogger();

    private static final String DATABASE_NAME = "tslocationmanager_log.db";
    private static final String LINE = "════════════════════════════════════════════════════════\n";

    private static SQLiteAppender store;
    /**
     * Kept apart from the appender, so a value set before init, or across a re-init, still
     * applies.
     */
    private static int maxHistoryDays = 3;

    // The logger writes to logcat from the start; init() adds the store.
    private static Logger createLogger() {
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("TSLocationManager");
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(log.getLoggerContext());
        // Logcat lines carry only the message text.
        encoder.setPattern("%msg");
        encoder.start();
        LogcatAppender logcat = new LogcatAppender();
        logcat.setContext(log.getLoggerContext());
        logcat.setEncoder(encoder);
        logcat.start();
        log.addAppender(logcat);
        return log;
    }

    /**
     * Opens the log store in the app's database folder.
     */
    public static synchronized void init(Context context) {
        ch.qos.logback.classic.Logger log = (ch.qos.logback.classic.Logger) logger;
        // The old store is detached and stopped first; otherwise each init would add an appender
        // and every event would be stored once more.
        if (store != null) {
            log.detachAppender(store);
            store.stop();
        }
        store = new SQLiteAppender();
        store.setContext(log.getLoggerContext());
        store.setFilename(databaseFile(context).getAbsolutePath());
        store.setMaxHistory(maxHistoryDays + " days");
        store.start();
        log.addAppender(store);
    }

    private static File databaseFile(Context context) {
        File file = context.getDatabasePath(DATABASE_NAME);
        // Creates the database folder if it is absent, so the appender and openDatabase can create
        // or open the file.
        file.getParentFile().mkdirs();
        return file;
    }

    public static String header(String title) {
        // Gives a newline, a top border, the title row and a divider, ready for boxRow lines to
        // follow.
        return "\n╔" + LINE + "║ " + title + "\n╠" + LINE;
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    /**
     * 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
     */
    public static void setLogLevel(int level) {
        // Out-of-range levels are clamped: 9 maps to ALL and -2 to OFF. The level is set on the
        // logger, so logcat and the store filter alike.
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.ALL};
        ((ch.qos.logback.classic.Logger) logger).setLevel(levels[Math.max(0, Math.min(level, levels.length - 1))]);
    }

    /**
     * Days that the store keeps its rows.
     */
    public static synchronized void setMaxHistory(int days) {
        maxHistoryDays = days;
        // Without a store, the value waits in maxHistoryDays for the next init.
        if (store != null) {
            store.setMaxHistory(days + " days");
        }
    }

    /**
     * The stored rows that the query selects, a line each.
     */
    public static String read(Context context, SQLQuery query) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        StringBuilder sb = new StringBuilder();
        // Opened read-only on each call and closed in finally; an SQLiteException, as when the
        // file cannot be opened, reaches the caller.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile(context).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            Cursor cursor = db.query("logging_event", new String[] {"timestmp", "level_string", "formatted_message"},
                    query.getSelection(), query.getSelectionArgs(), null, null, query.getOrderBy());
            try {
                while (cursor.moveToNext()) {
                    // Each line is "yyyy-MM-dd HH:mm:ss.SSS LEVEL message", with the time in the
                    // device's default zone and rows in the order the query gives.
                    sb.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                            .append(cursor.getString(1)).append(' ')
                            .append(cursor.getString(2)).append('\n');
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return sb.toString();
    }

    /**
     * Posts the rows that the query selects to the url as plain text.
     */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        try {
            // Runs on the calling thread and posts the whole selected log in one request.
            int status = Http.post(url, "text/plain; charset=utf-8", read(context, query));
            if (Http.isSuccess(status)) {
                callback.onSuccess();
            } else {
                callback.onFailure("Log upload failed: HTTP " + status);
            }
        } catch (IOException | SQLiteException e) {
            // Database errors from read and network errors from post both end here.
            callback.onFailure("Log upload failed: " + e.getMessage());
        }
    }

    /**
     * Deletes every row of the store.
     */
    public static boolean destroyLog(Context context) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile(context).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                // Rows are deleted but the tables remain, so the appender goes on writing to them.
                db.delete("logging_event_property", null, null);
                db.delete("logging_event_exception", null, null);
                db.delete("logging_event", null, null);
            } finally {
                db.close();
            }
            // True only once all three deletes ran; an open or delete error is logged and gives
            // false.
            return true;
        } catch (SQLiteException e) {
            logger.error(error("Log not destroyed: " + e.getMessage()));
            return false;
        }
    }
}
