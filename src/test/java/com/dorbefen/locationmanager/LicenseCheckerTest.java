/*
 * Checks behaviour without a licence key. isLicensed returns false. TrackerSettings.initialize
 * logs one boxed error and posts a toast to the main looper, where the toast shows only after the
 * looper idles. The service is reported as running while the settings are not loaded.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.integrity.LicenseChecker;
import com.dorbefen.locationmanager.settings.TrackerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts the boxed error reports: ERROR lines that contain the box character.
     */
    private static int errorsLogged() {
        int errors = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains("╔")) {
                errors++;
            }
        }
        return errors;
    }

    @Test
    public void withoutKeyTheCheckRefusesAndReports() {
        assertFalse(LicenseChecker.isLicensed(context));
        // Lets toasts from the first check show, so the baseline includes them.
        shadowOf(Looper.getMainLooper()).idle();
        int toasts = ShadowToast.shownToastCount();

        // Clearing the log leaves only the errors from initialize to be counted.
        ShadowLog.clear();
        TrackerSettings.initialize(context);
        assertEquals(1, errorsLogged());
        // The toast is not shown during initialize; it is shown one idle later.
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        assertTrue(TrackerSettings.isServiceRunning(context));
        assertFalse(TrackerSettings.isLoaded());
    }
}
