/*
 * Stand-in for the Zebra imager's BarCodeReader (a device part): the host puts a code in front of
 * the reader with showCode(); startDecode() reads it and reports to the decode callback on the
 * main thread, or reports length 0 when nothing readable is in view (a decode timeout).
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    public static class Parameters {
        private final Map<String, String> values = new HashMap<>();

        public void set(String key, String value) {
            values.put(key, value);
        }
    }

    private static byte[] codeInView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Integer> numbers = new HashMap<>();
    private Parameters parameters = new Parameters();
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean released;

    private BarCodeReader() {
    }

    /**
     * The device's part: the code the reader sees next (null: nothing in view).
     */
    public static synchronized void showCode(byte[] data) {
        codeInView = data;
    }

    public static BarCodeReader open(int readerId, Context context) {
        return new BarCodeReader();
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public int setParameter(int number, int value) {
        numbers.put(number, value);
        return 0;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void startDecode() {
        if (released) {
            if (errorCallback != null) {
                errorCallback.onError(-1, this);
            }
            return;
        }
        byte[] data;
        synchronized (BarCodeReader.class) {
            data = codeInView;
            codeInView = null;
        }
        handler.post(() -> {
            if (decodeCallback != null) {
                decodeCallback.onDecodeComplete(0, data == null ? 0 : data.length, data, this);
            }
        });
    }

    public void stopDecode() {
    }

    public void release() {
        released = true;
    }
}
