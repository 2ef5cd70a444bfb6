/*
 * Generic support for devices chosen by manufacturer, brand or an otherwise unhandled model. It
 * has no scanner, reads the version from the build display id property, and leaves every hardware
 * hook empty.
 */
package com.dortarix.staging.sdk;

import android.content.Context;

public class FallbackDeviceImpl extends DeviceApi {

    private static String TAG = "FallbackImpl";

    FallbackDeviceImpl(String device, Context context, ScannerCallback scannerCallback) {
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
    public String getModel() {
        // The raw model name is normalized for reporting, so "Model A1" becomes "MODEL_A1".
        return super.getModel().toUpperCase().replace(" ", "_");
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hours, int minutes) {
    }

    @Override
    public void setScannerTriggerOn(int trigger) {
    }

}
