package com.dortarix.staging.helper.apps.sidekey.idata;

import android.content.Context;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Nautiz X2 from Android 8.1: the same keys as SideKeyManagerNx2, kept in the iData folder, and
 * the keys listed in ro.idata.iscan.key ("&"-separated ids) also get their key code in
 * persist.sys.scancode.<id> for the scanner service.
 */
public class SideKeyManagerNx2c extends SideKeyManagerNx2 {

    public SideKeyManagerNx2c(Context context) {
        super(context);
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException {
        ArrayList<String> iscanKeys = new ArrayList<>(Arrays.asList(SystemProperties.get(context, "ro.idata.iscan.key", "").split("&")));
        writeSideKeyConfig(configList);
        for (SideKeyConfig config : configList) {
            setKeyCode(config.getId(), config.getCode());
            if (iscanKeys.contains(config.getId())) {
                //This is a scanning key, sync the config
                ShellHelper.runCommand("setprop persist.sys.scancode." + config.getId() + " " + getKeyCodeFromName("KEYCODE_" + config.getCode()));
            }
        }
        progressCallback.addResultFlag("require_reboot");
    }

    @Override
    public File getSideKeyConfigFile() {
        return new File("/data/idata/side_key_config");
    }

    @Override
    public String getKeyLayoutAsset() {
        return "sidekeys/nx2/idata-kpd.kl";
    }

    @Override
    public File getKeyCodeFile() {
        return new File("/data/idata/etc/idata-kpd.kl");
    }
}
