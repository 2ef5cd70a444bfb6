package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dortarix.staging.activity.CompletedActivity;
import com.dortarix.staging.activity.ExecuteActivity;
import com.dortarix.staging.host.Screens;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        String failing = "5" + missing + "~" + folder.getRoot() + "/x.txt";
        String deleting = "6" + src;

        Intent stopped = run(0, failing, deleting);
        assertTrue(stopped.getStringExtra("errors").startsWith("[copy]\nFile " + missing + " doesn't exist"));
        assertTrue(src.exists());

        Intent continued = run(8, failing, deleting);
        assertTrue(continued.getBooleanExtra("has_errors", false));
        assertFalse(src.exists());
    }

    @Test
    public void missingRequiredParameterFailsTheSetup() {
        Intent result = run(8, "{\"cmd\":\"copy\",\"src\":\"/tmp/a\"}", "6/tmp/never-there");
        assertEquals("[setup]\nMissing required parameter \"dest\"\n\n", result.getStringExtra("errors"));
    }
}
