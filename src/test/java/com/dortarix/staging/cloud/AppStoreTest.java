package com.dortarix.staging.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dortarix.staging.R;
import com.dortarix.staging.activity.CompletedActivity;
import com.dortarix.staging.activity.ExecuteActivity;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.host.DevicePackages;
import com.dortarix.staging.host.Screens;
import com.dortarix.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** self-update, app-internal and the self-update receiver against the app store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePackages.Session.class)
public class AppStoreTest {
    private static final String APP = "com.dortarix.staging";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private File store;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X2");
        Screens.reset();
        DevicePackages.install();
        store = tmp.newFolder("store");
        cloud = CloudServer.start(store);
        ReflectionHelpers.setStaticField(DownloadHelper.class, "DOWNLOADERS", null);
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** An APK made by aapt into the store folder. */
    private void apk(String pkg, int version) throws Exception {
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\" android:versionName=\"v" + version + "\">"
                + "<uses-sdk android:minSdkVersion=\"21\"/><application/></manifest>").getBytes());
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", new File(store, pkg + "-" + version + ".apk").getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
    }

    private static long installed(String pkg) throws Exception {
        return Screens.app().getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
    }

    /** Runs the commands through ExecuteActivity to a CompletedActivity without errors. */
    private static Activity run(int flags, String... commands) {
        Activity execute = Screens.start(new Intent(Screens.app(), ExecuteActivity.class)
                .putExtra("raw", String.join("\u001D", commands)).putExtra("flags", flags));
        Screens.idle();
        Intent result = Screens.current().getIntent();
        assertTrue(Screens.current() instanceof CompletedActivity);
        assertFalse(result.getStringExtra("errors"), result.getBooleanExtra("has_errors", false));
        return execute;
    }

    @Test
    public void selfUpdateInstallsTheNewestVersionTheStoreHolds() throws Exception {
        apk(APP, 1120810800);
        apk(APP, 1120810900);
        run(0, "{\"cmd\":\"self-update\"}");
        assertEquals(1120810900, installed(APP));
    }

    @Test
    public void flag0x10RunsSelfUpdateFirstAndFindsNoneNewer() throws Exception {
        apk(APP, 1120810892);
        File marker = tmp.newFile("marker");
        Activity execute = run(0x10, "{\"cmd\":\"delete\",\"path\":\"" + marker + "\"}");
        ListView rows = execute.findViewById(R.id.listView);
        Command first = (Command) rows.getAdapter().getItem(0);
        assertEquals("self-update", first.getName());
        assertEquals("No update found", first.getRight());
        assertFalse(marker.exists());
    }

    @Test
    public void receiverRestartsTheStoredCommandsAfterTheAppIsReplaced() {
        PreferenceManager.getDefaultSharedPreferences(Screens.app()).edit()
                .putString("command_data", "6/tmp/x").putString("command_flags", "16").commit();
        Screens.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(APP));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(ExecuteActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("6/tmp/x", started.getStringExtra("raw"));
        assertEquals(16, started.getIntExtra("flags", 0));
    }

    @Test
    public void appInternalInstallsThePackageTheStoreHolds() throws Exception {
        apk("com.example.tool", 2);
        apk("com.example.tool", 3);
        run(0, "{\"cmd\":\"app-internal\",\"package\":\"com.example.tool\"}");
        assertEquals(3, installed("com.example.tool"));
    }
}
