/*
 * Device support for a model with no scanner. It reports its version through the standard build
 * display id property, and initialization, power alarms and scanner triggers do nothing.
 */
package com.dortarix.staging.sdk;

import android.content.Context;

public class AlgizRT8Impl extends DeviceApi {

    private static String TAG = "AlgizRT8Impl";

    AlgizRT8Impl(String device, Context context, ScannerCallback scannerCallback) {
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
        return false;
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.display.id";
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hours, int minutes) {
    }

    @Override
    public void setScannerTriggerOn(int trigger) {
    }

}
