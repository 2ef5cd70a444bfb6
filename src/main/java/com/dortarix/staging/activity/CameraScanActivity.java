/*
 * Reads a multi-part staging code with the camera through DecoratedBarcodeView, limited to Data
 * Matrix and QR. Each decoded result is turned into a string and passed to the inherited
 * collector. The collector's callbacks update the progress headers. On completion the activity
 * stops decoding, hides the preview, starts execution and closes. The camera preview runs only
 * between onResume and onPause.
 */
package com.dortarix.staging.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortarix.mlkit_barcode.BarcodeCallback;
import com.dortarix.mlkit_barcode.BarcodeResult;
import com.dortarix.mlkit_barcode.BeepManager;
import com.dortarix.mlkit_barcode.DecoratedBarcodeView;
import com.dortarix.staging.R;
import com.dortarix.staging.helper.BarcodeCollector;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.io.UnsupportedEncodingException;

public class CameraScanActivity extends BaseScanActivity implements BarcodeCallback {

    private DecoratedBarcodeView barcodeView;

    private TextView textHeader;
    private TextView textSubHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);

        // Data Matrix and QR code
        barcodeView.setBarcodeFormats(Barcode.FORMAT_DATA_MATRIX, Barcode.FORMAT_QR_CODE);
        // Continuous mode keeps sending results after each read, so every part of a multi-part
        // code reaches barcodeResult without restarting the scanner.
        barcodeView.decodeContinuous(this);

        // Replaces the beep manager and collector made in the base onCreate with new ones, also
        // bound to this activity.
        beepManager = new BeepManager(this);
        barcodeCollector = new BarcodeCollector(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult barcodeResult) {
        String value = new String(barcodeResult.getBytes());
        // Keeps the default-charset decoding only when the text is longer than 4 chars, continues
        // with "]RAW~" from index 4 (e.g. "ABCD]RAW~..."), and contains no U+FFFD replacement
        // character.
        if (value.length() > 4 && value.substring(4).startsWith("]RAW~") && !value.contains("\uFFFD")) {
            // Don't change anything
        } else {
            try {
                // ISO-8859-1 maps each byte to exactly one char, so arbitrary binary payloads
                // survive one to one.
                value = new String(barcodeResult.getBytes(), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                value = new String(barcodeResult.getBytes());
            }
        }
        barcodeCollector.handleBarcode(value);
    }

    @Override
    public void onBarcode(int sid, int progress, int progressTotal) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, progress, progressTotal));

        // For example, with progressTotal 3 the header switches to the last-scan text once
        // progress reaches 2.
        if (progressTotal > 1 && progress == progressTotal - 1) {
            textHeader.setText(R.string.scanner_scan_last);
        }
    }

    @Override
    public void onComplete(int sid, int total, String scanData, int flags) {
        // Decoding is stopped first, so no further results reach a collector that has already
        // completed.
        barcodeView.stopDecoding();
        barcodeView.setVisibility(View.GONE);

        // Counts the commands by splitting on the GS separator (0x1D) for the summary line.
        String[] rawCommands = scanData.split("[\u001D]");
        textHeader.setText(R.string.scanner_scan_success);
        textSubHeader.setText(getString(R.string.scanner_scan_summary, rawCommands.length, total));

        triggerExecute(scanData, flags);
        finish();
    }

    @Override
    public void onWrongSid(int expectedSid, int currentSid) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int currentVersion, int expectedVersion) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }
}
