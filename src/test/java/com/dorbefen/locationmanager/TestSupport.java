package com.dorbefen.locationmanager;

import android.content.Context;

import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

class TestSupport {
    /** Waits up to 10 s for the condition, which background threads make true. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails the test with "timed out" instead of looping forever; the condition is polled
            // every 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** The rows of the log store, a line each. */
    static String log(Context context) {
        return TSLog.read(context, SQLQuery.create());
    }

    static int count(String text, String part) {
        // part is a regular expression, and limit -1 keeps trailing empty pieces, so a match at
        // the end counts: count("x ERROR y ERROR ", " ERROR ") is 2.
        return text.split(part, -1).length - 1;
    }
}
