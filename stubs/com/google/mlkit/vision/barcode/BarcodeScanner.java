/*
 * Stand-in for ML Kit's BarcodeScanner: decoding is handed on to zxing core, looking only for the
 * formats the options ask for. The task's listeners run on the main thread.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private static final int[] ML_KIT_FORMATS = {Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39,
            Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR, Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_QR_CODE, Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E, Barcode.FORMAT_PDF417, Barcode.FORMAT_AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    private final MultiFormatReader reader = new MultiFormatReader();

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < ML_KIT_FORMATS.length; i++) {
            if (options.getFormats() == Barcode.FORMAT_ALL_FORMATS || (options.getFormats() & ML_KIT_FORMATS[i]) != 0) {
                formats.add(ZXING_FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /**
     * This decodes on the calling thread and returns a task that has already finished, where ML
     * Kit detects in the background. It ignores the image's rotation, which ML Kit applies, and it
     * reports at most one code per frame, though ML Kit can return several.
     */
    public synchronized Task<List<Barcode>> process(InputImage image) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
                image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return Tasks.forResult(Collections.singletonList(toBarcode(result)));
        } catch (ReaderException e) {
            // Nothing readable in this frame.
            return Tasks.forResult(Collections.emptyList());
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        } finally {
            reader.reset();
        }
    }

    private static Barcode toBarcode(Result result) {
        int format = Barcode.FORMAT_UNKNOWN;
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                format = ML_KIT_FORMATS[i];
            }
        }
        // The bytes as encoded: the code's byte segments where it has them, else its text.
        byte[] bytes = result.getText().getBytes(StandardCharsets.UTF_8);
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        if (metadata != null && metadata.get(ResultMetadataType.BYTE_SEGMENTS) instanceof List) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object segment : (List<?>) metadata.get(ResultMetadataType.BYTE_SEGMENTS)) {
                out.write((byte[]) segment, 0, ((byte[]) segment).length);
            }
            bytes = out.toByteArray();
        }
        return new Barcode(format, result.getText(), bytes);
    }
}
