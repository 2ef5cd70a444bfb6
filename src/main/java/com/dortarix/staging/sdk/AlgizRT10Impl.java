/*
 * Device support for one model. Scanner presence comes from a system property read through the
 * shell. The scanner is started and stopped by broadcasts, and the version property key depends on
 * the Android release. Initialization, deinitialization and power alarms do nothing.
 */
package com.dortarix.staging.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dortarix.staging.helper.ShellHelper;

import timber.log.Timber;

public class AlgizRT10Impl extends DeviceApi {

    private static String TAG = "AlgizRT10Impl";

    AlgizRT10Impl(String device, Context context, ScannerCallback scannerCallback) {
        super(device, context, scannerCallback);
        TAG = TAG + "." + device;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void deinitialize() {

    }

    @Override
    public boolean hasScanner() {
        // The property is read with a shell getprop each time this is called, and only the exact
        // trimmed value "1" counts as a scanner.
        String moduleStatus = ShellHelper.runCommand("getprop barcode.module.status").trim();
        Timber.tag(TAG).i("initialize: barcode.module.status=%s", moduleStatus);
        return "1".equals(moduleStatus);
    }

    @Override
    public String getVersionPropKey() {
        // Only API levels 23 and 24 have a key; any other release returns null.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.M:
                return "ro.bdmisc.software_version";
            case Build.VERSION_CODES.N:
                return "ro.custom.build.version";
        }
        return null;
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hours, int minutes) {
    }

    @Override
    public void setScannerTriggerOn(int trigger) {
        // hasScanner runs the shell command again on every trigger change. Trigger 1 sends the
        // start broadcast, restricted to the scan service's package, and 0 sends the stop
        // broadcast; other values do nothing.
        if (hasScanner()) {
            if (trigger == 1) {
                Intent startIntent = new Intent("com.example.oemscandemo.START_SCANNING");
                startIntent.setPackage("com.example.oemscandemo");
                context.sendBroadcast(startIntent);
                Timber.tag(TAG).i("setScannerTriggerOn: Start");
            } else if (trigger == 0) {
                Intent stopIntent = new Intent("com.example.oemscandemo.STOP_SCANNING");
                context.sendBroadcast(stopIntent);
                Timber.tag(TAG).i("setScannerTriggerOn: Stop");
            }
        }
    }

}
