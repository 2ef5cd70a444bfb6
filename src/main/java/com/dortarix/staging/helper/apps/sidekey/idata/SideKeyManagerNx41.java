/*
 * Configures the side-key manager for one device model whose key table and file locations depend
 * on the Android version. The default table is chosen once, when the class loads, from
 * Build.VERSION.SDK_INT; on R and newer, F1, F2, Scan_Left and Scan_Right use different ids. The
 * config file path, the layout file path and the asset that seeds a missing layout file switch on
 * the same check. Saving adds one step on R and newer: each key listed as a scan key in a system
 * property also gets its numeric key code written to a persist.sys.scancode property.
 */
package com.dortarix.staging.helper.apps.sidekey.idata;

import android.content.Context;
import android.os.Build;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SideKeyManagerNx41 extends SideKeyManagerIData {
    /**
     * Rows follow the base class order of name, id, code, key code and function. The id is the
     * scan code matched against the "key <id>" lines of the layout file.
     */
    public static String[][] KEY_MAP;

    static {
        // Evaluated once at class load, so the table is fixed for the life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            KEY_MAP = new String[][]{
                    new String[]{"F1", "115", "F1", "KEYCODE_F1", "null"},
                    new String[]{"F2", "114", "F2", "KEYCODE_F2", "null"},
                    new String[]{"F3", "33", "F3", "KEYCODE_F3", "null"},
                    new String[]{"F4", "34", "F4", "KEYCODE_F4", "null"},
                    new String[]{"F5", "46", "F5", "KEYCODE_F5", "null"},
                    new String[]{"Scan_Left", "35", "BUTTON_2", "KEYCODE_BUTTON_2", "null"},
                    new String[]{"Scan_Right", "18", "BUTTON_3", "KEYCODE_BUTTON_3", "null"},
                    new String[]{"Scan", "30", "BUTTON_1", "KEYCODE_BUTTON_1", "null"},
                    new String[]{"Home", "158", "HOME", "KEYCODE_HOME", "null"},
                    new String[]{"Back", "352", "BACK", "KEYCODE_BACK", "null"},
                    new String[]{"Del", "111", "DEL", "KEYCODE_DEL", "null"},
                    new String[]{"Enter", "139", "ENTER", "KEYCODE_ENTER", "null"},
                    new String[]{"Aa", "48", "CAPS_LOCK", "KEYCODE_CAPS_LOCK", "null"}
            };
        } else {
            KEY_MAP = new String[][]{
                    new String[]{"F1", "32", "F1", "KEYCODE_F1", "null"},
                    new String[]{"F2", "18", "F2", "KEYCODE_F2", "null"},
                    new String[]{"F3", "33", "F3", "KEYCODE_F3", "null"},
                    new String[]{"F4", "34", "F4", "KEYCODE_F4", "null"},
                    new String[]{"F5", "46", "F5", "KEYCODE_F5", "null"},
                    new String[]{"Scan_Left", "115", "BUTTON_2", "KEYCODE_BUTTON_2", "null"},
                    new String[]{"Scan_Right", "114", "BUTTON_3", "KEYCODE_BUTTON_3", "null"},
                    new String[]{"Scan", "30", "BUTTON_1", "KEYCODE_BUTTON_1", "null"},
                    new String[]{"Home", "158", "HOME", "KEYCODE_HOME", "null"},
                    new String[]{"Back", "352", "BACK", "KEYCODE_BACK", "null"},
                    new String[]{"Del", "111", "DEL", "KEYCODE_DEL", "null"},
                    new String[]{"Enter", "139", "ENTER", "KEYCODE_ENTER", "null"},
                    new String[]{"Aa", "48", "CAPS_LOCK", "KEYCODE_CAPS_LOCK", "null"}
            };
        }

    }

    public SideKeyManagerNx41(Context context) {
        // BUTTON_1 is the layout name a key gets when set to scan; it is also the Scan row's
        // default code.
        super(context, "BUTTON_1", KEY_MAP);
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException {
        ArrayList<String> iscanKeys = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The property lists scan key ids separated by "&". An empty value splits to a single
            // "", which matches no id. Below R the list stays empty, so no scancode property is
            // set.
            iscanKeys.addAll(Arrays.asList(SystemProperties.get(context, "ro.idata.iscan.key", "").split("&")));
        }
        writeSideKeyConfig(configList);
        for (SideKeyConfig config : configList) {
            setKeyCode(
                    config.getId(),
                    config.getCode()
            );
            // A key with code BUTTON_1, for example, sets persist.sys.scancode.<id> to the int
            // value of KeyEvent.KEYCODE_BUTTON_1. A code with no KeyEvent field writes 0.
            if (iscanKeys.contains(config.getId())) {
                //This is a scanning key, sync the config
                ShellHelper.runCommand("setprop persist.sys.scancode." + config.getId() + " " + getKeyCodeFromName("KEYCODE_" + config.getCode()));
            }
        }

        // progressCallback must not be null.
        progressCallback.addResultFlag("require_reboot");
    }

    @Override
    public File getSideKeyConfigFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File("/data/idata/side_key_config");
        } else {
            return super.getSideKeyConfigFile();
        }
    }

    @Override
    public String getKeyLayoutAsset() {
        // The asset must suit the layout file that getKeyCodeFile picks for the same version,
        // because setKeyCode copies it there when that file is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return "sidekeys/nx41/mtk-kpd-a11.kl";
        } else {
            return "sidekeys/nx41/mtk-kpd.kl";
        }
    }

    @Override
    public File getKeyCodeFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new File("/data/idata/etc/idata-kpd.kl");
        } else {
            return new File("/data/system/devices/keylayout/mtk-kpd.kl");
        }
    }

}
