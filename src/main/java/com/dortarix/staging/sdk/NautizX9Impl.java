/*
 * Drives the scanner through a BarCodeManager from the "barcode" system service and receives scans
 * as that manager's listener. initialize stores the manager, registers this object, sets the
 * ISO8859_1 charset and opens it; scans then arrive in OnBarCodeReceived, and deinitialize removes
 * the listener and closes the manager. setScannerTriggerOn uses the stored manager, so it needs
 * initialize first. Power alarms reuse NautizX2Impl.setPowerAlarmImpl.
 */
package com.dortarix.staging.sdk;

import android.barcode.BarCodeManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import org.jetbrains.annotations.NotNull;

public class NautizX9Impl extends DeviceApi implements BarCodeManager.OnBarCodeReceivedListener {
    private static String TAG = "NautizX9Impl";

    private BarCodeManager mBarCode;

    /**
     * Called by BarCodeManager once initialize has registered this listener; null or empty text is
     * reported as an error.
     */
    public void OnBarCodeReceived(String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            scannerCallback.onScanError(null);
        } else {
            scannerCallback.onScanResult(barcode, null);
        }
    }

    NautizX9Impl(@NonNull String name, @NonNull Context context, @NonNull ScannerCallback callback) {
        super(name, context, callback);
        TAG += "." + name;
    }

    @Override
    public void setPower(boolean on) {
        // Fetches the service again instead of using mBarCode, so it does not depend on
        // initialize.
        BarCodeManager manager = (BarCodeManager) context.getSystemService("barcode");
        manager.enablePower(on);
    }

    @Override
    public void setScannerTriggerOn(int value) {
        // 1 presses the trigger; any other value releases it.
        mBarCode.trigger(value == 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean hasScanner() {
        // If CharsetType has no ISO8859_1 constant, the device counts as having no scanner.
        int index = findCharsetTypeValue("ISO8859_1");
        if (index == -1) {
            return false;
        }
        boolean result = false;
        BarCodeManager manager = (BarCodeManager) context.getSystemService("barcode");
        if (manager == null) {
            return false;
        }
        // Opens the manager only to read the reader type, then closes it; TYPE_UNKNOWN means no
        // scanner.
        manager.open();
        if (manager.getBarCodeReaderType() == BarCodeManager.BCR_TYPE.TYPE_UNKNOWN) {
            result = false;
        } else {
            result = true;
        }
        manager.close();
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initialize() {
        mBarCode = (BarCodeManager) context.getSystemService("barcode");
        if (mBarCode != null) {
            mBarCode.addListener(this);
            int index = findCharsetTypeValue("ISO8859_1");
            // The charset is found by name and passed as its ordinal, which fromInteger converts
            // back to a CharsetType.
            mBarCode.setCharset(BarCodeManager.CharsetType.fromInteger(index));
            mBarCode.open();
        }
    }

    @Override
    public void deinitialize() {
        if (mBarCode != null) {
            mBarCode.removeListener(this);
            mBarCode.close();
        }
    }

    @Override
    public String getVersionPropKey() {
        return "ro.amobile.software.version";
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void setPowerAlarm(Context context, @NotNull PowerAlarmType type, boolean enabled, int hour, int minute) {
        int typeInt = 0;
        if (type == PowerAlarmType.STARTUP) {
            typeInt = 1;
        } else if (type == PowerAlarmType.SHUTDOWN) {
            typeInt = 2;
        }
        if (typeInt != 0) {
            NautizX2Impl.setPowerAlarmImpl(context, typeInt, enabled, hour, minute);
        }
    }

    /**
     * Returns the ordinal of the CharsetType whose name exactly equals the argument, or -1 if none
     * matches.
     */
    private int findCharsetTypeValue(String name) {
        for (BarCodeManager.CharsetType charset: BarCodeManager.CharsetType.values()) {
            if (TextUtils.equals(name, charset.name())) {
                return charset.ordinal();
            }
        }
        return -1;
    }
}
