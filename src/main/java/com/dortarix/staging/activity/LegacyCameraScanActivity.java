/*
 * Drives a camera barcode view in continuous decode mode and feeds every decoded text to a
 * BarcodeCollector, which reassembles the parts and reports back through the callback methods
 * here. The camera follows the activity's resume and pause. After the last part, the collected raw
 * command text and flags go to triggerExecute and this screen closes.
 */
package com.dortarix.staging.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.dortarix.staging.R;
import com.dortarix.staging.helper.BarcodeCollector;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Camera scanner for multi-part codes. Each decoded text goes to BarcodeCollector, which calls
 * back onBarcode, onComplete or the wrong-code handlers.
 */
public class LegacyCameraScanActivity extends BaseScanActivity implements BarcodeCallback {
    private TextView textHeader;
    private TextView textSubHeader;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_camera_legacy);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Continuous mode delivers every decode to barcodeResult instead of stopping after the
        // first code, as a code of several parts needs.
        barcodeView.decodeContinuous(this);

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
    public void barcodeResult(BarcodeResult result) {
        String barcode = result.getText();
        barcodeCollector.handleBarcode(barcode);
    }

    /**
     * Candidate points found during decoding are drawn on the viewfinder as feedback.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        for (ResultPoint point : resultPoints) {
            barcodeView.getViewFinder().addPossibleResultPoint(point);
        }
    }

    @Override
    public void onBarcode(int sid, int scanned, int total) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, scanned, total));

        // Switches to the last-code prompt when one part remains, e.g. total 3 and scanned 2; a
        // single-part code never shows it.
        if (total > 1 && scanned == total - 1) {
            textHeader.setText(R.string.scanner_scan_last);
        }
    }

    @Override
    public void onComplete(int sid, int total, String raw, int flags) {
        // pauseAndWait blocks until the camera has stopped, so no further decode arrives before
        // the view is hidden and execution is triggered.
        barcodeView.pauseAndWait();
        barcodeView.setVisibility(View.GONE);

        // Splitting on the 0x1D separator gives the command count for the summary, shown next to
        // the number of codes scanned.
        String[] commands = raw.split("[\\x1d]");

        textHeader.setText(R.string.scanner_scan_success);
        textSubHeader.setText(getString(R.string.scanner_scan_summary, commands.length, total));

        triggerExecute(raw, flags);
        finish();
    }

    @Override
    public void onWrongSid(int wantedSid, int foundSid) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int foundVersion, int requiredVersion) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }
}
