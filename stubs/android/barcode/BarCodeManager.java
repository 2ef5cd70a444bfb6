/*
 * Stand-in for the device's "barcode" system service (a device part): the host puts a code in
 * front of the reader with showCode(); trigger(true) reads it and hands it, decoded with the
 * charset set, to the listeners on the main thread.
 */
package android.barcode;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class BarCodeManager {

    public interface OnBarCodeReceivedListener {
        void OnBarCodeReceived(String barcode);
    }

    public enum BCR_TYPE {
        TYPE_UNKNOWN, TYPE_2D
    }

    public enum CharsetType {
        UTF8("UTF-8"), GBK("GBK"), ISO8859_1("ISO-8859-1");

        private final String charset;

        CharsetType(String charset) {
            this.charset = charset;
        }

        public static CharsetType fromInteger(int value) {
            return values()[value];
        }
    }

    private static byte[] codeInView;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnBarCodeReceivedListener> listeners = new ArrayList<>();
    private CharsetType charset = CharsetType.UTF8;
    private boolean powered = true;
    private boolean open;

    /**
     * The device's part: the code the reader sees next (null: nothing in view).
     */
    public static synchronized void showCode(byte[] data) {
        codeInView = data;
    }

    public void enablePower(boolean on) {
        powered = on;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public BCR_TYPE getBarCodeReaderType() {
        return open && powered ? BCR_TYPE.TYPE_2D : BCR_TYPE.TYPE_UNKNOWN;
    }

    public void setCharset(CharsetType charset) {
        this.charset = charset;
    }

    public void addListener(OnBarCodeReceivedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnBarCodeReceivedListener listener) {
        listeners.remove(listener);
    }

    public void trigger(boolean on) {
        if (!on || !open || !powered) {
            return;
        }
        byte[] data;
        synchronized (BarCodeManager.class) {
            data = codeInView;
            codeInView = null;
        }
        String barcode = data == null ? "" : new String(data, Charset.forName(charset.charset));
        handler.post(() -> {
            for (OnBarCodeReceivedListener listener : new ArrayList<>(listeners)) {
                listener.OnBarCodeReceived(barcode);
            }
        });
    }
}
