/*
 * Sets up process-wide crash logging and Timber logging when the application starts. A custom
 * uncaught-exception handler logs the app version and device model, then hands the crash to the
 * handler that was default before it. A debug tree is always planted. A file tree is also planted
 * when the "debug_logfile" preference holds a level, and it keeps only messages at or above that
 * minimum priority. Each file tree writes to its own timestamped file under the app's external
 * "logs" directory.
 */
package com.dortarix.staging;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.dortarix.developertools.deviceapi.DeviceApi;
import com.dortarix.staging.helper.Helper;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import timber.log.Timber;

public class StagingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Helper.initializeFabric(this);

        // The instanceof check keeps this handler from being installed on top of one of its own
        // kind; without it, each nested handler would log the same crash again before delegating.
        if (! (Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        Timber.plant(new Timber.DebugTree());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The level defaults to Log.ASSERT (7) when the preference is unset, and the file tree
        // then keeps only assert-level messages. A value of 2 (VERBOSE) or more logs from that
        // level up and writes a startup line. A value below 2, such as the 0 the debug menu
        // stores, matches neither branch, so no file tree is planted.
        int logLevel = prefs.getInt("debug_logfile", Log.ASSERT);
        if (logLevel == Log.ASSERT) {
            Timber.plant(new FileLoggingTree(Log.ASSERT));
        } else if (logLevel >= Log.VERBOSE) {
            Timber.plant(new FileLoggingTree(logLevel));
            DeviceApi api = DeviceApi.get(this);
            Timber.tag("Logging").i("Started logging with level %s on device %s(%s) with %s",
                    logLevel, api.getName(), api.getDeviceKey(), api.getClass());
        }
    }

    private static class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Captured in the constructor, which runs before the new handler is set as default, so
         * this holds the handler being replaced.
         */
        private final Thread.UncaughtExceptionHandler defaultUEH;

        CustomExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable e) {
            // Goes through Timber, so every planted tree receives it; ERROR (6) is below the
            // default file minimum of ASSERT (7), so by default the crash reaches only logcat.
            Timber.tag("UncaughtException").e("App Version: %s (%s) on %s",
                    BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, Build.MODEL);

            Timber.tag("UncaughtException").e(e);

            // Delegating after logging lets the previous handler carry out its usual crash
            // handling.
            defaultUEH.uncaughtException(thread, e);
        }
    }

    /**
     * Declared as an inner class rather than a static one because the constructor calls
     * getExternalFilesDir on the enclosing Application.
     */
    private class FileLoggingTree extends Timber.DebugTree{
        private final String LOG_TAG = FileLoggingTree.class.getSimpleName();
        private final File file;
        private final int minPriority;

        /**
         * Initialise FileLoggingTree with a minimum log level
         *
         * @param minPriority log level (any of: VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT)
         */
        public FileLoggingTree(int minPriority) {
            super();

            this.minPriority = minPriority;
            File logsDir = new File(getExternalFilesDir(null), "logs");
            // The result of mkdirs is not checked; if the directory is missing, each later write
            // fails and is reported by the catch in log.
            logsDir.mkdirs();

            // The file name is fixed when the tree is created, so each launch writes one file. In
            // this format, kk is the hour from 1 to 24.
            String fileName = DateFormat.format("yyyyMMdd_kkmmss", Calendar.getInstance().getTime()) + ".txt";
            this.file = new File(logsDir, fileName);
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable throwable) {
            // Messages below the chosen minimum are dropped; for example, with minPriority 4
            // (INFO), DEBUG (3) lines are skipped.
            if (priority >= minPriority) {
                try {
                    // Stays empty when there is no throwable, so the STACKTRACE block below is not
                    // written.
                    String stackTrace = "";

                    // handle throwable
                    if (throwable != null) {
                        // create stacktrace string
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        throwable.printStackTrace(pw);
                        stackTrace = sw.toString();
                        pw.close();
                    }

                    // save to file
                    if (file != null) {
                        // create FileWriter for appending data to the file, closed also when a write fails
                        try (FileWriter logWriter = new FileWriter(file, true)) {
                            // The file is reopened in append mode on every call, so entries build
                            // up as lines of the form "timestamp: [tag] message".
                            logWriter.append(DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime()))
                                    .append(": ")
                                    .append("[")
                                    .append(tag)
                                    .append("] ")
                                    .append(message);
                            // append stacktrace to the file
                            if (stackTrace != null && !stackTrace.isEmpty()) {
                                logWriter.append("\n").append("STACKTRACE").append("\n").append(stackTrace).append("\n");
                            }
                            logWriter.append("\n");
                            // flush
                            logWriter.flush();
                        }
                    }
                } catch (Exception e) {
                    // Reports through android.util.Log rather than Timber, so a failed write
                    // cannot loop back into this tree.
                    Log.e(LOG_TAG, "Error while logging into file : " + e);
                }
            }
        }

        @Override
        protected String createStackElementTag(StackTraceElement element) {
            // Automatically derived tags gain the caller's line number, e.g. "StagingApplication -
            // 58"; a tag set with Timber.tag() does not pass through here.
            return super.createStackElementTag(element) + " - " + element.getLineNumber();
        }
    }
}
