/*
 * Keeps the format, raw text and raw bytes of a scanned barcode, taken from the ML Kit object in
 * the package-private constructor.
 */
package com.dortarix.mlkit_barcode;

import com.google.mlkit.vision.barcode.common.Barcode;

public class BarcodeResult {
    private final int format;
    private final String value;
    private final byte[] bytes;

    BarcodeResult(Barcode barcode) {
        format = barcode.getFormat();
        value = barcode.getRawValue();
        bytes = barcode.getRawBytes();
    }

    public int getFormat() {
        return format;
    }

    public String getValue() {
        return value;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
