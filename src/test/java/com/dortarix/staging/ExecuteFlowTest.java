package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dortarix.staging.activity.CompletedActivity;
import com.dortarix.staging.activity.ExecuteActivity;
import com.dortarix.staging.host.DeviceConditions;
import com.dortarix.staging.host.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

/** Runs command lists through ExecuteActivity to CompletedActivity, as the scan screens hand them off. */
@RunWith(RobolectricTestRunner.class)
public class ExecuteFlowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ShadowBuild.setModel("NAUTIZ_X2");
        Screens.reset();
    }

    private Intent run(int flags, String... commands) {
        Screens.start(new Intent(Screens.app(), ExecuteActivity.class)
                .putExtra("raw", String.join("\u001D", commands))
                .putExtra("flags", flags));
        Screens.idle();
        Activity completed = Screens.current();
        assertTrue(completed instanceof CompletedActivity);
        return completed.getIntent();
    }

    @Test
    public void copiesAndDeletesInBothForms() throws Exception {
        File src = folder.newFile("a.txt");
        Files.write(src.toPath(), "hello".getBytes());
        File dest = new File(folder.getRoot(), "sub/b.txt");

        // The JSON copy creates the missing "sub" directory for dest. The short-form "6" entry
        // then deletes the source. The order matters: the delete must come after the copy has read
        // the file.
        Intent result = run(0,
                "{\"cmd\":\"copy\",\"src\":\"" + src + "\",\"dest\":\"" + dest + "\"}",
                "6" + src);

        assertFalse(result.getBooleanExtra("has_errors", false));
        assertEquals("hello", new String(Files.readAllBytes(dest.toPath())));
        assertFalse(src.exists());
    }

    @Test
    public void stopsAtTheFirstErrorUnlessToldToContinue() throws Exception {
        File src = folder.newFile("a.txt");
        File missing = new File(folder.getRoot(), "missing.txt");
        // A short-form "5" entry with two "~"-separated paths is a copy. Its source does not
        // exist, so it fails.
        String failing = "5" + missing + "~" + folder.getRoot() + "/x.txt";
        String deleting = "6" + src;

        // With flags 0 the run stops after the copy error and src survives. With flags 8 the
        // delete still runs.
        Intent stopped = run(0, failing, deleting);
        assertTrue(stopped.getStringExtra("errors").startsWith("[copy]\nFile " + missing + " doesn't exist"));
        assertTrue(src.exists());

        Intent continued = run(8, failing, deleting);
        assertTrue(continued.getBooleanExtra("has_errors", false));
        assertFalse(src.exists());
    }

    @Test
    public void preChecksStopTheRunUntilTheirConditionIsMet() throws Exception {
        File src = folder.newFile("a.txt");
        // Each pre-check is failed on its own. Mobile data gives a network, but flag 2 still fails
        // for lack of Wi-Fi. No network fails flag 1. No power fails flag 4.
        DeviceConditions.network("mobile");
        assertPreCheckFails(2, "No Wi-Fi connection");
        DeviceConditions.network("none");
        assertPreCheckFails(1, "No internet connection");
        DeviceConditions.power("none");
        assertPreCheckFails(4, "The device is not charging");

        DeviceConditions.network("wifi");
        DeviceConditions.power("usb");
        // Flags 7 is 1 + 2 + 4 and asks for all three conditions, which Wi-Fi plus USB power
        // meets.
        run(7, "6" + src);
        assertFalse(src.exists());
    }

    private void assertPreCheckFails(int flags, String message) {
        // The delete target does not exist, but the entry never runs. The pre-check fails first,
        // and the run stays on ExecuteActivity with the requirements dialog.
        Screens.start(new Intent(Screens.app(), ExecuteActivity.class).putExtra("raw", "6/tmp/never-there").putExtra("flags", flags));
        Screens.idle();
        assertTrue(Screens.current() instanceof ExecuteActivity);
        assertEquals("The device does not meet the requirements.\n\n" + message,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // OK on the requirements dialog closes the screen, which leaves no current activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertNull(Screens.current());
    }

    @Test
    public void missingRequiredParameterFailsTheSetup() {
        // The errors text holds only the "[setup]" entry. The missing "dest" stops the run before
        // any command, even with flag 8, so the delete that follows reports nothing.
        Intent result = run(8, "{\"cmd\":\"copy\",\"src\":\"/tmp/a\"}", "6/tmp/never-there");
        assertEquals("[setup]\nMissing required parameter \"dest\"\n\n", result.getStringExtra("errors"));
    }
}
