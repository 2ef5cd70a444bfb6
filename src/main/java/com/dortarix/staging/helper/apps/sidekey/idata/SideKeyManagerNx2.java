package com.dortarix.staging.helper.apps.sidekey.idata;

import android.content.Context;

/**
 * Nautiz X2 up to Android 8.0: the iData config file and Generic.kl of SideKeyManagerIData. Each
 * KEY_MAP row's id must match a "key <id>" line of the layout file.
 */
public class SideKeyManagerNx2 extends SideKeyManagerIData {
    public static final String[][] KEY_MAP = new String[][]{
            new String[]{"VolumeUp", "115", "VOLUME_UP", "KEYCODE_VOLUME_UP", "null"},
            new String[]{"VolumeDown", "114", "VOLUME_DOWN", "KEYCODE_VOLUME_DOWN", "null"},
            new String[]{"ScanLeft", "250", "BUTTON_2", "KEYCODE_BUTTON_2", "null"},
            new String[]{"ScanRight", "251", "BUTTON_3", "KEYCODE_BUTTON_3", "null"},
            new String[]{"Scan", "252", "BUTTON_1", "KEYCODE_BUTTON_1", "null"},
            new String[]{"ScanPistol", "253", "BUTTON_4", "KEYCODE_BUTTON_4", "null"},
            new String[]{"Blue", "254", "CAPS_LOCK", "KEYCODE_CAPS_LOCK", "null"},
            new String[]{"Home", "102", "HOME", "KEYCODE_HOME", "null"},
            new String[]{"Back", "158", "BACK", "KEYCODE_BACK", "null"},
            new String[]{"RecentApps", "580", "APP_SWITCH", "KEYCODE_APP_SWITCH", "null"}
    };

    public SideKeyManagerNx2(Context context) {
        // A key set to barcode scan emits the Scan key's code.
        super(context, "BUTTON_1", KEY_MAP);
    }

    @Override
    public String getKeyLayoutAsset() {
        return "sidekeys/nx2/Generic.kl";
    }
}
