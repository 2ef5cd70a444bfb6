/*
 * Stores the settings of the four side keys in Android's system settings, one string per key under
 * "Custom" plus the key id. Reading starts from the fixed default list and replaces each entry
 * that has a stored value. Saving writes each entry back, and editConfig turns a chosen action
 * into the code and function pair that saving expects.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x9;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;

import java.util.ArrayList;

import timber.log.Timber;

public class SideKeyManagerNx9 extends SideKeyManager {

    private String TAG = "SideKeyManagerNx9";

    /* code stored when the side key is disabled */
    private final static int SIDE_KEY_DISABLED = 3345677;
    /* code stored when the side key triggers a function */
    private final static int SIDE_KEY_SOME_FUNCTION = 3345678;

    public SideKeyManagerNx9(Context context) {
        super(context);
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        // Defaults come first, so a key with no stored setting, or an empty one, keeps its default
        // code and function. For example, with nothing stored under "Customvol-up", that key still
        // reports code 24.
        final ArrayList<SideKeyConfig> currentConfig = getDefaultSideKeyConfig();
        for (SideKeyConfig config : currentConfig) {
            final String storedValue = Settings.System.getString(context.getContentResolver(), "Custom" + config.getId());
            if (!TextUtils.isEmpty(storedValue)) {
                try {
                    int code = Integer.parseInt(storedValue);
                    // The disabled marker is reported as "0", which editConfig and
                    // writeSideKeyConfig turn back into SIDE_KEY_DISABLED, so a read followed by a
                    // save keeps a key disabled.
                    if (code == SIDE_KEY_DISABLED) {
                        config.setCode("0");
                    } else {
                        config.setCode(String.valueOf(code));
                    }
                    config.setFunction("null");

                } catch (NumberFormatException e) {
                    // A non-integer value is the function itself, so the key reports the run-app
                    // code with that text, which is the pair writeSideKeyConfig stored it from.
                    config.setCode(String.valueOf(KEYCODE_RUN_APP));
                    config.setFunction(storedValue);
                }
            }
        }
        return currentConfig;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        // A new list is built on every call, so callers may change the returned entries. The codes
        // 21, 22, 24 and 25 are Android's key codes for the named keys.
        ArrayList<SideKeyConfig> config = new ArrayList<>();

        config.add(new SideKeyConfig("dpad-left", "21", "SCAN", "KEYCODE_DPAD_LEFT", "null"));
        config.add(new SideKeyConfig("dpad-right", "22", "SCAN", "KEYCODE_DPAD_RIGHT", "null"));
        config.add(new SideKeyConfig("vol-up", "24", "VOLUME_UP", "KEYCODE_VOLUME_UP", "null"));
        config.add(new SideKeyConfig("vol-down", "25", "VOLUME_DOWN", "KEYCODE_VOLUME_DOWN", "null"));

        return config;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> config, Command.ProgressCallback callback) {
        // Each key is written on its own and a failed write is only logged, so the remaining keys
        // are still saved. The progress callback is not used.
        for (SideKeyConfig c : config) {
            boolean result = writeSideKeyConfig(c);
            Timber.tag(TAG).i("saveSideKeyConfig: " + c.getName() + " > " + result);
        }

    }

    private boolean writeSideKeyConfig(SideKeyConfig config) {
        // "0" is how a disabled key is read back, so it is stored as the disabled marker again
        final String code = "0".equals(config.getCode()) ? String.valueOf(SIDE_KEY_DISABLED) : config.getCode();
        // A function other than "null" wins over the code, so a run-app key stores only its
        // function text and the code set by editConfig is not written.
        String value = "null".equals(config.getFunction()) ? code : config.getFunction();
        return Settings.System.putString(context.getContentResolver(), "Custom" + config.getId(), value);
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig keyConfig, int keycode, String function) {
        if (keycode == KEYCODE_NO_ACTION) {
            keyConfig.setCode(String.valueOf(SIDE_KEY_DISABLED));
            keyConfig.setFunction("null");
        } else if (keycode == KEYCODE_RUN_APP) {
            keyConfig.setCode(String.valueOf(SIDE_KEY_SOME_FUNCTION));
            keyConfig.setFunction(function);
        } else if (keycode == KEYCODE_SCAN) {
            // ALT
            keyConfig.setCode(String.valueOf(keycode));
            keyConfig.setFunction("null");
        } else {
            keyConfig.setCode(String.valueOf(keycode));
            keyConfig.setFunction("null");
        }
        return keyConfig;
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
