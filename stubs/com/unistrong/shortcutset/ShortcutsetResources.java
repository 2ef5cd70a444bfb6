/*
 * Stand-in for the resources of the Nautiz X6's key-shortcut app (com.unistrong.shortcutset):
 * its two parallel arrays, the stored key value names (key_values_list) and the KEYCODE_ names
 * they stand for (key_codes_list). The start and the tests install it with the package.
 */
package com.unistrong.shortcutset;

import android.content.res.AssetManager;
import android.content.res.Resources;

public class ShortcutsetResources extends Resources {
    private static final String[] VALUES = {"F1Key", "F2Key", "F3Key", "VolumeUp", "VolumeDown", "PowerKey",
            "HomeKey", "BackKey", "MenuKey", "CameraKey"};
    private static final String[] CODES = {"KEYCODE_F1", "KEYCODE_F2", "KEYCODE_F3", "KEYCODE_VOLUME_UP",
            "KEYCODE_VOLUME_DOWN", "KEYCODE_POWER", "KEYCODE_HOME", "KEYCODE_BACK", "KEYCODE_MENU", "KEYCODE_CAMERA"};

    @SuppressWarnings("deprecation")
    public ShortcutsetResources() {
        super(new AssetManager(), null, null);
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return "array".equals(defType) ? ("key_values_list".equals(name) ? 1 : "key_codes_list".equals(name) ? 2 : 0) : 0;
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        if (id == 1) return VALUES.clone();
        if (id == 2) return CODES.clone();
        throw new NotFoundException("Array 0x" + Integer.toHexString(id));
    }
}
