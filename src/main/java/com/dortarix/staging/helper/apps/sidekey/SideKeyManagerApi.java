/*
 * Adapts the devtools SidekeyManager API to the SideKeyManager interface. Reads convert the API's
 * config array into SideKeyConfig objects. editConfig stores a numeric selector in a config's
 * code, and saveSideKeyConfig turns the code of each changed entry back into the matching API
 * setter before writing it.
 */
package com.dortarix.staging.helper.apps.sidekey;

import android.content.Context;

import com.dortarix.devtools.sidekey.SidekeyManager;
import com.dortarix.staging.data.command.Command;

import java.util.ArrayList;

public class SideKeyManagerApi extends SideKeyManager {

    SidekeyManager sidekeyManager;

    public SideKeyManagerApi(Context context) {
        super(context);
        sidekeyManager = new SidekeyManager(context);
    }

    @Override
    public boolean isSupported() {
        return sidekeyManager.isSupported();
    }

    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        return convertFromApi(sidekeyManager.getAll());
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        return convertFromApi(sidekeyManager.getAllDefault());
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> newConfig, Command.ProgressCallback callback) {
        for (SideKeyConfig config : newConfig) {
            if (config.hasChanged()) {
                // The code must parse as an integer; otherwise NumberFormatException stops the
                // save partway, and entries already written stay written.
                int code = Integer.parseInt(config.getCode());
                // The API config is fetched by id, exactly one setter is applied, and the result
                // is written back with set.
                com.dortarix.devtools.sidekey.SideKeyConfig apiConfig = sidekeyManager.get(config.getId());
                if (code == SideKeyManager.KEYCODE_NO_ACTION) {
                    apiConfig.setDisabled();
                } else if (code == SideKeyManager.KEYCODE_RUN_APP) {
                    apiConfig.setApplication(config.getFunction());
                } else if (code == com.dortarix.devtools.sidekey.SideKeyConfig.KEYCODE_SCAN) {
                    // scan trigger code stored by editConfig
                    apiConfig.setScanTrigger();
                } else {
                    apiConfig.setKeyCode(code);
                }
                sidekeyManager.set(apiConfig);
            }
        }
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int keyCode, String function) {
        // The changed flag is not touched here. A KEYCODE_SCAN selector is not stored as is but
        // replaced by the API's scan constant, which is what saveSideKeyConfig checks for.
        if (keyCode == KEYCODE_NO_ACTION) {
            config.setCode(String.valueOf(KEYCODE_NO_ACTION));
        } else if (keyCode == KEYCODE_RUN_APP) {
            config.setCode(String.valueOf(KEYCODE_RUN_APP));
            config.setFunction(function);
        } else if (keyCode == KEYCODE_SCAN) {
            // the scan trigger is stored with its own code
            config.setCode(String.valueOf(com.dortarix.devtools.sidekey.SideKeyConfig.KEYCODE_SCAN));
        } else {
            config.setCode(String.valueOf(keyCode));
        }
        return config;
    }

    /**
     * Copies name and id. The API value becomes code, the API type becomes keyCode, and the clean
     * value becomes function.
     */
    private ArrayList<SideKeyConfig> convertFromApi(com.dortarix.devtools.sidekey.SideKeyConfig[] sideKeyConfigs){
        ArrayList<SideKeyConfig> configs = new ArrayList<>();
        for (com.dortarix.devtools.sidekey.SideKeyConfig c : sideKeyConfigs) {
            String code = c.getValue();
            String keyCode = String.valueOf(c.getType());
            String function = c.getCleanValue();
            configs.add(new SideKeyConfig(c.getName(), c.getId(), code, keyCode, function));
        }
        return configs;
    }
}
