/*
 * Checks the file logging that StagingApplication.onCreate sets up. With "debug_logfile" at
 * Log.INFO, debug lines are dropped and warnings are written with their tag. An uncaught exception
 * is logged with the app version and its stack trace, then handed to the handler that was
 * installed before. The finally block restores the default handler and clears Timber's trees, so
 * later tests keep neither.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/** File logging: the level set in the debug menu, read at the app's start, and logged crashes. */
@RunWith(RobolectricTestRunner.class)
public class StagingApplicationTest {

    @Test
    public void logFileKeepsLinesOfTheLevelAndCrashes() throws Exception {
        StagingApplication app = (StagingApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("debug_logfile", Log.INFO).commit();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler takes the place of the previous one. This lets the test see the
        // crash being passed on instead of having it end the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            // The next start of the app reads the level.
            Timber.uprootAll();
            // The preference is written before this call because onCreate is where the level is
            // read and the file logger and crash handler are installed.
            app.onCreate();
            Timber.tag("Test").d("debug line");
            Timber.tag("Test").w("warning line");
            RuntimeException crash = new RuntimeException("boom");
            // After onCreate the default handler is the app's own. Calling it directly logs the
            // crash and then forwards it.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            File[] logs = new File(app.getExternalFilesDir(null), "logs").listFiles();
            assertEquals(1, logs.length);
            // There is exactly one log file, named from the date and time as eight digits, an
            // underscore and six digits.
            assertTrue(logs[0].getName().matches("\\d{8}_\\d{6}\\.txt"));
            String log = new String(Files.readAllBytes(logs[0].toPath()));
            assertFalse(log, log.contains("debug line"));
            assertTrue(log, log.contains("[Test] warning line\n"));
            assertTrue(log, log.contains("[UncaughtException] App Version: " + BuildConfig.VERSION_NAME));
            assertTrue(log, log.contains("java.lang.RuntimeException: boom"));
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            Timber.uprootAll();
        }
    }
}
