/*
 * Sets up and then inspects the simulated device for settings runs. install() registers the shared
 * parts (telephony provider, SIM operator, hotspot, lock settings binder, secure lock screen
 * feature, display density property), then the parts of the named model, and passes
 * answerOtherApps to Screens.addDevice. The Wifi shadow makes enableNetwork with connect also mark
 * the network joined, which report() reads back later. report() rereads the script to list every
 * setting it names, then appends Wi-Fi, hotspot, Bluetooth, volumes, APNs, lock, locale,
 * restrictions, side keys, wallpaper, power schedules, broadcasts and the files of the device
 * state directory.
 */
package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SystemServiceRegistry;
import android.app.WallpaperManager;
import android.barcode.BarCodeManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.UserManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.widget.ILockSettings;
import com.android.internal.widget.LockPatternUtils;
import com.android.providers.telephony.TelephonyProvider;
import com.dortarix.devtools.sidekey.SidekeyManager;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.devtools.sidekey.service.SideKeyProvider;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stubs.device.LockSettingsService;
import com.lovdream.ILovdreamDevice;
import com.lovdream.LovdreamDeviceService;
import com.mediatek.schpwronoff.SchPwrProvider;
import com.unistrong.shortcutset.ShortcutsetResources;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * The device's parts behind the settings commands: the telephony provider with a SIM (operator
 * 00101), the lock settings service, a hotspot set up as "AndroidAP", the Wi-Fi radio joining the
 * network the app enables, other apps (not on this host) closing at once when the app starts one
 * for a result, and per model the side-key service (ALGIZ_RT10, Nautiz X9P, Nautiz X81), the Algiz
 * RT7's key map and scanner properties, the Nautiz X9's barcode service, or the Nautiz X6's
 * lovd_device service and key-shortcut app. report()
 * prints what the commands changed.
 */
public final class SettingsDevice {
    private SettingsDevice() {
    }

