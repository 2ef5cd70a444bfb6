/*
 * Sends JSON "setting" requests through Device.run and checks where each value lands: the Settings
 * tables, system services, shell state, system properties, the power-schedule provider or
 * broadcasts. Device.setUp runs before each test. The failure cases assert the CommandException
 * message word for word, so they pin the command's error texts. Several tests change ShadowBuild's
 * model to reach each model's branch of the same key.
 */
package com.dortarix.staging.settings;

import static com.dortarix.staging.settings.Device.app;
import static com.dortarix.staging.settings.Device.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.provider.Settings;

import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;
import com.lovdream.ILovdreamDevice;
import com.lovdream.LovdreamDeviceService;
import com.mediatek.schpwronoff.SchPwrProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The "setting" command: plain keys, list append, and the special keys with their rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingCommandTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        Device.setUp();
    }

    /**
     * The JSON is built by plain concatenation with no escaping, so type, key and value must not
     * contain quotes or backslashes. A value of "null" is sent as the string null, which the first
     * test expects to clear the key.
     */
    private void set(String type, String key, String value) throws Exception {
        device.run("{\"cmd\":\"setting\",\"type\":\"" + type + "\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}");
    }

    /**
     * Fails the test if the command does not throw, and returns the exception's message for an
     * exact comparison.
     */
    private String failure(String type, String key, String value) {
        return assertThrows(CommandException.class, () -> set(type, key, value)).getMessage();
    }

    /**
     * The asserts tie the type letters to tables: "g" to Global, "system" to System, "e" to
     * Secure.
     */
    @Test
    public void plainKeysGoToTheirTableAndNullClearsThem() throws Exception {
        set("g", "staging_a", "1");
        set("system", "staging_b", "2");
        set("e", "staging_c", "3");
        set("e", "staging_c", "null");
        assertEquals("1", Settings.Global.getString(app().getContentResolver(), "staging_a"));
        assertEquals("2", Settings.System.getString(app().getContentResolver(), "staging_b"));
        assertNull(Settings.Secure.getString(app().getContentResolver(), "staging_c"));
    }

    @Test
    public void listAppendPutsANewValueFirstAndNeverTwice() throws Exception {
        // Traced: "a/.A" gives "a/.A"; "b/.B" is put in front, giving "b/.B;a/.A"; the second
        // "a/.A" is already in the list, so the value stays unchanged.
        for (String value : new String[]{"a/.A", "b/.B", "a/.A"}) {
            device.run("{\"cmd\":\"setting\",\"type\":\"e\",\"key\":\"staging_list\",\"value\":\"" + value
                    + "\",\"list\":\"1\",\"delimiter\":\";\"}");
        }
        assertEquals("b/.B;a/.A", Settings.Secure.getString(app().getContentResolver(), "staging_list"));
    }

    @Test
    public void radiosAndVolumesSwitchTheDevice() throws Exception {
        set("g", "wifi_on", "1");
        set("g", "bluetooth_on", "1");
        set("g", "nfc_on", "1");
        set("g", "mobile_data_on", "0");
        set("g", "volume_sound_ringer", "50");
        assertTrue(app().getSystemService(WifiManager.class).isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("enabled", ShellHelper.runCommand("svc nfc").trim());
        assertEquals("disabled", ShellHelper.runCommand("svc data").trim());
        AudioManager audio = app().getSystemService(AudioManager.class);
        // A value of 50 is expected to set the ring stream to half its maximum, with integer
        // division, so a maximum of 7 would give 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Making Wi-Fi unmodifiable in the shadow makes the next switch fail, which the command
        // reports with this message.
        shadowOf(app().getSystemService(WifiManager.class)).setWifiModifiable(false);
        assertEquals("Failed to switch Wifi", failure("g", "wifi_on", "0"));
    }

    @Test
    public void badValuesFailWithTheCommandsMessage() {
        // Each key checks its value before anything is written: a number for volumes, a known
        // zone, 0 or 1 for zen_mode, a supported navigation mode, and a number for the density.
        assertEquals("Invalid numeric value loud", failure("g", "volume_sound_media", "loud"));
        assertEquals("Invalid time zone Mars/Base", failure("g", "time_zone", "Mars/Base"));
        assertEquals("Unsupported value for zen_mode. Must be 0 or 1 - was 2", failure("g", "zen_mode", "2"));
        assertEquals("Unsupported value 1 for navigation_mode", failure("e", "navigation_mode", "1"));
        assertEquals("Error setting density to big", failure("s", "screen_density", "big"));
    }

    @Test
    public void timeZoneGoesToItsPropertyAndAsksForAReboot() throws Exception {
        set("g", "time_zone", "Europe/Oslo");
        assertEquals("Europe/Oslo", prop("persist.sys.timezone"));
        // The time zone is not applied at once; the command records require_reboot as its first
        // flag.
        assertEquals("require_reboot", device.flags.get(0));
    }

    @Test
    public void screenKeysSetTheDensityThroughWm() throws Exception {
        // Sets a base density of 160, so a scale of 1.5 is expected to give 160 × 1.5 = 240.
        ShellHelper.runCommand("setprop ro.sf.lcd_density 160");
        set("s", "screen_scale", "1.5");
        assertTrue(ShellHelper.runCommand("wm density").contains("Override density: 240"));
        // Below 320 dp the smallest width is raised to 320 dp.
        set("s", "screen_smallest_width", "200");
        int shortSide = Math.min(app().getResources().getDisplayMetrics().widthPixels,
                app().getResources().getDisplayMetrics().heightPixels);
        // The expected density is the short side × 160 / 320, but never below 120: a 480 px short
        // side gives 240, and a 600 px short side gives 300.
        assertTrue(ShellHelper.runCommand("wm density").contains("Override density: " + Math.max(shortSide * 160 / 320, 120)));
    }

    @Test
    public void hotspotKeysChangeTheSoftApConfiguration() throws Exception {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        // Seeds a configuration so the three keys change an existing one; the security value 1 is
        // expected to give WPA2-PSK.
        wifi.setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid("AndroidAP").build());
        set("s", "wifi_ap_name", "Depot");
        set("s", "wifi_ap_passkey", "secret123");
        set("s", "wifi_ap_security", "1");
        SoftApConfiguration config = wifi.getSoftApConfiguration();
        // WifiSsid.toString puts a UTF-8 SSID in double quotes.
        assertEquals("\"Depot\"", config.getWifiSsid().toString());
        assertEquals("secret123", config.getPassphrase());
        assertEquals(SoftApConfiguration.SECURITY_TYPE_WPA2_PSK, config.getSecurityType());
    }

    @Test
    public void zenModeAndNavigationModeAlsoKeepTheirSetting() throws Exception {
        set("g", "zen_mode", "1");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE,
                app().getSystemService(NotificationManager.class).getCurrentInterruptionFilter());
        assertEquals("1", Settings.Global.getString(app().getContentResolver(), "zen_mode"));
        set("e", "navigation_mode", "2");
        assertEquals("2", Settings.Secure.getString(app().getContentResolver(), "navigation_mode"));
        // The navigation mode is stored in Secure and also applied as an "overlay" request whose
        // package is the gestural navigation bar overlay.
        assertEquals("overlay", device.inserted.get(0).getName());
        assertEquals("com.android.internal.systemui.navbar.gestural", device.inserted.get(0).getParameters().getString("package"));
    }

    @Test
    public void gloveModeTakesEachModelsWay() throws Exception {
        // Each model takes its own path: a different property for ALGIZ_RT8 and NAUTIZ_X6P, a
        // vendor property and then a driver file for "Nautiz X81", and a binder service for
        // NAUTIZ_X6.
        ShadowBuild.setModel("ALGIZ_RT8");
        set("g", "glove_mode", "1");
        assertEquals("1", prop("sys.lovdream.glove.config"));
        ShadowBuild.setModel("NAUTIZ_X6P");
        set("g", "glove_mode", "1");
        assertEquals("1", prop("sys.mmi.glove.config"));
        assertEquals(1, Settings.Global.getInt(app().getContentResolver(), "glove_mode"));
        ShadowBuild.setModel("Nautiz X81");
        // The touch driver's file is missing here, after the property is set.
        assertThrows(CommandException.class, () -> set("g", "glove_mode", "1"));
        assertEquals("1", prop("persist.vendor.am_touch_glove_mode"));
        ShadowBuild.setModel("NAUTIZ_X6");
        // Registers the lovd_device binder so the NAUTIZ_X6 path finds its service; the value is
        // then expected in a touchscreen file under STAGING_DEVICE_STATE.
        ShadowServiceManager.addBinderService("lovd_device", ILovdreamDevice.class, new LovdreamDeviceService());
        set("g", "glove_mode", "0");
        assertEquals("0", new String(Files.readAllBytes(Paths.get(System.getenv("STAGING_DEVICE_STATE"),
                "proc/class/ms-touchscreen-msg20xx/device/glove_mode"))));
    }

    @Test
    public void scheduleKeysSetThePowerScheduleRows() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X2");
        // Registers the schedule provider for NAUTIZ_X2, so the startup and shutdown keys become
        // rows of it.
        Robolectric.setupContentProvider(SchPwrProvider.class, SchPwrProvider.AUTHORITY);
        set("g", "auto_schedule_startup", "7:30");
        set("g", "auto_schedule_shutdown", "22:15");
        StringBuilder schedule = new StringBuilder();
        try (Cursor rows = app().getContentResolver().query(Uri.parse("content://com.mediatek.schpwronoff/schpwr"),
                new String[]{"_id", "enabled", "hour", "minutes"}, null, null, "_id")) {
            while (rows.moveToNext()) {
                schedule.append(rows.getInt(0)).append(' ').append(rows.getInt(1)).append(' ')
                        .append(rows.getInt(2)).append(':').append(rows.getInt(3)).append(';');
            }
        }
        // Row 1 holds the startup time and row 2 the shutdown time, both enabled, so "7:30" gives
        // "1 1 7:30".
        assertEquals("1 1 7:30;2 1 22:15;", schedule.toString());
        // A time without minutes is rejected.
        assertEquals("Error setting schedule shutdown", failure("g", "auto_schedule_shutdown", "22"));
        for (String model : new String[]{"NAUTIZ_X2", "Nautiz X41"}) {
            ShadowBuild.setModel(model);
            set("g", "auto_schedule_startup", "0");
            // The recorded broadcasts pile up across the loop, so only the newest one belongs to
            // the current model.
            List<Intent> sent = shadowOf(app()).getBroadcastIntents();
            byte[] raw = sent.get(sent.size() - 1).getByteArrayExtra("intent.extra.alarm_raw");
            Parcel alarm = Parcel.obtain();
            alarm.unmarshall(raw, 0, raw.length);
            // unmarshall leaves the read position at the end of the data, so it is moved back to 0
            // before the three ints are read.
            alarm.setDataPosition(0);
            assertEquals("1 0 0", alarm.readInt() + " " + alarm.readInt() + " " + alarm.readInt());
        }
    }
}
