/*
 * Chooses and defines the side key backend for each device. getInstance prefers the devtools API
 * when that API reports support. Otherwise it picks an implementation by the exact Build.MODEL
 * string and falls back to a manager that reports no support. The static helpers find or replace
 * entries in a config list by button name, matching the config's name or id case-insensitively or
 * one of a set of alternative button names. Subclasses read the current and default configs, apply
 * edits with editConfig and write them with saveSideKeyConfig.
 */
package com.dortarix.staging.helper.apps.sidekey;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dortarix.devtools.sidekey.SidekeyManager;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.algiz_rt7.SideKeyManagerRt7;
import com.dortarix.staging.helper.apps.sidekey.idata.SideKeyManagerNx2;
import com.dortarix.staging.helper.apps.sidekey.idata.SideKeyManagerNx2c;
import com.dortarix.staging.helper.apps.sidekey.idata.SideKeyManagerNx41;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x6.SideKeyManagerUniProp;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x6.SideKeyManagerUniXml;
import com.dortarix.staging.helper.apps.sidekey.nautiz_x9.SideKeyManagerNx9;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

public abstract class SideKeyManager {

    /**
     * Selector values for editConfig; SideKeyManagerApi treats any value other than these three as
     * a plain key code.
     */
    protected static final int KEYCODE_NO_ACTION = 0;
    protected static final int KEYCODE_RUN_APP = -1;
    protected static final int KEYCODE_SCAN = 57;

    protected Context context;

    public static SideKeyManager getInstance(Context context) {
        // The API check comes first, so a device it supports never reaches the model switch.
        if (SidekeyManager.isSupported(context)) {
            return new SideKeyManagerApi(context);
        }

        // Model matching is exact and case-sensitive, which is why one device is listed under two
        // spellings.
        switch (Build.MODEL) {
            case "NAUTIZ_X2":
            case "Nautiz X2":
                // Android 8.1 and later use the newer side key manager
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                    return new SideKeyManagerNx2c(context);
                }else{
                    return new SideKeyManagerNx2(context);
                }
            case "NAUTIZ_X6":
                return new SideKeyManagerUniXml(context, false);
            case "ALGIZ_RT8":
                // ALGIZ_RT8 gets SideKeyManagerUniProp from Android 11 on and SideKeyManagerUniXml
                // with true before that, while NAUTIZ_X6 gets the same XML class with false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return new SideKeyManagerUniProp(context);
                } else {
                    return new SideKeyManagerUniXml(context, true);
                }
            case "NAUTIZ_X6P":
                return new SideKeyManagerUniProp(context);
            case "Nautiz_X9":
                return new SideKeyManagerNx9(context);
            case "Nautiz X41":
                return new SideKeyManagerNx41(context);
            case "Algiz RT7":
                return new SideKeyManagerRt7(context);
            default:
                return new UnsupportedSideKeyManager(context);
        }
    }

    /**
     * Returns the first entry that compareNames accepts, or null if none does.
     */
    public static SideKeyConfig findByName(ArrayList<SideKeyConfig> configs, String name) {
        for (SideKeyConfig sideKeyConfig : configs) {
            if (compareNames(name, sideKeyConfig)) {
                return sideKeyConfig;
            }
        }
        return null;
    }

    /**
     * Replaces every matching entry, not just the first, inside the given list and returns that
     * same list; with no match the list is returned unchanged.
     */
    public static ArrayList<SideKeyConfig> changeByName(ArrayList<SideKeyConfig> configs, String name, SideKeyConfig value) {
        for (int i = 0; i < configs.size(); i++) {
            SideKeyConfig sideKeyConfig = configs.get(i);
            if (compareNames(name, sideKeyConfig)) {
                // Removing and then reinserting at i keeps the list's size and order, so the loop
                // index stays valid.
                configs.remove(i);
                configs.add(i, value);
            }
        }
        return configs;
    }

    /**
     * name, and each config's name and id, must be non-null because toLowerCase is called on them.
     */
    private static boolean compareNames(String name, SideKeyConfig sideKeyConfig) {
        // compare case-insensitively against both name and id
        if (TextUtils.equals(name.toLowerCase(), sideKeyConfig.getName().toLowerCase())
                || TextUtils.equals(name.toLowerCase(), sideKeyConfig.getId().toLowerCase())) {
            return true;
        }
        // otherwise map alternative button names to their normalized form
        switch (name) {
            // The switch matches the caller's spelling exactly, so for example VOL-UP is not
            // mapped while vol-up is.
            case "vol-up":
            case "right-up":
            case "Volume_Right":
                name = "volumeup";
                break;
            case "vol-down":
            case "left-up":
            case "Volume_Left":
                name = "volumedown";
                break;
            case "dpad-right":
            case "right-down":
            case "Scan_Right":
                name = "scanright";
                break;
            case "dpad-left":
            case "left-down":
            case "Scan_Left":
                name = "scanleft";
                break;
            case "front-scan":
                name = "scan";
                break;
            case "front-menu":
            case "Menu":
                name = "recentapps";
                break;
            case "front-home":
                name = "home";
                break;
            case "front-back":
                name = "back";
                break;
            case "Aa":
                name = "blue";
                break;
            case "gun-scan":
            case "Pistol_Trigger":
                name = "scanpistol";
                break;
            default:
                break;
        }
        // Names with no alias reach here unchanged and can match only if already lowercase, which
        // the first check covered. For example, Volume_Right becomes volumeup and matches a config
        // whose id is VolumeUp.
        return TextUtils.equals(name, sideKeyConfig.getId().toLowerCase())
                || TextUtils.equals(name, sideKeyConfig.getName().toLowerCase());
    }


    public SideKeyManager(Context context) {
        this.context = context;
    }

    public abstract boolean isSupported();

    public abstract ArrayList<SideKeyConfig> getCurrentSideKeyConfig();

    public abstract ArrayList<SideKeyConfig> getDefaultSideKeyConfig();

    public abstract void saveSideKeyConfig(ArrayList<SideKeyConfig> newConfig, Command.ProgressCallback callback) throws IOException;

    /**
     * Update SideKeyConfiguration in app data
     *
     * @param config the sideKeyConfig to be updated
     * @param keyCode the key code to assign, or KEYCODE_NO_ACTION, KEYCODE_RUN_APP or KEYCODE_SCAN
     * @param function the application to run when keyCode is KEYCODE_RUN_APP
     */
    public abstract SideKeyConfig editConfig(SideKeyConfig config, int keyCode, String function) throws CommandException;

    /**
     * Fallback for unknown models. It reports no support and returns null for both config lists,
     * so callers must check before iterating. It ignores saves and returns configs unedited.
     */
    private static class UnsupportedSideKeyManager extends SideKeyManager {

        UnsupportedSideKeyManager(Context context) {
            super(context);
        }

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
            return null;
        }

        @Override
        public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
            return null;
        }

        @Override
        public void saveSideKeyConfig(ArrayList<SideKeyConfig> newConfig, Command.ProgressCallback callback) {

        }

        @Override
        public SideKeyConfig editConfig(SideKeyConfig config, int keyCode, String function) {
           return config;
        }
    }
}