    public static void install(String model) throws Exception {
        Application app = Screens.app();
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("00101");
        app.getSystemService(WifiManager.class).setSoftApConfiguration(new SoftApConfiguration.Builder()
                .setSsid("AndroidAP").setPassphrase("androidap", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, LockSettingsService.create());
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.secure_lock_screen", true);
        // Writes the current densityDpi into ro.sf.lcd_density through the setprop tool; waitFor()
        // blocks until the tool exits, so the property is in place before the model setup and the
        // run.
        new ProcessBuilder("setprop", "ro.sf.lcd_density", String.valueOf(app.getResources().getDisplayMetrics().densityDpi))
                .inheritIO().start().waitFor();
        // Model strings are matched exactly, which is why the underscore and space spellings are
        // listed separately; an unlisted model gets only the shared parts above.
        switch (model) {
            case "ALGIZ_RT10":
            case "ALGIZ RT10":
            case "Nautiz X9P":
            case "Nautiz X81":
                Robolectric.setupContentProvider(SideKeyProvider.class, SidekeyManager.AUTHORITY);
                break;
            case "Algiz RT7":
                new ProcessBuilder("setprop", "persist.sys.keymap", "131,132,133,134").inheritIO().start().waitFor();
                new ProcessBuilder("setprop", "ro.device.barcode", "1").inheritIO().start().waitFor();
                break;
            case "NAUTIZ_X6":
                ShadowServiceManager.addBinderService("lovd_device", ILovdreamDevice.class, new LovdreamDeviceService());
                // The key-shortcut app only has to look installed: a bare PackageInfo whose
                // package names match, plus resources registered under that package name for
                // lookups by package.
                PackageInfo info = new PackageInfo();
                info.packageName = "com.unistrong.shortcutset";
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                shadowOf(app.getPackageManager()).installPackage(info);
                ShadowPackageManager.resources.put(info.packageName, new ShortcutsetResources());
                break;
            case "NAUTIZ_X2":
            case "Nautiz X2":
            case "Nautiz_X9":
            case "Nautiz X41":
                Robolectric.setupContentProvider(SchPwrProvider.class, SchPwrProvider.AUTHORITY);
                // Only this model of the group also gets the barcode service; the others get just
                // the power schedule provider.
                if (model.equals("Nautiz_X9")) {
                    serveBarCodeManager();
                }
                break;
            default:
        }
        Screens.addDevice(SettingsDevice::answerOtherApps);
    }

    /** The Nautiz X9's scanner: one BarCodeManager, the "barcode" system service of every context. */
    private static void serveBarCodeManager() {
        BarCodeManager manager = new BarCodeManager();
        // The registry takes new services only while the system registers its own.
        ReflectionHelpers.setStaticField(SystemServiceRegistry.class, "sInitializing", true);
        SystemServiceRegistry.registerStaticService("barcode", BarCodeManager.class, () -> manager);
        ReflectionHelpers.setStaticField(SystemServiceRegistry.class, "sInitializing", false);
    }

    /** The Wi-Fi radio: joins at once the network the app enables with "connect", as the Wi-Fi service does. */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            // The base call runs first so the network is enabled as usual and its return value is
            // kept; the join is added on top only.
            boolean enabled = super.enableNetwork(netId, attemptConnect);
            WifiConfiguration config = getWifiConfiguration(netId);
            if (attemptConnect && config != null) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                // Configured SSIDs are stored in quotes, which the connection info gets without: a
                // config SSID of "Lab" with its quotes becomes Lab.
                shadowOf(info).setSSID(config.SSID.replace("\"", ""));
                shadowOf(info).setNetworkId(netId);
                setConnectionInfo(info);
                // ConnectivityManager is updated too, so code that checks the network state, not
                // only WifiManager, sees Wi-Fi connected.
                shadowOf(Screens.app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                                NetworkInfo.State.CONNECTED));
                System.out.println("-- Wi-Fi joined " + config.SSID);
            }
            return enabled;
        }
    }

    /** An activity of another app, started for a result, closes at once with RESULT_CANCELED. */
    private static void answerOtherApps() {
        Activity caller = Screens.current();
        // Peeks rather than pops, so starts aimed at the app's own package stay queued for other
        // handling.
        ShadowActivity.IntentForResult next = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
        ComponentName component = next == null ? null : next.intent.getComponent();
        // A null caller gives a null component, so the short-circuit returns before caller is
        // dereferenced; intents without a component are also left alone.
        if (component == null || component.getPackageName().equals(caller.getPackageName())) {
            return;
        }
        // Pops the start from the caller's for-result queue and from the application's started
        // queue so neither shows it again.
        shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(Screens.app()).getNextStartedActivity();
        System.out.println("-- started " + component.flattenToShortString() + " " + next.intent.getExtras()
                + " of another app for a result; it closes: RESULT_CANCELED");
        // Delivers RESULT_CANCELED with no data to the caller's onActivityResult for that request.
        shadowOf(caller).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
    }

    /** Prints the device state the commands of the script change. */
    static void report(String script) throws Exception {
        Application app = Screens.app();
        StringBuilder out = new StringBuilder("== device ==\n");
        // Set when any line looks like a side-key command in JSON or short form; side keys are
        // listed only then.
        boolean sideKeyScript = false;
        CommandFactory factory = new CommandFactory(app);
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            sideKeyScript |= line.contains("\"sidekey\"") || line.startsWith("H");
            Command command;
            try {
                command = factory.createCommand(line);
            } catch (Exception e) {
                // Lines the factory rejects are skipped here and add nothing to the report.
                continue; // the run reported it
            }
            if (command.getName().equals("setting")) {
                String type = command.getParameters().getString("type"), key = command.getParameters().getString("key");
                // Short type names reach the same tables, g for global, s for system and e for
                // secure; any other type prints (not a settings table).
                String value = type.equals("global") || type.equals("g") ? Settings.Global.getString(app.getContentResolver(), key)
                        : type.equals("system") || type.equals("s") ? Settings.System.getString(app.getContentResolver(), key)
                        : type.equals("secure") || type.equals("e") ? Settings.Secure.getString(app.getContentResolver(), key)
                        : "(not a settings table)";
                out.append("  setting ").append(type).append('/').append(key).append(" = ").append(value).append('\n');
            }
        }
        WifiManager wifi = app.getSystemService(WifiManager.class);
        out.append("  wifi ").append(wifi.isWifiEnabled() ? "on" : "off").append(", connected to ")
                .append(wifi.getConnectionInfo().getSSID()).append('\n');
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // The IP configuration's multi-line text is folded onto one report line.
            out.append("  wifi network ").append(config.SSID).append(config.hiddenSSID ? " hidden" : "")
                    .append(config.preSharedKey != null ? " psk" : " open").append(' ')
                    .append(config.getIpConfiguration().toString().replace("\n", " ").trim()).append('\n');
        }
        SoftApConfiguration softAp = wifi.getSoftApConfiguration();
        out.append("  hotspot ").append(softAp.getWifiSsid()).append(", passphrase ").append(softAp.getPassphrase())
                .append(", security type ").append(softAp.getSecurityType()).append('\n');
        out.append("  bluetooth ").append(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled() ? "on" : "off").append('\n');
        AudioManager audio = app.getSystemService(AudioManager.class);
        out.append("  volume ring/music/alarm ").append(audio.getStreamVolume(AudioManager.STREAM_RING)).append('/')
                .append(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).append('/')
                .append(audio.getStreamVolume(AudioManager.STREAM_ALARM)).append('\n');
        out.append("  interruption filter ").append(app.getSystemService(android.app.NotificationManager.class)
                .getCurrentInterruptionFilter()).append('\n');
        try (Cursor cursor = app.getContentResolver().query(Telephony.Carriers.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // The row dump is flattened: an index line "0 {", a line name=Test and a closing
                // brace collapse to "0 { name=Test } ", then the regex strips "0 { " and " }",
                // leaving name=Test.
                out.append("  apn ").append(android.database.DatabaseUtils.dumpCurrentRowToString(cursor)
                        .replaceAll("\\s+", " ").replaceAll("^\\S+ \\{ | \\}", "")).append('\n');
            }
        }
        try (Cursor cursor = app.getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn"),
                new String[]{Telephony.Carriers.NAME}, null, null, null)) {
            // Only the first row's name is shown; an empty result prints none.
            out.append("  preferred apn ").append(cursor.moveToFirst() ? cursor.getString(0) : "none").append('\n');
        }
        LockPatternUtils lock = new LockPatternUtils(app);
        out.append("  lock screen disabled ").append(lock.isLockScreenDisabled(0)).append(", credential type ")
                .append(lock.getCredentialTypeForUser(0)).append(", owner info ").append(lock.getOwnerInfo(0)).append('\n');
        out.append("  locale ").append(app.getResources().getConfiguration().getLocales().toLanguageTags()).append('\n');
        out.append("  user restrictions ").append(app.getSystemService(UserManager.class).getUserRestrictions()).append('\n');
        SideKeyManager sideKeys = SideKeyManager.getInstance(app);
        if (sideKeyScript && sideKeys.isSupported()) {
            for (SideKeyConfig key : sideKeys.getCurrentSideKeyConfig()) {
                out.append("  side key ").append(key).append('\n');
            }
        }
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        out.append("  wallpaper ").append(wallpaper == null ? "none" : wallpaper.getWidth() + "x" + wallpaper.getHeight()).append('\n');
        // install() registers this provider for some models only, so the cursor can be null; the
        // loop checks for it, and try-with-resources skips closing a null resource.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + SchPwrProvider.AUTHORITY + "/schpwr"),
                null, null, null, "_id")) {
            while (cursor != null && cursor.moveToNext()) {
                // Column 0 is the row id, labelled startup when it is 1 and shutdown otherwise:
                // row (1, 1, 7, 5, 31) prints power schedule 1 (startup) enabled 07:05 days 31.
                out.append(String.format("  power schedule %d (%s) %s %02d:%02d days %d%n", cursor.getInt(0),
                        cursor.getInt(0) == 1 ? "startup" : "shutdown", cursor.getInt(1) == 1 ? "enabled" : "disabled",
                        cursor.getInt(2), cursor.getInt(3), cursor.getInt(4)));
            }
        }
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Broadcasts carrying a raw alarm parcel are decoded by alarm(); all others print
            // their extras.
            byte[] alarm = broadcast.getByteArrayExtra("intent.extra.alarm_raw");
            out.append("  broadcast ").append(broadcast.getAction()).append(' ')
                    .append(alarm != null ? alarm(alarm) : broadcast.getExtras()).append('\n');
        }
        // STAGING_DEVICE_STATE overrides the directory; when the directory does not exist, nothing
        // is added.
        Path state = Paths.get(System.getenv().getOrDefault("STAGING_DEVICE_STATE", "target/device"));
        if (Files.isDirectory(state)) {
            try (Stream<Path> files = Files.walk(state)) {
                // Sorting keeps the output order stable between runs; each line is prefixed with
                // its file's path relative to the state directory.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        out.append("  ").append(state.relativize(file)).append(": ").append(line).append('\n');
                    }
                }
            }
        }
        // Printed in one write at the end, so an exception midway prints nothing of the report.
        System.out.print(out);
    }

    /** The schedule row a power alarm broadcast carries (Alarm.writeToParcel's order). */
    private static String alarm(byte[] raw) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(raw, 0, raw.length);
        // unmarshall leaves the position at the end of the data; rewinding to 0 makes the reads
        // start at the first field.
        parcel.setDataPosition(0);
        // Reads five ints and then a long in that order; the long is formatted as a millisecond
        // timestamp, %tF giving the date and %<tR reusing it for hour and minute.
        String text = String.format("alarm_raw {_id %d, enabled %d, %02d:%02d, days %d, alarmtime %tF %<tR}",
                parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readLong());
        parcel.recycle();
        return text;
    }
}
