package com.dortarix.staging.settings;

import static com.dortarix.staging.settings.Device.app;
import static com.dortarix.staging.settings.Device.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.os.UserManager;
import android.provider.Telephony;

import com.android.internal.widget.LockPatternUtils;
import com.dortarix.staging.host.DeviceLocale;
import com.dortarix.stagingsdk.service.CommandException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** wifi, apn, language, lockscreen, setprop, user-restriction and intent on the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void wifiAddsOpenAndSecureNetworksConnectsAndForgets() throws Exception {
        WifiManager wifi = app().getSystemService(WifiManager.class);
        // No access point answers: Wi-Fi never reports connected.
        assertEquals("Unable to connect to Lab", assertThrows(CommandException.class,
                () -> device.run("{\"cmd\":\"wifi\",\"ssid\":\"Lab\",\"security\":\"0\"}")).getMessage());
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        device.run("{\"cmd\":\"wifi\",\"ssid\":\"Lab\",\"security\":\"0\",\"connect\":\"0\"}");
        device.run("{\"cmd\":\"wifi\",\"ssid\":\"Depot\",\"security\":\"2\",\"password\":\"pw123456\",\"ssid_hidden\":\"1\","
                + "\"static_ip\":\"10.0.0.9\",\"static_gateway\":\"10.0.0.1\",\"static_network_prefix\":\"24\"}");
        device.run("3Lab~0~~0~~~0~1");
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        assertEquals(1, networks.size());
        WifiConfiguration depot = networks.get(0);
        assertEquals("\"Depot\"", depot.SSID);
        assertEquals("\"pw123456\"", depot.preSharedKey);
        assertTrue(depot.hiddenSSID);
        assertTrue(depot.getIpConfiguration().toString().contains("10.0.0.9/24 Gateway 10.0.0.1"));
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // Wi-Fi off and blocked from turning on.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        assertEquals("Unable to turn on Wifi", assertThrows(CommandException.class, () -> device.run("3Lab~0~~0~~~0~1")).getMessage());
    }

    @Test
    public void apnIsAddedForTheSimThenUpdatedInPlaceAndPreferred() throws Exception {
        device.run("{\"cmd\":\"apn\",\"name\":\"Work\",\"apn\":\"work.example\"}");
        device.run("{\"cmd\":\"apn\",\"name\":\"Work\",\"apn\":\"work2.example\",\"apn_protocol\":\"2\",\"authtype\":\"1\",\"use\":\"1\"}");
        try (Cursor rows = app().getContentResolver().query(Telephony.Carriers.CONTENT_URI,
                new String[]{"apn", "numeric", "protocol", "authtype"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("work2.example 00101 IPV4V6 1", rows.getString(0) + " " + rows.getString(1) + " "
                    + rows.getString(2) + " " + rows.getInt(3));
        }
        try (Cursor preferred = app().getContentResolver().query(Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "preferapn"),
                new String[]{"name"}, null, null, null)) {
            assertTrue(preferred.moveToFirst());
            assertEquals("Work", preferred.getString(0));
        }
        assertEquals("Invalid APN protocol 3", assertThrows(CommandException.class,
                () -> device.run("{\"cmd\":\"apn\",\"name\":\"X\",\"apn\":\"x\",\"apn_protocol\":\"3\"}")).getMessage());
    }

    @Test
    @Config(shadows = DeviceLocale.class)
    public void languageSetsTheDeviceLocaleAndNeedsACountryAfterTheUnderscore() throws Exception {
        device.run("{\"cmd\":\"language\",\"language\":\"de_DE\"}");
        assertEquals("de-DE", app().getResources().getConfiguration().getLocales().toLanguageTags());
        assertEquals("de-DE", prop("persist.sys.locale"));
        assertEquals("Unable to set language to en_", assertThrows(CommandException.class,
                () -> device.run("{\"cmd\":\"language\",\"language\":\"en_\"}")).getMessage());
    }

    @Test
    public void lockscreenSetsSwipeThenAPinAndKeepsItAgainstAPassword() throws Exception {
        LockPatternUtils lock = new LockPatternUtils(app());
        device.run("{\"cmd\":\"lockscreen\",\"type\":\"s\"}");
        assertFalse(lock.isLockScreenDisabled(0));
        device.run("{\"cmd\":\"lockscreen\",\"type\":\"i\",\"value\":\"1234\"}");
        assertEquals(LockPatternUtils.CREDENTIAL_TYPE_PIN, lock.getCredentialTypeForUser(0));
        CommandException refused = assertThrows(CommandException.class,
                () -> device.run("{\"cmd\":\"lockscreen\",\"type\":\"p\",\"value\":\"abcd\"}"));
        assertTrue(refused.getMessage().endsWith("Changing the lockscreen only works if not already set"));
        assertEquals(LockPatternUtils.CREDENTIAL_TYPE_PIN, lock.getCredentialTypeForUser(0));
    }

    @Test
    public void setpropKeepsSpacesAndQuotes() throws Exception {
        device.run("{\"cmd\":\"setprop\",\"key\":\"persist.staging.note\",\"value\":\"it's a test\"}");
        assertEquals("it's a test", prop("persist.staging.note"));
    }

    @Test
    public void userRestrictionIsSetForThisUser() throws Exception {
        device.run("{\"cmd\":\"user-restriction\",\"key\":\"no_install_apps\",\"value\":\"1\"}");
        assertTrue(app().getSystemService(UserManager.class).hasUserRestriction("no_install_apps", Process.myUserHandle()));
    }

    @Test
    public void intentBroadcastsWithExtrasInBothForms() throws Exception {
        device.run("{\"cmd\":\"intent\",\"type\":\"a\",\"value\":\"com.example.GO\",\"extras\":\"2\","
                + "\"e0t\":\"s\",\"e0k\":\"k\",\"e0v\":\"v\",\"e1t\":\"l\",\"e1k\":\"n\",\"e1v\":12345678901}");
        device.run("?a~com.example.GO2~2~s~name~a\\~b~b~level~200");
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("v", sent.get(0).getStringExtra("k"));
        assertEquals(12345678901L, sent.get(0).getLongExtra("n", 0));
        assertEquals("a~b", sent.get(1).getStringExtra("name"));
        assertEquals((byte) -56, sent.get(1).getByteExtra("level", (byte) 0));
        assertEquals("Error parsing extras from text. Must have 6 fields but found 5",
                assertThrows(CommandException.class, () -> device.run("?a~com.example.GO3~1~s~only")).getMessage());
    }

    @Test
    public void intentActivityWaitsForItsResult() throws Exception {
        device.run("?n~com.example.setup/.Wizard~1~i~step~2");
        Intent started = device.started.get(0);
        assertEquals("com.example.setup/.Wizard", started.getComponent().flattenToShortString());
        assertEquals(2, started.getIntExtra("step", 0));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void symbologyBroadcastGoesToTheScannerService() throws Exception {
        device.run("{\"cmd\":\"intent\",\"type\":\"a\",\"value\":\"android.intent.action.ENABLESYMBOLOGIES\",\"extras\":\"2\","
                + "\"e0t\":\"i\",\"e0k\":\"symbologies\",\"e0v\":7,\"e1t\":\"z\",\"e1k\":\"enable\",\"e1v\":false}");
        assertEquals("0", prop("persist.sys.iscan.symbology.7"));
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }
}
