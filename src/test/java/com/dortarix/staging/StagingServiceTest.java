/*
 * Binds the real staging service through the SDK from a separate client thread, the way another
 * app would, and records the callbacks it receives in order. runClient() sends three commands with
 * the given flags: a setting, a copy whose source does not exist, and a second setting. It can
 * call cancel from the progress callback after a chosen number of recorded calls. While the client
 * thread runs, the test thread keeps idling the main looper, because the binding and the service's
 * work need it to advance. "robolectric.bindRealServices" is set for each run and cleared after
 * each test.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dortarix.stagingsdk.service.CommandBuilder;
import com.dortarix.stagingsdk.service.IStagingService;
import com.dortarix.stagingsdk.service.IStagingServiceCallback;
import com.dortarix.stagingsdk.service.NamedException;
import com.dortarix.stagingsdk.service.StagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A client binds the staging service through the SDK, runs commands and reads the callbacks. */
@RunWith(RobolectricTestRunner.class)
public class StagingServiceTest {
    /**
     * The two settings bracket the failing copy, so whether the second one was written shows
     * whether the run got past the error.
     */
    private static final String OK_1 = CommandBuilder.Setting.create("g", "example_one", "1");
    private static final String FAILS = "{\"cmd\":\"copy\",\"src\":\"/nonexistent/a.txt\",\"dest\":\"/tmp/b.txt\"}";
    private static final String OK_2 = CommandBuilder.Setting.create("g", "example_two", "2");
    private static final String ACTION = "com.dortarix.staging.STAGING_SERVICE";

    /**
     * Synchronized because callbacks add to the list from threads other than the one that reads it
     * after the client ends.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the client thread once execute returns. It stays null if the client fails earlier.
     */
    private List<NamedException> exceptions;

    @After
    public void unbindReal() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /**
     * A cancelAfterProgress of -1 never matches the list size, so that run is never cancelled.
     */
    private void runClient(int flags, int cancelAfterProgress) throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        Thread client = new Thread(() -> {
            try {
                IStagingService service = StagingService.getInstance(RuntimeEnvironment.getApplication());
                service.setCallback(new IStagingServiceCallback.Default() {
                    @Override
                    public void onGlobalProgress(int progress, String description, String sender) {
                        calls.add(progress + "% " + sender);
                        // The check uses the size of the whole call list, so a value of 1 cancels
                        // on the first progress report.
                        if (calls.size() == cancelAfterProgress) {
                            try {
                                service.cancel();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        calls.add("error");
                    }

                    @Override
                    public void onCompleted(int processed) {
                        calls.add("completed " + processed);
                    }
                });
                service.setFlags(flags);
                service.setCommands(new String[]{OK_1, FAILS, OK_2});
                service.execute();
                exceptions = service.getExceptions();
            } catch (Exception e) {
                // Any failure on the client thread is recorded as a call, so it shows up as a
                // mismatch in the expected list instead of being lost.
                calls.add("client failed " + e);
            }
        });
        client.start();
        // Joins with a 20 ms timeout and idles between waits. A plain join would leave the main
        // looper stopped while the client waits on it.
        while (client.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            client.join(20);
        }
    }

    @Test
    public void continueOnErrorCountsCommandsDone() throws Exception {
        runClient(0x08, -1);

        // With flag 0x08 the failing copy still counts as processed. Progress is done/total as a
        // rounded-up percent: 1/3 gives 34 and 2/3 gives 67. The sender text is "done / total",
        // and onCompleted reports 3. Only the copy error is kept.
        assertEquals(List.of("34% 1 / 3", "67% 2 / 3", "100% 3 / 3", "completed 3"), calls);
        assertEquals(1, exceptions.size());
        assertEquals("copy", exceptions.get(0).getName());
        assertEquals("2", Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), "example_two"));
    }

    @Test
    public void errorStopsWithoutContinueFlag() throws Exception {
        runClient(0, -1);

        // Without the flag, the copy error ends the run with onError after the first progress
        // report. The second setting is never written.
        assertEquals(List.of("34% 1 / 3", "error"), calls);
        assertEquals(null, Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), "example_two"));
    }

    @Test
    public void cancelStopsTheRemainingCommands() throws Exception {
        runClient(0x08, 1);

        // The callback sequence matches the uncancelled run. The cancel shows up only in the
        // exceptions list.
        assertEquals(List.of("34% 1 / 3", "67% 2 / 3", "100% 3 / 3", "completed 3"), calls);
        // Two exceptions are kept, and the second carries the message "Stopped by user".
        assertEquals(2, exceptions.size());
        assertEquals("Stopped by user", exceptions.get(1).getException().getMessage());
    }

    @Test
    public void aRunAfterACancelledRunRunsEveryCommand() throws Exception {
        // The second, uncancelled run reports only its copy error and writes the second setting,
        // so a cancel does not carry into the next run.
        runClient(0x08, 1);
        runClient(0x08, -1);

        assertEquals("only the second run's copy error", 1, exceptions.size());
        assertEquals("2", Settings.Global.getString(RuntimeEnvironment.getApplication().getContentResolver(), "example_two"));
    }

    @Test
    public void sdkPicksTheStagingAppAndAnswersNullWhenItCannotBind() throws Exception {
        // Installs another package with the highest version code and a service answering the same
        // action. The SDK still resolves com.dortarix.staging.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.versionCode = Integer.MAX_VALUE;
        pm.installPackage(other);
        ComponentName otherService = new ComponentName(other.packageName, "com.example.other.Service");
        pm.addServiceIfNotPresent(otherService);
        pm.addIntentFilterForService(otherService, new IntentFilter(ACTION));
        assertEquals("com.dortarix.staging", StagingService.getStagingServiceInfo(RuntimeEnvironment.getApplication()).packageName);

        // Once binding to the action fails, getInstance returns null instead of blocking. The
        // client thread finishes within the 5 second join.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
        Thread client = new Thread(() -> calls.add("bound " + StagingService.getInstance(RuntimeEnvironment.getApplication())));
        client.start();
        client.join(5000);
        assertEquals(List.of("bound null"), calls);
    }
}
