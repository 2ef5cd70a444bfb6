package com.dortarix.staging.helper;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes staging codes for the tests: header, body and QR images (zxing core).
 */
public final class ScanCodes {
    public static final String GS = "\u001D";

    private ScanCodes() {
    }

    /** One code: version and sid in the first char, then flags, total and step (each + 32). */
    public static String code(int version, int sid, int flags, int total, int step, String body) {
        return "" + (char) ((version << 6) | sid) + (char) (flags + 32) + (char) (total + 32) + (char) (step + 32) + body;
    }

    /** The text zlib-deflated, as the ISO-8859-1 chars of its bytes. */
    public static String compressed(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A QR code of the code's chars as bytes (ISO-8859-1), 3 pixels a module. */
    public static Bitmap qr(String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "ISO-8859-1"));
        int scale = 3;
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth() * scale, matrix.getHeight() * scale, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
