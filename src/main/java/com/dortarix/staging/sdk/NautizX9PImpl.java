/*
 * Device adapter whose only active behaviour is setPower, which switches the barcode service by
 * broadcasting an on or off intent through the inherited context. Initialization, trigger mode and
 * power alarms do nothing, hasScanner reports false, and the version comes from the build display
 * id property.
 */
package com.dortarix.staging.sdk;

import android.content.Context;
import android.content.Intent;

public class NautizX9PImpl extends DeviceApi {
    private static String TAG = NautizX9PImpl.class.getSimpleName();

    NautizX9PImpl(String name, Context context, ScannerCallback callback) {
        super(name, context, callback);
        // TAG is static, so this suffix is applied to the one tag that every instance shares.
        TAG = TAG + "." + name;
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
    public void setPower(boolean on) {
        if (on) {
            context.sendBroadcast(new Intent("com.barcodeservice.on"));
        } else {
            context.sendBroadcast(new Intent("com.barcodeservice.off"));
        }
    }

    @Override
    public void setScannerTriggerOn(int mode) {
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.display.id";
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean isEnabled, int hours, int minutes) {
    }
}
