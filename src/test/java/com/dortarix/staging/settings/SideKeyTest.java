/*
 * Tests that a "sidekey" command, sent through Device as JSON under Robolectric, stores each key
 * mapping where the model set with ShadowBuild expects it. The stores checked are the
 * SideKeyProvider content provider, system properties, Settings.System, a key file written through
 * the shortcut app, and a keymap property. For the Nautiz X2 and X41 managers, the tests instead
 * call the manager directly, with its files moved into a temporary folder. A model with no side
 * keys must refuse the command.
 */
package com.dortarix.staging.settings;

import static com.dortarix.staging.settings.Device.app;
import static com.dortarix.staging.settings.Device.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import com.dortarix.devtools.sidekey.SideKeyConfig;
import com.dortarix.devtools.sidekey.SidekeyManager;
import com.dortarix.devtools.sidekey.service.SideKeyProvider;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.staging.helper.apps.sidekey.idata.SideKeyManagerNx2c;
import com.dortarix.staging.helper.apps.sidekey.idata.SideKeyManagerNx41;
import com.dortarix.stagingsdk.service.CommandException;
import com.unistrong.shortcutset.ShortcutsetResources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The "sidekey" command on each kind of device that SideKeyManager serves. */
@RunWith(RobolectricTestRunner.class)
public class SideKeyTest {
    /**
     * Gives each test a fresh directory, deleted afterwards, that stands in for the device paths
     * of the config and key layout files.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new test instance per test method, so the flags and callback of this Device
     * never carry over between tests.
     */
    private final Device device = new Device();

    /**
     * Builds the JSON by plain concatenation with no escaping, so names and functions must hold no
     * quotes. The tests pair code -1 with a package name to bind an app, and otherwise pass the
     * string "null" rather than JSON null.
     */
    private void key(String name, int code, String function) throws Exception {
        device.run("{\"cmd\":\"sidekey\",\"name\":\"" + name + "\",\"code\":" + code + ",\"function\":\"" + function + "\"}");
    }

    @Test
    public void sideKeyServiceTakesKeyCodesScanAppsAndDisable() throws Exception {
        ShadowBuild.setModel("ALGIZ_RT10");
        // Registering the provider before the commands lets the command writes and the
        // SidekeyManager reads below meet in one provider.
        Robolectric.setupContentProvider(SideKeyProvider.class, SidekeyManager.AUTHORITY);
        key("Scan_Left", 131, "null");
        key("vol-up", 0, "null");
        key("F1", -1, "com.example.app");
        key("F2", 57, "null");
        SidekeyManager service = new SidekeyManager(app());
        // Command names are mapped to the service's names, so Scan_Left becomes ScanLeft and
        // vol-up becomes VolumeUp.
        assertEquals("131", service.get("ScanLeft").getValue());
        // Code 0 disables a key instead of storing 0.
        assertEquals(SideKeyConfig.TYPE_DISABLED, service.get("VolumeUp").getType());
        assertEquals("com.example.app", service.get("F1").getCleanValue());
        assertEquals(SideKeyConfig.TYPE_ACTIVITY, service.get("F1").getType());
        // On this model, code 57 is stored as "-3".
        assertEquals("-3", service.get("F2").getValue());
        assertEquals("25", service.get("VolumeDown").getValue());
    }

