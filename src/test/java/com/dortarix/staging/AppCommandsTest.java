/*
 * Drives the app, package, permission and launcher commands end to end under Robolectric, with the
 * DevicePackages shadows standing in for the package, overlay, policy and user services. Each test
 * builds small APKs with aapt, encodes commands as JSON strings through cmd, and runs them through
 * ExecuteActivity via run. It then checks the CompletedActivity result extras and the state left
 * in the package manager, app ops, user restrictions, settings and broadcasts. setUp resets the
 * screens and package fakes before every test, so one test's installs never carry into the next.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.om.OverlayInfo;
import android.content.om.OverlayManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;

import com.dortarix.staging.activity.CompletedActivity;
import com.dortarix.staging.activity.ExecuteActivity;
import com.dortarix.staging.host.DevicePackages;
import com.dortarix.staging.host.Screens;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app and package commands, run through ExecuteActivity on APKs that aapt makes here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DevicePackages.Session.class, DevicePackages.Overlays.class, DevicePackages.Policy.class,
        DevicePackages.Users.class, DevicePackages.Packages.class})
public class AppCommandsTest {
    // Holds each test's manifests, built APKs and other files, and is emptied after the test.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PackageManager pm;

    // Runs before each test: it sets the device model, resets the screen state and installs the
    // package fakes, and only then fetches the package manager the assertions read.
    @Before
    public void setUp() {
        ShadowBuild.setModel("NAUTIZ_X2");
        Screens.reset();
        DevicePackages.install();
        pm = Screens.app().getPackageManager();
    }

    // Joins the commands with the U+001D group separator into the raw extra, so two commands
    // arrive as one string with that character between the JSON objects. It idles until execution
    // ends and insists the final screen is CompletedActivity, whose intent carries has_errors and
    // errors.
    private Intent run(String... commands) {
        Screens.start(new Intent(Screens.app(), ExecuteActivity.class)
                .putExtra("raw", String.join("\u001D", commands))
                .putExtra("flags", 0));
        Screens.idle();
        Activity completed = Screens.current();
        assertTrue(completed instanceof CompletedActivity);
        return completed.getIntent();
    }

    /** A tiny APK made by aapt from a manifest: package, version, attributes and the manifest's content. */
    private File apk(String name, String pkg, int version, String manifestExtra, String content) throws Exception {
        // The caller's content decides the application element: without "<application" in it, a
        // label-only element is appended whose label is the package name; versionName is the code
        // plus ".0", so 2 becomes "2.0".
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\"" + manifestExtra + ">"
                + "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"33\"/>"
                + (content.contains("<application") ? content : content + "<application android:label=\"" + pkg + "\"/>") + "</manifest>").getBytes());
        File out = new File(folder.getRoot(), name);
        // -f overwrites an earlier output and -I links against the framework resources so android:
        // attributes resolve; inheritIO puts aapt's messages in the test log, and a non-zero exit
        // fails the test.
        java.lang.Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return out;
    }

    private static String install(File apk) {
        return cmd("'cmd':'install','path':'" + apk + "'");
    }

    private void ok(Intent result) {
        // The errors text is used as the assertion message, so a failing command shows why.
        assertFalse(result.getStringExtra("errors"), result.getBooleanExtra("has_errors", false));
    }

    private static String cmd(String json) {
        // Single quotes become double quotes, so 'cmd':'install' turns into {"cmd":"install"}; a
        // literal quote inside a value has to be written as an escaped quote, as the appconfig
        // test does.
        return "{" + json.replace('\'', '"') + "}";
    }

    private int sessions() {
        return pm.getPackageInstaller().getAllSessions().size();
    }

    @Test
    public void installsApkAndSkipsSameOrOlderVersion() throws Exception {
        ok(run(install(apk("a2.apk", "com.example.a", 2, "", ""))));
        assertEquals(2, pm.getPackageInfo("com.example.a", 0).getLongVersionCode());

        // The same version from another file, an older version and a missing file that names the
        // installed package and version all pass without error. The missing file passing shows the
        // package and version are compared before the path is read.
        ok(run(install(apk("a2b.apk", "com.example.a", 2, "", "")), install(apk("a1.apk", "com.example.a", 1, "", "")),
                cmd("'cmd':'install','path':'/never/there.apk','package':'com.example.a','version':2")));
        // The only session is the one opened by the first install, so none of the three skipped
        // installs opened one.
        assertEquals(1, sessions());
        assertEquals(2, pm.getPackageInfo("com.example.a", 0).getLongVersionCode());
    }

    @Test
    public void installsFromUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        Buffer body = new Buffer().write(Files.readAllBytes(apk("u.apk", "com.example.u", 3, "", "").toPath()));
        // Two copies of the same APK bytes are queued, each with its own buffer because serving a
        // body consumes it, so the command may fetch the URL twice.
        server.enqueue(new MockResponse().setBody(body.clone()));
        server.enqueue(new MockResponse().setBody(body));
        // Port 0 picks any free port on the loopback address; server.url then builds the matching
        // address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            ok(run(cmd("'cmd':'install','path':'" + server.url("/u.apk") + "'")));
        } finally {
            server.shutdown();
        }
        assertEquals(3, pm.getPackageInfo("com.example.u", 0).getLongVersionCode());
    }

    @Test
    public void installsXapkWithSplits() throws Exception {
        File base = apk("base.apk", "com.example.x", 7, "", "");
        File split = apk("config.en.apk", "com.example.x", 7, " split=\"config.en\"", "");
        File xapk = new File(folder.getRoot(), "x.xapk");
        ZipUtil.packEntries(new File[]{base, split}, xapk);
        // The manifest.json names the package and lists both files with their ids, which is how
        // the command pairs each entry of the archive with its split.
        ZipUtil.addEntry(xapk, "manifest.json", ("{'package_name':'com.example.x','version_name':'7.0','version_code':7,'min_sdk_version':21,"
                + "'split_apks':[{'file':'base.apk','id':'base'},{'file':'config.en.apk','id':'config.en'}]}").replace('\'', '"').getBytes());
        ok(run(install(xapk)));
        // Only the split reports a split name; the base APK has none.
        assertArrayEquals(new String[]{"config.en"}, pm.getPackageInfo("com.example.x", 0).splitNames);
    }

    @Test
    public void fileThatIsNoApkFails() throws Exception {
        File bad = folder.newFile("bad.apk");
        Files.write(bad.toPath(), "not an apk".getBytes());
        Intent result = run(install(bad));
        // The error text carries the path of the bad file.
        assertTrue(result.getStringExtra("errors"), result.getStringExtra("errors").contains("Invalid APK file at " + bad));
    }

    @Test
    public void installsAndUninstallsCaCert() throws Exception {
        File cert = folder.newFile("ca.pem");
        // certificateAuthority(0) makes a CA certificate allowed to sign end certificates only;
        // its subject CN is what the report is searched for.
        Files.write(cert.toPath(), new HeldCertificate.Builder().commonName("Staging CA").certificateAuthority(0).build().certificatePem().getBytes());
        ok(run(cmd("'cmd':'install-cert','path':'" + cert + "'")));
        assertTrue(DevicePackages.report().contains("CN=Staging CA"));
        ok(run(cmd("'cmd':'install-cert','path':'" + cert + "','uninstall':true")));
        assertFalse(DevicePackages.report().contains("CN=Staging CA"));
    }

    // CAMERA and READ_CONTACTS are runtime permissions, while SYSTEM_ALERT_WINDOW is granted
    // through its app op, which the tests read with op.
    private static final String PERMS = "<uses-permission android:name=\"android.permission.CAMERA\"/>"
            + "<uses-permission android:name=\"android.permission.READ_CONTACTS\"/>"
            + "<uses-permission android:name=\"android.permission.SYSTEM_ALERT_WINDOW\"/>";

    private boolean granted(String permission, String pkg) {
        return pm.checkPermission(permission, pkg) == PackageManager.PERMISSION_GRANTED;
    }

    // Reads the raw mode stored for the package's uid, without throwing, so MODE_DEFAULT and
    // MODE_ERRORED can be told apart.
    private int op(String op, String pkg) throws Exception {
        AppOpsManager appOps = (AppOpsManager) Screens.app().getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpRawNoThrow(op, pm.getApplicationInfo(pkg, 0).uid, pkg);
    }

    @Test
    public void apppermGrantsOneShorthandOrAll() throws Exception {
        // The leading dot is shorthand for the android.permission prefix, and only the named
        // permission is granted.
        ok(run(install(apk("p.apk", "com.example.p", 1, "", PERMS)),
                cmd("'cmd':'appperm','package':'com.example.p','permission':'.CAMERA'")));
        assertTrue(granted("android.permission.CAMERA", "com.example.p"));
        assertFalse(granted("android.permission.READ_CONTACTS", "com.example.p"));

        ok(run(cmd("'cmd':'appperm','package':'com.example.p','permission':'all'")));
        assertTrue(granted("android.permission.READ_CONTACTS", "com.example.p"));
        assertEquals(AppOpsManager.MODE_ALLOWED, op(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, "com.example.p"));
        // A package that requests no permissions also succeeds with 'all'.
        ok(run(install(apk("n.apk", "com.example.n", 1, "", "")), cmd("'cmd':'appperm','package':'com.example.n','permission':'all'")));
    }

    @Test
    public void appopsAllowsDeniesAndResets() throws Exception {
        String set = "'cmd':'appops','package':'com.example.a','permission':'WRITE_SETTINGS','mode':";
        ok(run(install(apk("a.apk", "com.example.a", 1, "", "")), cmd(set + "'allow'")));
        assertEquals(AppOpsManager.MODE_ALLOWED, op(AppOpsManager.OPSTR_WRITE_SETTINGS, "com.example.a"));
        ok(run(cmd(set + "'deny'")));
        assertEquals(AppOpsManager.MODE_ERRORED, op(AppOpsManager.OPSTR_WRITE_SETTINGS, "com.example.a"));
        // With reset set, the op goes back to MODE_DEFAULT even though the mode says deny.
        ok(run(cmd(set + "'deny','reset':true")));
        assertEquals(AppOpsManager.MODE_DEFAULT, op(AppOpsManager.OPSTR_WRITE_SETTINGS, "com.example.a"));
        // An unknown mode fails with an error that names it.
        assertTrue(run(cmd(set + "'maybe'")).getStringExtra("errors").contains("Unknown app op mode maybe"));
    }

    @Test
    public void appconfigSetsRestrictions() throws Exception {
        // In Java the value holds \' sequences, which cmd turns into \" so the value stays one
        // JSON string. The package is not installed here, and the restrictions are still stored
        // with their string, int and boolean types.
        ok(run(cmd("'cmd':'appconfig','package':'com.example.a','value':'{\\'server\\':\\'https://x\\',\\'retries\\':3,\\'kiosk\\':true}'")));
        UserManager users = (UserManager) Screens.app().getSystemService(Context.USER_SERVICE);
        Bundle config = users.getApplicationRestrictions("com.example.a");
        assertEquals("https://x", config.getString("server"));
        assertEquals(3, config.getInt("retries"));
        assertTrue(config.getBoolean("kiosk"));
    }

    // Declares one exported activity with the given filter plus the DEFAULT category, labelled
    // App; the shortcut test expects that label.
    private static String activity(String name, String filter) {
        return "<application android:label=\"App\"><activity android:name=\"" + name + "\" android:exported=\"true\">"
                + "<intent-filter>" + filter + "<category android:name=\"android.intent.category.DEFAULT\"/></intent-filter></activity></application>";
    }

    private static final String HOME = "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.HOME\"/>";

    @Test
    public void pmSetsEachMode() throws Exception {
        // This local string hides the pm field, hence this.pm in the assertions below.
        String pm = "'cmd':'pm','package':'com.example.a','mode':";
        // The first command repeats the package key, and the component assertion below shows that
        // the later value, with the component, is the one applied. 'h' hides the app and a bare
        // 'd' disables the whole package, while 'c' and 's' bring the force stop and the cleared
        // data checked next.
        ok(run(install(apk("a.apk", "com.example.a", 1, "", activity(".Main", HOME))),
                cmd(pm + "'d','package':'com.example.a/.Main'"), cmd(pm + "'h'"), cmd(pm + "'d'"), cmd(pm + "'c'"), cmd(pm + "'s'")));
        ComponentName main = new ComponentName("com.example.a", "com.example.a.Main");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, this.pm.getComponentEnabledSetting(main));
        assertTrue(this.pm.getApplicationHiddenSettingAsUser("com.example.a", Process.myUserHandle()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, this.pm.getApplicationEnabledSetting("com.example.a"));
        assertTrue(shadowOf((ActivityManager) Screens.app().getSystemService(Context.ACTIVITY_SERVICE)).isPackageForceStopped("com.example.a"));
        assertTrue(DevicePackages.report().contains("data cleared"));

        // Registers a preferred activity directly, so 'cpa' has one to clear.
        this.pm.addPreferredActivity(new IntentFilter(Intent.ACTION_MAIN), 0, null, main);
        ok(run(cmd(pm + "'u'"), cmd(pm + "'e'"), cmd(pm + "'cpa'")));
        assertFalse(this.pm.getApplicationHiddenSettingAsUser("com.example.a", Process.myUserHandle()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, this.pm.getApplicationEnabledSetting("com.example.a"));
        assertEquals(0, this.pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), "com.example.a"));

        ok(run(cmd(pm + "'r'")));
        assertFalse(DevicePackages.report().contains("com.example.a"));
        // Mode 'x' on a component is refused with an error rather than ignored.
        assertTrue(run(cmd(pm + "'x','package':'com.example.a/.Main'")).getStringExtra("errors").contains("can only be set"));
    }

    private OverlayInfo overlay(String pkg) {
        return ((OverlayManager) Screens.app().getSystemService(Context.OVERLAY_SERVICE)).getOverlayInfo(pkg, Process.myUserHandle());
    }

    @Test
    public void overlayEnablesDisablesAndExclusive() throws Exception {
        // Both overlays target the same package in the theme category, which is what makes
        // 'exclusive' switch o1 off when it enables o2.
        String target = "<overlay android:targetPackage=\"com.example.a\" android:category=\"theme\"/>";
        ok(run(install(apk("a.apk", "com.example.a", 1, "", "")), install(apk("o1.apk", "com.example.o1", 1, "", target)),
                install(apk("o2.apk", "com.example.o2", 1, "", target)),
                cmd("'cmd':'overlay','mode':'e','package':'com.example.o1'")));
        assertTrue(overlay("com.example.o1").isEnabled());
        ok(run(cmd("'cmd':'overlay','mode':'exclusive','package':'com.example.o2'")));
        assertTrue(overlay("com.example.o2").isEnabled());
        assertFalse(overlay("com.example.o1").isEnabled());
        ok(run(cmd("'cmd':'overlay','mode':'disable','package':'com.example.o2'")));
        assertFalse(overlay("com.example.o2").isEnabled());
    }

    private List<ComponentName> preferred(String pkg) {
        List<ComponentName> activities = new ArrayList<>();
        pm.getPreferredActivities(new ArrayList<>(), activities, pkg);
        return activities;
    }

    @Test
    public void preferredActivityAndSetHome() throws Exception {
        String view = "<action android:name=\"android.intent.action.VIEW\"/><data android:scheme=\"https\"/>";
        ok(run(install(apk("b.apk", "com.example.b", 1, "", activity(".Browser", view))),
                install(apk("c.apk", "com.example.c", 1, "", activity(".Browser", view))),
                cmd("'cmd':'preferred-activity','intent':'https://example.com/','package':'com.example.c'")));
        // Both browsers handle https views, and the preference goes to the one the command names.
        assertEquals(new ComponentName("com.example.c", "com.example.c.Browser"), preferred("com.example.c").get(0));

        ok(run(install(apk("h.apk", "com.example.h", 1, "", activity(".Home", HOME))), cmd("'cmd':'set-home','class':'com.example.h/.Home'")));
        assertEquals(new ComponentName("com.example.h", "com.example.h.Home"), pm.resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0).getComponentInfo().getComponentName());
        // Naming a package that is not installed fails instead of leaving the home setting
        // unchanged without error.
        assertTrue(run(cmd("'cmd':'set-home','class':'com.example.none/.Home'")).getStringExtra("errors").contains("not installed"));
    }

    @Test
    public void shortcutPinsThroughFallbackOrLauncherProvider() throws Exception {
        String launcher = "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>";
        // With no launcher provider present, the fallback helper is chosen and the shortcut is
        // requested by broadcast.
        ok(run(install(apk("a.apk", "com.example.a", 1, "", activity(".Main", launcher))), cmd("'cmd':'shortcut','class':'com.example.a/.Main'")));
        // The pin request is the last broadcast sent, which is why the final index is taken.
        Intent pin = shadowOf(Screens.app()).getBroadcastIntents().get(shadowOf(Screens.app()).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT_KIOSK", pin.getAction());
        assertEquals("App", pin.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // Once a launcher provider exists, the next shortcut is written into its favorites table
        // instead.
        DevicePackages.installLauncher();
        // The class here has no activity part, yet the stored intent names the launcher activity,
        // so the command resolves it from the package.
        ok(run(cmd("'cmd':'shortcut','class':'com.example.a','screen':0,'x':1,'y':2")));
        try (Cursor row = Screens.app().getContentResolver().query(Uri.parse("content://com.android.launcher3.settings/favorites"),
                new String[]{"title", "intent", "cellX", "cellY"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("App", row.getString(0));
            assertTrue(row.getString(1).contains("component=com.example.a/com.example.a.Main;"));
            assertEquals(1, row.getInt(2));
        }
        // Row 3 full, so the requested cell and the search along the row find none.
        String at = "'cmd':'shortcut','class':'com.example.a','screen':0,'duplicate':true,'y':3,'x':";
        // The four shortcuts at x 0 to 3 fill row 3, and duplicate lets the same app be placed
        // again.
        ok(run(cmd(at + "0"), cmd(at + "1"), cmd(at + "2"), cmd(at + "3")));
        assertTrue(run(cmd(at + "1")).getStringExtra("errors").contains("Unable to find empty cell"));
    }

    @Test
    public void runInternalKioskhomeAndFactoryReset() throws Exception {
        // The package carries the runtime permissions and a HOME activity, so the 'kioskhome' run
        // can grant permissions and the write settings op, enable accessibility and make it the
        // preferred home.
        ok(run(install(apk("k.apk", "com.dortarix.kioskhome", 1, "", PERMS + activity("com.dortarix.kioskhome.activity.HomeActivity", HOME))),
                cmd("'cmd':'run-internal','name':'kioskhome'")));
        assertTrue(granted("android.permission.CAMERA", "com.dortarix.kioskhome"));
        assertEquals(AppOpsManager.MODE_ALLOWED, op(AppOpsManager.OPSTR_WRITE_SETTINGS, "com.dortarix.kioskhome"));
        assertEquals("1", Settings.Secure.getString(Screens.app().getContentResolver(), "accessibility_enabled"));
        assertEquals("com.dortarix.kioskhome", preferred("com.dortarix.kioskhome").get(0).getPackageName());

        ok(run(cmd("'cmd':'run-internal','name':'factory-reset'")));
        // The factory reset is a broadcast of the platform action, addressed only to the android
        // package.
        Intent reset = shadowOf(Screens.app()).getBroadcastIntents().get(shadowOf(Screens.app()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_FACTORY_RESET, reset.getAction());
        assertEquals("android", reset.getPackage());
    }
}
