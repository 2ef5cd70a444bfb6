/*
 * Stands in for the device's package side where Robolectric lacks it. install() resets the shared
 * state and registers sync() as a device turn. Each turn runs pending uninstall callbacks, applies
 * the text requests queued in the state folder, prints new shortcut and factory-reset broadcasts,
 * and prints the packages report whenever it has changed since the last one. The nested shadows
 * replace single service methods: a session commit installs its APKs through installApks and calls
 * AppReplaced.after, and the overlay and CA certificate shadows keep the static map and list that
 * report() reads. install() must run before the first sync(), because it sets the counters and the
 * baseline report.
 */
package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.om.OverlayInfo;
import android.content.om.OverlayManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's package side where Robolectric leaves it out, for the start and the tests: installs
 * what a PackageInstaller session commits, takes up the requests that the pm/am stand-ins leave in
 * the device state folder, finishes uninstalls, keeps overlays, CA certificates and app
 * restrictions, and (with -Ddevice.launcher=com.android.launcher3) has a stock launcher with its
 * settings provider. Prints what it does, and each change of the packages' state, as "-- device:"
 * lines.
 */
public final class DevicePackages {
    public static final String LAUNCHER = "com.android.launcher3";
    /**
     * Index into the app's sent broadcasts: entries below it are already handled. If install()
     * sees 5 broadcasts it stores 5, and a turn that finds 7 looks at entries 5 and 6, then stores
     * 7.
     */
    private static int broadcastsSeen;
    /**
     * Same counting as broadcastsSeen, over Robolectric's list of deleted packages.
     */
    private static int deletedSeen;
    /**
     * The report last printed, or the one taken at install(), so a turn with no change prints
     * nothing.
     */
    private static String lastReport;
    /**
     * Keyed by overlay package name. Insertion order fixes the order in which
     * setEnabledExclusiveInCategory visits overlays. A state change replaces the entry with a new
     * OverlayInfo.
     */
    private static final Map<String, OverlayInfo> overlays = new LinkedHashMap<>();
    /**
     * Encoded certificates in install order, compared by content; report() lists their subjects.
     */
    private static final List<byte[]> caCerts = new ArrayList<>();

    private DevicePackages() {
    }

    /** Starts the device part: call once the app is up, before the commands run. */
    public static void install() {
        // Requests that an earlier run left untaken are not this run's.
        requestsFile().delete();
        // Counting from the current size keeps broadcasts sent before install() from being
        // printed.
        broadcastsSeen = shadowOf(app()).getBroadcastIntents().size();
        deletedSeen = shadowOf(app().getPackageManager()).getDeletedPackages().size();
        // Static state would otherwise carry over from an earlier run in the same process.
        overlays.clear();
        caCerts.clear();
        if (LAUNCHER.equals(System.getProperty("device.launcher"))) {
            installLauncher();
        }
        // Baseline, so the first turn prints a report only after something changes.
        lastReport = report();
        Screens.addDevice(DevicePackages::sync);
    }

