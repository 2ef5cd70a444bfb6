/*
 * Remaps four side keys through the persist.sys.keymap system property and one Settings.System
 * entry per key. The property holds one comma-separated entry per key, in getDefaultSideKeyConfig
 * order. An entry equal to the key's own code (131 to 134) means the key's action is stored in the
 * setting "action_hotkey_<id>", and any other number is a remapped key code.
 * getCurrentSideKeyConfig decodes both stores into a code and a function and passes them through
 * editConfig; saveSideKeyConfig writes the results back to both stores.
 */
package com.dortarix.staging.helper.apps.sidekey.algiz_rt7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;

import java.util.ArrayList;

import timber.log.Timber;

public class SideKeyManagerRt7 extends SideKeyManager {

    /**
     * Log tag for the Timber debug lines written while saving.
     */
    private String TAG = "SideKeyManagerRt7";

    public SideKeyManagerRt7(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        boolean supported = false;
        // Support is probed by writing the current config straight back, so each call also runs
        // setprop and rewrites every action_hotkey_ entry. Only an IllegalArgumentException counts
        // as unsupported; other exceptions propagate to the caller.
        try {
            //writing back the current config fails if the device does not support it
            saveSideKeyConfig(getCurrentSideKeyConfig(), null);
            supported = true;
        } catch (IllegalArgumentException ignore) {
        }

        return supported;
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // getprop output is trimmed and split on commas. Entry i is matched to the i-th default
        // key, so the property order must follow getDefaultSideKeyConfig.
        String[] config = ShellHelper.runCommand("getprop persist.sys.keymap").trim().split(",");

        ArrayList<SideKeyConfig> configList = new ArrayList<>();

        ArrayList<SideKeyConfig> defaultConfig = getDefaultSideKeyConfig();
        for (int i = 0; i < defaultConfig.size(); i++) {
            int code = 0;
            String function = "";
            SideKeyConfig item = defaultConfig.get(i);
            // An entry equal to the key's own code means no remap. For example, "131" for key-a
            // sends the lookup to action_hotkey_1, while "140" is taken as code 140.
            if (config[i].equals(item.getKeyCode())) {
                //code is in default values, check if app, barcode or disabled
                String existingConfigFunction = Settings.System.getString(context.getContentResolver(), "action_hotkey_" + item.getId());
                // A missing or empty setting means no action.
                if (existingConfigFunction == null || existingConfigFunction.equals("")) {
                    code = KEYCODE_NO_ACTION;
                } else if (existingConfigFunction.equals("barcode")) {
                    code = KEYCODE_SCAN; //Barcode scan
                } else if (existingConfigFunction.contains("/")) { //App label, then package name and activity
                    // The stored value has the form "Label/package/activity", or "package/activity"
                    // when the label lookup failed. "Label/com.example/com.example.Main" becomes
                    // "Label/com.example", then "com.example".
                    existingConfigFunction = existingConfigFunction.substring(0, existingConfigFunction.lastIndexOf("/"));
                    function = existingConfigFunction.substring(existingConfigFunction.lastIndexOf("/")+1);
                    code = KEYCODE_RUN_APP;
                }
            } else {
                // Integer.valueOf throws NumberFormatException for a non-numeric entry.
                code = Integer.valueOf(config[i]);
            }

            // editConfig turns the decoded code and package name back into the stored form, so a
            // RUN_APP key is rebuilt through getAppValue from its package.
            configList.add(editConfig(item, code, function));
        }
        return configList;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> defaultConfig = new ArrayList<>();
        // Rows are name, id, code, key code and function. Code and key code start out equal, which
        // marks every key as unmapped.
        defaultConfig.add(new SideKeyConfig("key-a", "1", "131", "131", ""));
        defaultConfig.add(new SideKeyConfig("key-b", "2", "132", "132", ""));
        defaultConfig.add(new SideKeyConfig("key-c", "3", "133", "133", ""));
        defaultConfig.add(new SideKeyConfig("key-d", "4", "134", "134", ""));
        return defaultConfig;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) {
        // Codes are collected in list order, which is the same order getCurrentSideKeyConfig reads
        // them back in.
        StringBuilder keyMap = new StringBuilder();
        for (SideKeyConfig item : configList) {
            keyMap.append(item.getCode());
            keyMap.append(",");
            // putString's boolean result is only logged; a failed write does not stop the save.
            boolean success = Settings.System.putString(context.getContentResolver(), "action_hotkey_" + item.getId(), item.getFunction());
            Timber.tag(TAG).d("saveSideKeyConfig: System.putString(action_hotkey_" +  item.getId() + ", " + item.getFunction() + ") > " + success);
        }
        // Drops the trailing comma, so "131,132,133,134," becomes "131,132,133,134". With an empty
        // list, lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        StringBuilder trimmedKeyMap = new StringBuilder(keyMap.substring(0,keyMap.lastIndexOf(",")));
        Timber.tag(TAG).d("setprop persist.sys.keymap " + trimmedKeyMap);
        ShellHelper.runCommand("setprop persist.sys.keymap " + trimmedKeyMap);
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int code, String function) {
        // The three special codes keep the key's own code in the key map and move the action into
        // the function. Any other code is a plain remap stored as both code and function; for
        // example, 140 gives code "140" and function "140".
        if (code == KEYCODE_NO_ACTION) {
            config.setCode(config.getKeyCode());
            config.setFunction("");
        } else if (code == KEYCODE_RUN_APP) {
            config.setCode(config.getKeyCode());
            // function arrives here as a package name and is expanded to the
            // Label/package/activity form.
            config.setFunction(getAppValue(function));
        } else if (code == KEYCODE_SCAN) {
            config.setCode(config.getKeyCode());
            config.setFunction("barcode");
        } else {
            config.setCode(String.valueOf(code));
            config.setFunction(String.valueOf(code));
        }
        return config;
    }

    /**
     * Builds the stored app value from the package's launch intent, and returns "" when the
     * package has no launch intent.
     */
    private String getAppValue(String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(packageName);
        //should always have an intent for main activity, ie launcher icon
        String appKeyValue = "";
        if (appIntent != null && appIntent.getComponent() != null) {
            ComponentName component = appIntent.getComponent();
            String appName = "";

            try {
                ActivityInfo info = pm.getActivityInfo(
                        component,
                        PackageManager.GET_META_DATA
                );

                // If the label lookup fails, appName stays empty and the value has no label
                // prefix.
                appName = info.loadLabel(pm) + "/";

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // flattenToString yields "package/class", so a found label gives, for example,
            // "Label/com.example/com.example.Main".
            appKeyValue = appName + component.flattenToString();
        }
        return appKeyValue;
    }
}
