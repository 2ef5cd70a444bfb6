/*
 * Adapts a BarCodeReader scanner to DeviceApi. The constructor loads native libraries, initialize
 * opens the reader and registers this object for decode and error callbacks, and
 * setScannerTriggerOn starts or stops decoding. Results come back in onDecodeComplete and go to
 * scannerCallback as text, while reader errors and empty results become onScanError(null).
 * initialize must run before the trigger or deinitialize, because barCodeReader stays null until
 * then.
 */
package com.dortarix.staging.sdk;

import android.content.Context;

import com.dortarix.staging.helper.Helper;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.UnsupportedEncodingException;

public class AlgizRT7Impl extends DeviceApi implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    private static String TAG = "AlgizRT7Impl";

    private BarCodeReader barCodeReader;

    AlgizRT7Impl(String device, Context context, ScannerCallback scannerCallback) {
        super(device, context, scannerCallback);
        TAG += "." + device;
        System.loadLibrary("IAL");
        System.loadLibrary("SDL");
        System.loadLibrary("barcodereader44");
    }

    @Override
    public void initialize() {
        barCodeReader = BarCodeReader.open(3, context);
        barCodeReader.setDecodeCallback(this);
        barCodeReader.setErrorCallback(this);
        barCodeReader.setParameter(687, 4);
    }

    @Override
    public void deinitialize() {
        barCodeReader.release();  
    }

    @Override
    public void setScannerTriggerOn(int scanTrigger) {
        // Any value other than 1, including 0, stops decoding.
        if (scanTrigger == 1) {
            // Parameters are read, changed and written back on every trigger-on, just before
            // startDecode.
            BarCodeReader.Parameters parameters = barCodeReader.getParameters();
            parameters.set("no-display-mode", "1");
            barCodeReader.setParameters(parameters);
            barCodeReader.startDecode();
        }
        else {
            barCodeReader.stopDecode();
        }
    }

    @Override
    public boolean hasScanner() {
        // The property defaults to "0", so a missing key reports no scanner.
        String prop = Helper.getPropValue("ro.device.barcode", "0");
        if ("1".equals(prop)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public String getVersionPropKey() {
        return "ro.build.update";
    }

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader barCodeReader) {
        // A zero or negative length counts as a failed scan, and no data is passed on.
        if (length <= 0) {
            scannerCallback.onScanError(null);
        }
        else {
            String decodeVal;
            try {
                // ISO-8859-1 maps each byte to one char, so every byte value converts, for example
                // 0xE9 becomes 'é'.
                decodeVal = new String(data,"ISO-8859-1");
                scannerCallback.onScanResult(decodeVal, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                decodeVal = new String(data);
                scannerCallback.onScanResult(decodeVal, null);
            }
        }
    }

    @Override
    public void onError(int error, BarCodeReader barCodeReader) {
        // The error code is dropped, so callers see the same null as for an empty decode.
        scannerCallback.onScanError(null);
    }

    @Override
    public void onEvent(int event, int info, byte[] bytes, BarCodeReader barCodeReader) {
    }

    @Override
    public void setPowerAlarm(Context context, PowerAlarmType type, boolean enabled, int hours, int minutes) {}
}