    @Test
    public void propertyModelsKeepOnePropertyPerKey() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6P");
        key("F1", 57, "null");
        key("vol-down", 0, "null");
        key("F2", -1, "com.dortarix.staging");
        // Code 57 for F1 is written as "264", not as 57.
        assertEquals("264", prop("persist.sys.key.f1"));
        assertEquals("133", prop("persist.sys.key.f3"));
        // Code 0 becomes the word "Disable" in the key's property.
        assertEquals("Disable", prop("persist.sys.key.volumedown"));
        // An app function is stored as package/activity in braces, not as the bare package.
        assertEquals("{com.dortarix.staging/com.dortarix.staging.activity.MainActivity}", prop("persist.sys.key.f2"));
    }

    @Test
    public void nautizX9KeepsKeysInSystemSettings() throws Exception {
        ShadowBuild.setModel("Nautiz_X9");
        key("dpad-left", 0, "null");
        key("vol-up", -1, "com.example.app");
        key("vol-down", 131, "null");
        // On this model, disabling stores the number asserted here, and an app action stores just
        // the package. Names map to settings as asserted: dpad-left to Custom21, vol-up to
        // Custom24, vol-down to Custom25.
        assertEquals("3345677", Settings.System.getString(app().getContentResolver(), "Custom21"));
        assertEquals("com.example.app", Settings.System.getString(app().getContentResolver(), "Custom24"));
        assertEquals("131", Settings.System.getString(app().getContentResolver(), "Custom25"));
    }

    @Test
    public void nautizX6WritesItsKeyFileThroughTheShortcutApp() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X6");
        // The writes for this model go through com.unistrong.shortcutset, so that package is
        // installed and given resources before the command.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.unistrong.shortcutset";
        shadowOf(app().getPackageManager()).installPackage(info);
        ShadowPackageManager.resources.put(info.packageName, new ShortcutsetResources());
        key("F2", 24, "null");
        String keys = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "package/keysave.xml").toPath()));
        // Code 24 is written as the name VolumeUp, the same keycode that the VolumeUp entry keeps.
        assertTrue(keys.contains("<keyname>F2</keyname><keycode>VolumeUp</keycode>"));
        assertTrue(keys.contains("<keyname>VolumeUp</keyname><keycode>VolumeUp</keycode>"));
        // After saving, the model sends a broadcast and the command raises require_reboot.
        assertEquals("get_keyevent_action_shorts_change", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals("require_reboot", device.flags.get(0));
        // An app function naming a package that is not installed makes the command throw.
        assertThrows(CommandException.class, () -> key("F3", -1, "com.example.missing"));
    }

    @Test
    public void algizRt7RemapsInItsKeyMapAndKeepsActionsInSettings() throws Exception {
        ShadowBuild.setModel("Algiz RT7");
        // Seeds a four-slot keymap through the shell helper; key-a owns the first slot and key-b
        // the second.
        ShellHelper.runCommand("setprop persist.sys.keymap 131,132,133,134");
        // An app action stored without its label, as when the label lookup failed.
        Settings.System.putString(app().getContentResolver(), "action_hotkey_3", "com.dortarix.staging/com.dortarix.staging.activity.MainActivity");
        key("key-a", 57, "null");
        key("key-b", 140, "null");
        // Code 140 replaces key-b's 132. Code 57 leaves key-a's 131 in place and stores "barcode"
        // as its action instead.
        assertEquals("131,140,133,134", prop("persist.sys.keymap"));
        assertEquals("barcode", Settings.System.getString(app().getContentResolver(), "action_hotkey_1"));
        // The leading slash in endsWith requires something ahead of the component, which the
        // seeded value lacked.
        assertTrue(Settings.System.getString(app().getContentResolver(), "action_hotkey_3").endsWith("/com.dortarix.staging/com.dortarix.staging.activity.MainActivity"));
    }

    @Test
    public void nautizX2KeepsTheConfigAndKeyLayoutFilesAndSyncsScanKeys() throws Exception {
        ShadowBuild.setModel("Nautiz X2");
        // The model name alone picks the Nx2c manager; the instance used below is a subclass so
        // that its files can be moved.
        assertEquals(SideKeyManagerNx2c.class, SideKeyManager.getInstance(app()).getClass());
        File config = new File(folder.getRoot(), "side_key_config");
        File layout = new File(folder.getRoot(), "idata-kpd.kl");
        SideKeyManagerNx2c manager = new SideKeyManagerNx2c(app()) {
            @Override
            public File getSideKeyConfigFile() {
                return config;
            }

            @Override
            public File getKeyCodeFile() {
                return layout;
            }
        };
        // The config file exists but is empty when the manager first reads it.
        assertTrue(config.createNewFile());
        // Marks scan codes 250 and 251 as scan keys; the save below writes them as BUTTON_1 and
        // BUTTON_3.
        ShellHelper.runCommand("setprop ro.idata.iscan.key '250&251'");
        // editConfig changes the entries of this list in place, and saveSideKeyConfig then writes
        // the whole list.
        ArrayList<com.dortarix.staging.helper.apps.sidekey.SideKeyConfig> keys = manager.getCurrentSideKeyConfig();
        manager.editConfig(SideKeyManager.findByName(keys, "vol-up"), 131, "null");
        manager.editConfig(SideKeyManager.findByName(keys, "Scan_Left"), 57, "null");
        manager.saveSideKeyConfig(keys, device.callback);
        String kl = new String(Files.readAllBytes(layout.toPath()));
        assertTrue(kl.contains("key 115  F1\n") && kl.contains("key 250  BUTTON_1\n") && kl.contains("key 251  BUTTON_3\n"));
        // Each config line holds the name, scan code, code name, keycode and function, ending in
        // CRLF.
        assertTrue(new String(Files.readAllBytes(config.toPath())).startsWith("VolumeUp 115 F1 KEYCODE_VOLUME_UP null\r\n"));
        // The save also syncs scan code 250 into its own property.
        assertEquals("188", prop("persist.sys.scancode.250"));
        // Reading the files back gives the new code, so the save round-trips.
        assertEquals("F1", SideKeyManager.findByName(manager.getCurrentSideKeyConfig(), "vol-up").getCode());
        assertEquals("require_reboot", device.flags.get(0));
    }

    @Test
    public void nautizX41StartsFromTheDefaultKeysWithoutAConfigFile() {
        File config = new File(folder.getRoot(), "side_key_config");
        SideKeyManagerNx41 manager = new SideKeyManagerNx41(app()) {
            @Override
            public File getSideKeyConfigFile() {
                return config;
            }
        };
        // With no config file, the manager returns one entry per KEY_MAP row and creates the file.
        assertEquals(SideKeyManagerNx41.KEY_MAP.length, manager.getCurrentSideKeyConfig().size());
        assertTrue(config.exists());
    }

    @Test
    public void modelsWithoutSideKeysRefuse() {
        ShadowBuild.setModel("Pixel");
        // The exact message is part of the contract checked here.
        assertEquals("Setting side keys is not supported on this device",
                assertThrows(CommandException.class, () -> key("F1", 131, "null")).getMessage());
    }
}
