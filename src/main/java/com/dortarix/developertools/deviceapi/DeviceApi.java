package com.dortarix.developertools.deviceapi;

import android.content.Context;
import android.os.Build;

import com.dortarix.developertools.deviceapi.helpers.SystemProperties;

/**
 * What the device tells about itself: model name, key, serial and firmware version, read from
 * Build and the system properties.
 */
public class DeviceApi {

    public static class Config {
        private boolean unitSerial;

        /**
         * With true the serial is the unit's own (ro.serialno) rather than Build's.
         */
        public Config useUnitSerial(boolean unitSerial) {
            this.unitSerial = unitSerial;
            return this;
        }
    }

    private final Context context;
    private final Config config;

    private DeviceApi(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public static DeviceApi get(Context context) {
        return get(context, new Config());
    }

    public static DeviceApi get(Context context, Config config) {
        return new DeviceApi(context, config);
    }

    public String getName() {
        return Build.MODEL;
    }

    /**
     * The model as a key: "Nautiz X41" becomes "NAUTIZ_X41".
     */
    public String getDeviceKey() {
        return Build.MODEL.toUpperCase().replace(' ', '_');
    }

    @SuppressWarnings("deprecation")
    public String getSerial() {
        if (config.unitSerial) {
            return SystemProperties.get(context, "ro.serialno", Build.SERIAL);
        }
        return Build.SERIAL;
    }

    public String getCurrentVersion() {
        return SystemProperties.get(context, "ro.build.display.id", Build.DISPLAY);
    }
}