    /** One turn of the device: what the app asked for since the last turn is done. */
    public static void sync() {
        PackageManager pm = app().getPackageManager();
        // Runs first so that packages these callbacks delete are already in the list read next.
        shadowOf(pm).doPendingUninstallCallbacks();
        List<String> deleted = new ArrayList<>(shadowOf(pm).getDeletedPackages());
        // Prints only entries added since the last turn and advances the counter past them.
        for (; deletedSeen < deleted.size(); deletedSeen++) {
            System.out.println("-- device: uninstalled " + deleted.get(deletedSeen));
        }
        // Applied before the broadcasts and the report are read, so this turn's report already
        // shows the requests' effects.
        applyRequests();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            // A kiosk shortcut request prints its name and the target component; with no target
            // intent it prints null.
            if ("com.android.launcher.action.INSTALL_SHORTCUT_KIOSK".equals(intent.getAction())) {
                Intent target = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                System.out.println("-- device: pin shortcut \"" + intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + "\" for "
                        + (target == null ? null : target.getComponent().flattenToShortString()));
            } else if (Intent.ACTION_FACTORY_RESET.equals(intent.getAction()) && "android".equals(intent.getPackage())) {
                System.out.println("-- device: factory reset (reason " + intent.getStringExtra(Intent.EXTRA_REASON) + ")");
            }
        }
        String report = report();
        // The whole report is printed again, not a diff, whenever any line differs.
        if (!report.equals(lastReport)) {
            lastReport = report;
            System.out.print("-- device: packages now\n" + report);
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File requestsFile() {
        // With STAGING_DEVICE_STATE unset and TMPDIR unset, the file is
        // /tmp/staging-device/package-requests.
        String dir = System.getenv("STAGING_DEVICE_STATE");
        if (dir == null) {
            dir = System.getenv().getOrDefault("TMPDIR", "/tmp") + "/staging-device";
        }
        return new File(dir, "package-requests");
    }

    /** The lines that pm and am appended since the last turn, taken off the queue and applied. */
    private static void applyRequests() {
        File file = requestsFile();
        File taken = new File(file.getParentFile(), file.getName() + ".taken");
        // Renaming takes the whole queue in one step, so anything written under the original name
        // afterwards waits for the next turn. A failed rename, as when no file exists, means there
        // is nothing to do.
        if (!file.renameTo(taken)) {
            return;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(taken.toPath()), "UTF-8");
            // Deleted once read, so the same lines are never applied twice.
            Files.delete(taken.toPath());
        } catch (IOException e) {
            // An I/O failure stops the turn as an unchecked exception.
            throw new IllegalStateException(e);
        }
        PackageManager pm = app().getPackageManager();
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        UserHandle user = Process.myUserHandle();
        // Fields are split on single spaces: field 1 is the verb, field 2 the package, and field 3
        // the permission for grant and revoke. Field 0 is not read. Lines with fewer than three
        // fields, such as the empty piece after a trailing newline, are skipped.
        for (String line : text.split("\n")) {
            String[] r = line.split(" ");
            if (r.length < 3) {
                continue;
            }
            try {
                // A verb outside these cases changes nothing, and the line is still printed as
                // done.
                switch (r[1]) {
                    case "grant":
                        pm.grantRuntimePermission(r[2], r[3], user);
                        break;
                    case "revoke":
                        pm.revokeRuntimePermission(r[2], r[3], user);
                        break;
                    case "clear":
                        pm.clearApplicationUserData(r[2], null);
                        break;
                    case "hide":
                    case "unhide":
                        // Hide and unhide share one call; the verb picks the boolean.
                        pm.setApplicationHiddenSettingAsUser(r[2], r[1].equals("hide"), user);
                        break;
                    case "enable":
                    case "disable":
                        pm.setApplicationEnabledSetting(r[2], r[1].equals("enable")
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                        break;
                    case "force-stop":
                        am.forceStopPackage(r[2]);
                        break;
                }
                System.out.println("-- device: " + line);
            } catch (RuntimeException e) {
                System.out.println("-- device: " + line + " failed: " + e.getMessage());
            }
        }
    }

    /** The state of every package but the app itself, as the platform reports it. */
    public static String report() {
        // Each line reads like "  com.example version 3, disabled, hidden, granted [CAMERA]".
        // Qualifiers appear only when they differ from the package's default state.
        Context context = app();
        PackageManager pm = context.getPackageManager();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        StringBuilder out = new StringBuilder();
        // GET_PERMISSIONS fills requestedPermissions. The MATCH flags also list disabled packages
        // and packages marked uninstalled.
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS)) {
            String name = info.packageName;
            if (name.equals(context.getPackageName())) {
                continue;
            }
            int enabled;
            try {
                // Throws for a package the manager no longer knows; such a package is left out of
                // the report.
                enabled = pm.getApplicationEnabledSetting(name);
            } catch (IllegalArgumentException uninstalled) {
                continue;
            }
            out.append("  ").append(name).append(" version ").append(info.getLongVersionCode());
            // The default enabled state adds nothing, so only explicit settings show.
            if (enabled != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                out.append(enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ? ", enabled" : ", disabled");
            }
            out.append(pm.getApplicationHiddenSettingAsUser(name, Process.myUserHandle()) ? ", hidden" : "");
            out.append(shadowOf(am).isPackageForceStopped(name) ? ", force-stopped" : "");
            out.append(((ShadowApplicationPackageManager) Shadow.extract(pm)).getClearedApplicationUserDataPackages().contains(name) ? ", data cleared" : "");
            List<String> granted = new ArrayList<>();
            // Permissions and their flags are parallel arrays. The guard covers packages that
            // request none, and installApks makes sure the flags array exists.
            for (int i = 0; info.requestedPermissions != null && i < info.requestedPermissions.length; i++) {
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    // android.permission.CAMERA is shown as CAMERA; permissions outside that
                    // prefix keep their full name.
                    granted.add(info.requestedPermissions[i].replace("android.permission.", ""));
                }
            }
            out.append(granted.isEmpty() ? "" : ", granted " + granted);
            // Asks for every op of every package and keeps this package's entries; a null list
            // counts as empty.
            List<AppOpsManager.PackageOps> ops = appOps.getPackagesForOps((int[]) null);
            for (AppOpsManager.PackageOps packageOps : ops == null ? new ArrayList<AppOpsManager.PackageOps>() : ops) {
                for (AppOpsManager.OpEntry op : name.equals(packageOps.getPackageName()) ? packageOps.getOps() : new ArrayList<AppOpsManager.OpEntry>()) {
                    out.append(", app op ").append(AppOpsManager.opToName(op.getOp())).append('=').append(AppOpsManager.modeToName(op.getMode()));
                }
            }
            Bundle restrictions = users.getApplicationRestrictions(name);
            // An empty restrictions bundle adds nothing.
            out.append(restrictions.isEmpty() ? "" : ", app config " + restrictions);
            List<IntentFilter> filters = new ArrayList<>();
            List<ComponentName> activities = new ArrayList<>();
            // Fills both lists in step, so filters.get(i) belongs to activities.get(i). Only the
            // filter's first action is printed, or nothing if it has none.
            pm.getPreferredActivities(filters, activities, name);
            for (int i = 0; i < activities.size(); i++) {
                IntentFilter filter = filters.get(i);
                List<String> categories = new ArrayList<>();
                for (int c = 0; c < filter.countCategories(); c++) {
                    categories.add(filter.getCategory(c));
                }
                out.append(", preferred ").append(activities.get(i).flattenToShortString()).append(" for ")
                        .append(filter.countActions() > 0 ? filter.getAction(0) : "").append(' ').append(categories);
            }
            OverlayInfo overlay = overlays.get(name);
            // Read from this class's overlay map, not from the package manager.
            out.append(overlay == null ? "" : ", overlay for " + overlay.targetPackageName + (overlay.isEnabled() ? " enabled" : " disabled"));
            out.append('\n');
        }
        // Certificates follow the package lines, in install order.
        for (byte[] cert : caCerts) {
            out.append("  CA certificate ").append(subject(cert)).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns the subject name of the parsed certificate, or null for anything that does not parse
     * as X.509. installCaCert uses that null to refuse.
     */
    private static String subject(byte[] cert) {
        try {
            return ((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert))).getSubjectX500Principal().getName();
        } catch (Exception e) {
            return null;
        }
    }

    /** Installs APKs as the platform does from a session: the base APK with its splits. */
    static String installApks(List<File> apks) throws PackageParser.PackageParserException {
        // Each APK is parsed lightly. The one with no split name is fully parsed as the base, and
        // the others only add their split name. A base plus two splits gives two split names with
        // revision codes 0 and 0.
        PackageParser.Package base = null;
        List<String> splits = new ArrayList<>();
        for (File apk : apks) {
            PackageParser.ApkLite lite = PackageParser.parseApkLite(apk, 0);
            if (lite.splitName == null) {
                base = ShadowPackageParser.callParsePackage(apk.toPath());
            } else {
                splits.add(lite.splitName);
            }
        }
        if (base == null) {
            // commit() catches this and reports the install as failed.
            throw new IllegalArgumentException("no base APK in the session");
        }
        if (!splits.isEmpty()) {
            base.splitNames = splits.toArray(new String[0]);
            base.splitRevisionCodes = new int[splits.size()];
        }
        shadowOf(app().getPackageManager()).addPackageInternal(base);
        // Runtime permissions start out not granted.
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(base.packageName);
        // A zeroed flag array marks every requested permission as not granted. It is added only
        // when the parser left the flags unset.
        if (info.requestedPermissions != null && info.requestedPermissionsFlags == null) {
            info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        }
        // Overlay APKs are recorded disabled; enabling goes through the Overlays shadow.
        if (base.mOverlayTarget != null) {
            overlays.put(base.packageName, new OverlayInfo(base.packageName, base.mOverlayTarget, base.mOverlayTargetName,
                    base.mOverlayCategory, base.baseCodePath, OverlayInfo.STATE_DISABLED, UserHandle.myUserId(), base.mOverlayPriority, true));
        }
        System.out.println("-- device: installed " + base.packageName + " version " + base.mVersionCode + (splits.isEmpty() ? "" : " with splits " + splits));
        // The name lets commit() report the package and check whether the app replaced itself.
        return base.packageName;
    }

    /** A session that keeps what the app writes and installs it on commit, as the platform does. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Files in the order the app opened them; commit() checks and installs them in that order.
         */
        private final List<File> files = new ArrayList<>();
        private File dir;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            // One temporary folder per session, made on the first write.
            if (dir == null) {
                dir = Files.createTempDirectory("session").toFile();
            }
            File file = new File(dir, name);
            files.add(file);
            return new FileOutputStream(file);
        }

        /**
         * Does nothing, so the app's fsync call goes through after writing.
         */
        @Implementation
        protected void fsync(OutputStream out) {
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            // Read from the shadow's field, because the status intent must carry the session id.
            int sessionId = ReflectionHelpers.getField(this, "sessionId");
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            // The device refuses a session whose APK is another package than the one it was made for.
            String expected = app().getPackageManager().getPackageInstaller().getSessionInfo(sessionId).getAppPackageName();
            try {
                String apkPackage = expected;
                // Checks the APKs in order and stops at the first with another package. With
                // expected com.x and files for com.x then com.y, apkPackage ends as com.y and the
                // install is refused. With no expected package, nothing is checked.
                for (int i = 0; expected != null && i < files.size() && expected.equals(apkPackage); i++) {
                    apkPackage = PackageParser.parseApkLite(files.get(i), 0).packageName;
                }
                if (expected != null && !expected.equals(apkPackage)) {
                    String message = "INSTALL_FAILED_INVALID_APK: Package " + apkPackage + " is not the session's " + expected;
                    System.out.println("-- device: install refused: " + message);
                    result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, expected)
                            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
                } else {
                    // AppReplaced.after runs after the install and before the status is sent, the
                    // order its own doc asks for. Its finish and broadcast are posted to the main
                    // looper, so they run after this method.
                    String installed = installApks(files);
                    AppReplaced.after(installed);
                    result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, installed)
                            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED");
                }
            } catch (Exception e) {
                // Any failure, such as an unparsable file or no base APK, is sent as
                // STATUS_FAILURE_INVALID without a package name.
                System.out.println("-- device: install failed: " + e.getMessage());
                result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_PARSE_FAILED_NOT_APK: " + e.getMessage());
            }
            try {
                // The status goes to the app's receiver for every commit; a sending failure is
                // rethrown unchecked.
                statusReceiver.sendIntent(app(), 0, result, null, null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's overlay manager service: overlays come from installed overlay APKs. */
    @Implements(value = OverlayManager.class, isInAndroidSdk = false)
    public static class Overlays {
        @Implementation
        protected OverlayInfo getOverlayInfo(String packageName, UserHandle user) {
            // Null for any package that is not an installed overlay.
            return overlays.get(packageName);
        }

        @Implementation
        protected void setEnabled(String packageName, boolean enable, UserHandle user) {
            // An unknown package throws, as the platform service does.
            OverlayInfo overlay = overlays.get(packageName);
            if (overlay == null) {
                throw new IllegalStateException("setEnabled failed; overlay " + packageName + " not found");
            }
            // The copy constructor keeps everything but the state, and the map entry is replaced.
            overlays.put(packageName, new OverlayInfo(overlay, enable ? OverlayInfo.STATE_ENABLED : OverlayInfo.STATE_DISABLED));
            System.out.println("-- device: overlay " + packageName + (enable ? " enabled" : " disabled"));
        }

        @Implementation
        protected void setEnabledExclusiveInCategory(String packageName, UserHandle user) {
            OverlayInfo overlay = overlays.get(packageName);
            if (overlay == null || overlay.category == null) {
                throw new IllegalStateException("setEnabledExclusiveInCategory failed; overlay " + packageName + " not found or without category");
            }
            // Iterates a copy, because setEnabled puts into the map. For overlays A and B with the
            // same target and category, choosing B disables A and enables B, printing each.
            for (OverlayInfo other : new ArrayList<>(overlays.values())) {
                if (other.targetPackageName.equals(overlay.targetPackageName) && overlay.category.equals(other.category)) {
                    // Identity works here because the copy was taken before any put, so it still
                    // holds the object fetched above.
                    setEnabled(other.packageName, other == overlay, user);
                }
            }
        }
    }

    /** The package manager service's addUniquePreferredActivity, as Robolectric keeps preferred activities. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Packages extends ShadowApplicationPackageManager {
        @Implementation
        protected void addUniquePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
            // Forwarded to Robolectric's store, so the entry shows in getPreferredActivities and
            // in the report.
            addPreferredActivity(filter, match, set, activity);
        }
    }

    /** The device policy service's CA certificate store; the rest is Robolectric's. */
    @Implements(DevicePolicyManager.class)
    public static class Policy extends ShadowDevicePolicyManager {
        @Implementation
        protected boolean installCaCert(ComponentName admin, byte[] certBuffer) {
            // Bytes that are not an X.509 certificate are refused with false.
            if (subject(certBuffer) == null) {
                return false;
            }
            // Removing an equal copy first means installing the same certificate twice keeps one
            // entry, moved to the end.
            caCerts.removeIf(cert -> Arrays.equals(cert, certBuffer));
            caCerts.add(certBuffer);
            System.out.println("-- device: CA certificate installed: " + subject(certBuffer));
            return true;
        }

        @Implementation
        protected void uninstallCaCert(ComponentName admin, byte[] certBuffer) {
            // Prints only when an equal certificate was actually stored.
            if (caCerts.removeIf(cert -> Arrays.equals(cert, certBuffer))) {
                System.out.println("-- device: CA certificate removed: " + subject(certBuffer));
            }
        }
    }

    /** The user manager service's application restrictions for other packages. */
    @Implements(UserManager.class)
    public static class Users extends ShadowUserManager {
        @Implementation
        protected void setApplicationRestrictions(String packageName, Bundle restrictions, UserHandle user) {
            // The user is dropped; Robolectric's two-argument setter keeps what
            // getApplicationRestrictions later returns to report().
            setApplicationRestrictions(packageName, restrictions);
        }
    }

    /** A stock launcher: its home activity and its settings provider (favorites, workspaceScreens). */
    public static void installLauncher() {
        // Installs the package with its provider and adds the home activity with a MAIN, HOME and
        // DEFAULT filter, so a home intent resolves to it. It then creates the provider under the
        // com.android.launcher3.settings authority.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = LAUNCHER;
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = LAUNCHER;
        provider.name = LAUNCHER + ".LauncherProvider";
        provider.authority = LAUNCHER + ".settings";
        provider.readPermission = LAUNCHER + ".permission.READ_SETTINGS";
        provider.writePermission = LAUNCHER + ".permission.WRITE_SETTINGS";
        provider.applicationInfo = appInfo;
        ActivityInfo home = new ActivityInfo();
        home.packageName = LAUNCHER;
        home.name = LAUNCHER + ".Launcher";
        home.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = LAUNCHER;
        info.applicationInfo = appInfo;
        info.providers = new ProviderInfo[]{provider};
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addOrUpdateActivity(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName(LAUNCHER, home.name), filter);
        // Creating the provider from this ProviderInfo registers it under the authority, so
        // content URIs for it reach LauncherProvider.
        Robolectric.buildContentProvider(LauncherProvider.class).create(provider);
    }

    /**
     * Backs the launcher's settings provider with an in-memory database holding the favorites and
     * workspaceScreens tables.
     */
    public static class LauncherProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, empty each time the provider is created.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER, screen INTEGER,"
                    + " cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER, itemType INTEGER, appWidgetId INTEGER, icon BLOB,"
                    + " modified INTEGER, restored INTEGER, profileId INTEGER, rank INTEGER, options INTEGER)");
            db.execSQL("CREATE TABLE workspaceScreens (_id INTEGER PRIMARY KEY, screenRank INTEGER, modified INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns -1 on failure, which becomes a null URI below.
            long id = db.insert(uri.getPathSegments().get(0), null, values);
            // Rows with a title are printed with their screen and cell; other rows, such as
            // workspace screens, with their screenRank.
            System.out.println("-- device: launcher " + uri.getPathSegments().get(0) + " row " + id + ": "
                    + (values.containsKey("title") ? values.getAsString("title") + " at screen " + values.get("screen")
                    + " cell " + values.get("cellX") + "," + values.get("cellY") : "rank " + values.get("screenRank")));
            // The query part is dropped before the row id is appended.
            return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is deleted; callers always get 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Nothing is updated; callers always get 0 rows.
            return 0;
        }
    }
}
