/*
 * A DeviceApi for a model with no scanner handling here: trigger, initialize, deinitialize and
 * setPowerAlarm do nothing, hasScanner always returns false, and only the version property key has
 * a value.
 */
package com.dortarix.staging.sdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.jetbrains.annotations.NotNull;

public class NautizX6Impl extends DeviceApi {
    private static String TAG = "NautizX6Impl";

    NautizX6Impl(@NonNull String name, @NonNull Context context, @NonNull ScannerCallback callback) {
        super(name, context, callback);
        // Static: each construction appends "." plus the name to the shared string.
        TAG += "." + name;
    }

    @Override
    public void setScannerTriggerOn(int value) {
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.display.id";
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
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

    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void setPowerAlarm(Context context, @NotNull PowerAlarmType type, boolean enabled, int hour, int minute) {
    }
}
