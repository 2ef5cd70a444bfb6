/*
 * Feeds each CameraX analysis frame to an ML Kit barcode scanner and reports the first barcode
 * found in a frame through the callback. The scanner is created once from the options and reused
 * for every frame.
 */
package com.dortarix.mlkit_barcode;

import android.annotation.SuppressLint;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    private final BarcodeScannerOptions options;
    private final BarcodeCallback callback;
    private final BarcodeScanner scanner;

    public BarcodeAnalyzer(BarcodeScannerOptions options, BarcodeCallback barcodeCallback) {
        this.options = options;
        this.callback = barcodeCallback;
        this.scanner = BarcodeScanning.getClient(options);
    }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        @SuppressLint("UnsafeOptInUsageError") Image mediaImage = image.getImage();
        if (mediaImage != null) {
            InputImage inputImage = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
            // Processing is asynchronous, so the frame is closed in both listeners rather than on
            // return; CameraX does not deliver the next analysis frame until this one is closed.
            scanner.process(inputImage).addOnSuccessListener(barcodes -> {
                        // A frame holding several barcodes still reports only the one at index 0.
                        if (barcodes.size() > 0) {
                            callback.barcodeResult(new BarcodeResult(barcodes.get(0)));
                        }

                        image.close();
                    })
                    .addOnFailureListener(e -> {
                        image.close();
                    });
        }
    }
}
