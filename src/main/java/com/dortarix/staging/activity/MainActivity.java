package com.dortarix.staging.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dortarix.staging.sdk.DeviceApi;

/**
 * The launcher: opens the hardware scanner screen on a device with a scanner, else the legacy or
 * the ML Kit camera screen, as the debug menu chose, and closes.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceApi deviceApi = DeviceApi.Factory.create(this, null);
        Class<?> screen;
        if (deviceApi != null && deviceApi.hasScanner()) {
            screen = BarcodeScanActivity.class;
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("legacy_camera_scan", false)) {
            screen = LegacyCameraScanActivity.class;
        } else {
            screen = CameraScanActivity.class;
        }
        startActivity(new Intent(this, screen));
        finish();
    }
}
