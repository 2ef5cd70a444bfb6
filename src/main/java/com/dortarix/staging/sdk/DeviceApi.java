/*
 * Chooses and defines the per-model device layer. Factory.create maps Build.MODEL to a subclass,
 * and several spellings of one model map to the same class and canonical name. Unlisted models
 * fall back on manufacturer or brand, or get null. Each instance keeps its name, context and scan
 * callback, and asks the developer-tools device API for serial and version. Subclasses supply
 * scanner, power-alarm and version-key behaviour.
 */
package com.dortarix.staging.sdk;

import android.content.Context;
import android.os.Build;

import timber.log.Timber;

public abstract class DeviceApi {
    public enum PowerAlarmType {
        STARTUP, SHUTDOWN
    }

    public static class Factory {
        /**
         * The switch compares the exact, case-sensitive model string. One model reuses another
         * model's implementation class but passes its own name, so getModel can tell them apart.
         */
        public static DeviceApi create(Context context, DeviceApi.ScannerCallback scannerCallback) {
            switch (Build.MODEL) {
                case "NAUTIZ_X2":
                case "Nautiz X2":
                    return new NautizX2Impl("NAUTIZ_X2", context, scannerCallback);
                case "NAUTIZ_X6":
                case "NAUTIZ_X6_EEA":
                    return new NautizX6Impl("NAUTIZ_X6", context, scannerCallback);
                case "Nautiz_X9":
                    return new NautizX9Impl("NAUTIZ_X9", context, scannerCallback);
                case "NAUTIZ_X6P":
                    return new NautizX6Impl("NAUTIZ_X6P", context, scannerCallback);
                case "ALGIZ_RT8":
                    return new AlgizRT8Impl("ALGIZ_RT8", context, scannerCallback);
                case "ALGIZ_RT10":
                case "ALGIZ RT10":
                    return new AlgizRT10Impl("ALGIZ_RT10", context, scannerCallback);
                case "Nautiz X41":
                    return new NautizX41Impl("Nautiz X41", context, scannerCallback);
                case "Nautiz X9P":
                    return new NautizX9PImpl("Nautiz X9P", context, scannerCallback);
                case "Nautiz X81":
                    return new FallbackDeviceImpl("Nautiz X81", context, scannerCallback);
                case "Algiz RT7":
                    return new AlgizRT7Impl("Algiz RT7", context, scannerCallback);
                default:
                    // Manufacturer and brand are lowercased before comparing, so any
                    // capitalization of the two accepted values selects the fallback, which keeps
                    // the raw Build.MODEL as its name.
                    if ("handheld".equals(Build.MANUFACTURER.toLowerCase()) || "handheld".equals(Build.BRAND.toLowerCase())) {
                        Timber.tag("DeviceApi").w("Using FallbackDevice for generic handheld device (MANUFACTURER = " + Build.MANUFACTURER + ", BRAND = " + Build.BRAND + ")");
                        return new FallbackDeviceImpl(Build.MODEL, context, scannerCallback);
                    } else if ("nordalp".equals(Build.MANUFACTURER.toLowerCase()) || "nordalp".equals(Build.BRAND.toLowerCase())) {
                        Timber.tag("DeviceApi").w("Using FallbackDevice for generic nordalp device (MANUFACTURER = " + Build.MANUFACTURER + ", BRAND = " + Build.BRAND + ")");
                        return new FallbackDeviceImpl(Build.MODEL, context, scannerCallback);
                    } else {
                        Timber.tag("DeviceApi").e("Unsupported hardware with MANUFACTURER = " + Build.MANUFACTURER + " and BRAND = " + Build.BRAND);
                        // Unrecognised hardware yields null rather than a default, so callers must
                        // check the result.
                        return null;
                    }
            }
        }
    }

    protected String deviceName;
    protected Context context;
    protected ScannerCallback scannerCallback;
    protected com.dortarix.developertools.deviceapi.DeviceApi deviceApi;


    public DeviceApi(String device, Context context, ScannerCallback scannerCallback) {
        this.deviceName = device;
        this.context = context;
        this.scannerCallback = scannerCallback;
        // The developer-tools device API is configured to report the unit serial, which getSerial
        // and getVersion then return.
        deviceApi = com.dortarix.developertools.deviceapi.DeviceApi.get(context, new com.dortarix.developertools.deviceapi.DeviceApi.Config().useUnitSerial(true));
    }

    /**
     * Receives decoded scan data with its symbology, or an error message when a scan fails.
     */
    public interface ScannerCallback {
        void onScanResult(String scanData, String symbology);

        void onScanError(String errorMessage);
    }

    /**
     * Returns the name chosen by the factory, which may differ from Build.MODEL.
     */
    public String getModel() {
        return deviceName;
    }

    public String getSerial() {
        return deviceApi.getSerial();
    }

    public String getVersion() {
        return deviceApi.getCurrentVersion();
    }

    public abstract void initialize();

    public abstract void deinitialize();

    public abstract boolean hasScanner();

    public abstract String getVersionPropKey();

    /**
     * Optional hook; the default does nothing, so only subclasses that override it act on power
     * changes.
     */
    public void setPower(boolean on) {
    }

    public abstract void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hours, int minutes);

    public abstract void setScannerTriggerOn(int trigger);
}
