/*
 * Receives each decoded barcode from the analyzer, wrapped as a BarcodeResult.
 */
package com.dortarix.mlkit_barcode;

public interface BarcodeCallback {
    void barcodeResult(BarcodeResult result);
}
