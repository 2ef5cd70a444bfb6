/*
 * Reassembles a payload split across a numbered series of scanned barcodes. handleBarcode parses
 * each code's four-character header, locks onto one session id at step 1, accepts steps strictly
 * in order and appends their data. At the last step it either strips the raw prefix or inflates
 * the body, then reports through Callback. State lives in fullBody, sid and currentCode across
 * calls, so one instance follows one session.
 */
package com.dortarix.staging.helper;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import timber.log.Timber;

public class BarcodeCollector {

    public static final int REQUIRED_VERSION = 1;
    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte and back, so compressed bytes carried as
     * text survive the round trip in decompress.
     */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    private String fullBody = "";
    private int sid = -1;
    private int currentCode = 0;
    private Callback callback;
    private String encoding = DEFAULT_ENCODING;

    public BarcodeCollector(Callback callback) {
        this.callback = callback;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void handleBarcode(String barcode) {
        // Header: first char holds the version in its top two bits and the session id in the rest,
        // followed by flags, total count and current step (each offset by 32), then the data.
        // A code too short for the header is not one of these and is rejected like a wrong version.
        if (barcode.length() < 4) {
            this.callback.onWrongVersion(0, REQUIRED_VERSION);
            return;
        }
        char c = barcode.charAt(0);

        // Example: a first char of 0x45 has bit 7 clear and bit 6 set, giving version 1 and, after
        // those two bits are cleared, sid 5. A header char of '#' (35) gives 3 for flags, total or
        // step.
        int version = ((c >> 7) & 1) * 2 + ((c >> 6) & 1);

        int sid = c & ~0xc0;

        int flags = barcode.charAt(1) - 32;

        int total = barcode.charAt(2) - 32;
        int code = barcode.charAt(3) - 32;

        Timber.tag("Barcode").d("handleBarcode: version=" + version + ", sid=" + sid
                + ", step=" + code + "/" + total
                + ", length = " + barcode.length());

        if (version != REQUIRED_VERSION) {
            this.callback.onWrongVersion(version, REQUIRED_VERSION);
            return;
        }

        // Only a step 1 seen while no session is held claims the session and resets the buffer;
        // before that, any other step is reported as a wrong sid against -1.
        if (code == 1 && this.sid == -1) {
            this.sid = sid;
            fullBody = "";
            currentCode = 0;
        }

        if (sid != this.sid) {
            this.callback.onWrongSid(this.sid, sid);
            return;
        }

        // Only the next step is accepted: with currentCode 2, a rescan of step 2 or a jump to step
        // 4 is dropped silently, while step 3 is appended.
        if (code <= currentCode || code > currentCode + 1) {
            return;
        }

        currentCode = code;
        fullBody += barcode.substring(4);

        this.callback.onBarcode(this.sid, code, total);

        if (code == total) {

            String result = "";

            // Any decoding exception is logged and leaves result empty, which is then reported as
            // a decode error rather than thrown.
            try {
                if (fullBody.startsWith(Constants.RAW_DATA_PREFIX)) {
                    // Just string, not compressed
                    result = fullBody.substring(Constants.RAW_DATA_PREFIX.length());
                } else {
                    result = decompress(fullBody, this.encoding);
                }
            } catch (Exception e) {
                Timber.tag("Barcode").e(e, "handleBarcode: Error");
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(result)) {
                Timber.tag("Barcode").e("handleBarcode: Empty data");
                this.callback.onDecodeError();
            } else {
                this.callback.onComplete(this.sid, total, result, flags);
            }
        }
    }

    public boolean hasData() {
        return !TextUtils.isEmpty(fullBody);
    }

    public interface Callback {
        void onWrongVersion(int version, int requiredVersion);

        void onWrongSid(int requiredSid, int sid);

        void onBarcode(int sid, int step, int total);

        void onDecodeError();

        void onComplete(int sid, int total, String data, int flags);
    }

    public static String decompress(String compressed, String encoding) throws IOException {
        Timber.tag("Barcode").d("decompress with %s", encoding);
        return decompress(compressed.getBytes(encoding));
    }

    public static String decompress(byte[] data) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        InflaterInputStream inflater = new InflaterInputStream(input);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[5];
        int len;
        while ((len = inflater.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        return new String(output.toByteArray());
    }
}
