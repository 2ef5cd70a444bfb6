/*
 * Maps device side keys to system properties named "persist.sys.key." plus the key id, each
 * holding the key's assigned code as text. getDefaultSideKeyConfig supplies the keys for the
 * running model. getCurrentSideKeyConfig overlays each stored property onto those defaults.
 * editConfig turns a requested action into the stored code string, and saveSideKeyConfig writes
 * every entry back with a shell setprop command.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

public class SideKeyManagerUniProp extends SideKeyManager {

    private static final String TAG = SideKeyManagerUniProp.class.getSimpleName();

    public SideKeyManagerUniProp(Context context) {
        super(context);
    }

    /** The KeyEvent is saved directly */
    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // Starting from the defaults limits the lookup to the keys known for this model; on any
        // other model the list is empty and nothing is read.
        ArrayList<SideKeyConfig> currentConfig = getDefaultSideKeyConfig();
        for (SideKeyConfig entry : currentConfig) {
            // A key with no property keeps its default code.
            String currentValue = Helper.getPropValue("persist.sys.key." + entry.getId(), entry.getCode());
            entry.setCode(currentValue);
        }
        return currentConfig;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> list = new ArrayList<>();
        // Build.MODEL must match exactly, and only NAUTIZ_X6P has the scan key.
        if (Build.MODEL.equals("NAUTIZ_X6P")) {
            list.add(new SideKeyConfig("F1", "f1", "131", "", null));
            list.add(new SideKeyConfig("F2", "f2", "132", "", null));
            list.add(new SideKeyConfig("F3", "f3", "133", "", null));
            list.add(new SideKeyConfig("scan", "ptt", "264", "", null));
            list.add(new SideKeyConfig("vol-up", "volumeup", "24", "", null));
            list.add(new SideKeyConfig("vol-down", "volumedown", "25", "", null));
        } else if (Build.MODEL.equals("ALGIZ_RT8")) {
            list.add(new SideKeyConfig("F1", "f1", "131", "", null));
            list.add(new SideKeyConfig("F2", "f2", "132", "", null));
            list.add(new SideKeyConfig("F3", "f3", "133", "", null));
            list.add(new SideKeyConfig("vol-up", "volumeup", "24", "", null));
            list.add(new SideKeyConfig("vol-down", "volumedown", "25", "", null));
        }
        return list;
    }

    /** There is a direct translation from key code to prop, so the code is saved directly */
    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) {
        for (SideKeyConfig entry : configList) {
            String prop = "persist.sys.key." + entry.getId();
            // The property name and value are both quoted, so ids or codes with spaces or quotes
            // reach setprop as single arguments; the command result is not checked.
            ShellHelper.runCommand("setprop " + shellQuote(prop) + " " + shellQuote(entry.getCode()));
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so that a'b becomes
     * 'a'\''b'. A null value becomes the text null.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /** Custom apps are saved as the flattened launch component wrapped in braces: {package/class} */
    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int inputKeyCode, String actionId) throws CommandException {
        if (inputKeyCode == KEYCODE_NO_ACTION) {
            config.setCode("Disable");
        } else if (inputKeyCode == KEYCODE_RUN_APP) {
            // For example, a package whose launch activity is com.example.app.Main is stored as
            // {com.example.app/com.example.app.Main}.
            config.setCode("{" + getAppValue(actionId) + "}");
        } else if (inputKeyCode == KEYCODE_SCAN) {
            //the scan key is stored as key code 264
            config.setCode(String.valueOf(264));
        } else {
            // Any other key code is stored as its decimal text, so 24 becomes "24", the same form
            // as the defaults.
            config.setCode(String.valueOf(inputKeyCode));
        }
        return config;
    }

    private String getAppValue(String packageName) throws CommandException {
        // A value that already contains a slash is taken as a flattened component and returned
        // unchanged.
        if (packageName.contains("/")) { // already in expected format
            return packageName;
        }
        // Find launch intent and use it to create component
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null && intent.getComponent() != null) {
            return intent.getComponent().flattenToString();
        } else {
            // The exception leaves the config untouched, because setCode runs only after
            // getAppValue returns.
            throw new CommandException("No launch intent for " + packageName);
        }
    }

    @Override
    public boolean isSupported() {
        // Property storage needs no companion app, so this reports support on every model, even
        // one whose default list is empty.
        return true;
    }
}
