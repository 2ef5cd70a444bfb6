/*
 * Reads a multi-part staging code with a hardware scanner reached through DeviceApi instead of the
 * camera. The scanner delivers each raw read to onScanResult, which passes it to the inherited
 * barcodeCollector. The collector's callbacks then update the header texts with progress or
 * errors. On completion the joined data goes to the execute screen and this activity closes, and
 * finish always releases the scanner.
 */
package com.dortarix.staging.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortarix.staging.R;
import com.dortarix.staging.sdk.DeviceApi;

public class BarcodeScanActivity extends BaseScanActivity implements DeviceApi.ScannerCallback {

    private DeviceApi deviceApi;

    private TextView textHeader;
    private TextView textSubHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_scanner);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textHeader = findViewById(R.id.textView);
        textSubHeader = findViewById(R.id.textViewSub);

        ImageButton triggerButton = findViewById(R.id.imageButtonTrigger);
        triggerButton.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true marks Enter as handled, so an Enter key event on the trigger
                // button does not activate it as a click.
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // ignore the enter key
                    return true;
                }
                return false;
            }
        });

        triggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener reads deviceApi only when tapped, so it can be attached before the
                // field is assigned below.
                deviceApi.setScannerTriggerOn(1);
            }
        });

        deviceApi = DeviceApi.Factory.create(this, this);

        // A null result means no scanner API could be created; finishing right away is why
        // finish() checks for null.
        if (deviceApi == null) {
            finish();
        } else {
            deviceApi.initialize();
        }
    }

    @Override
    public void onBarcode(int sid, int progress, int progressTotal) {
        beepManager.playBeepSound();
        textHeader.setText(R.string.scanner_scan_next);
        textSubHeader.setText(getString(R.string.scanner_progress, progress, progressTotal));

        // Marks the next scan as the last one, e.g. with progressTotal 5 the header changes when
        // progress is 4. The progressTotal > 1 guard keeps a single-part code at progress 0 from
        // matching 1 - 1.
        if (progressTotal > 1 && progress == progressTotal - 1) {
            textHeader.setText(R.string.scanner_scan_last);
        }
    }

    @Override
    public void onScanResult(String raw, String symbology) {
        barcodeCollector.handleBarcode(raw);
    }

    @Override
    public void onComplete(int sid, int total, String scanData, int flags) {
        // Parts are joined with the GS control character (0x1D), so the number of split pieces is
        // the command count shown in the summary.
        String[] rawCommands = scanData.split("[\u001D]");
        textHeader.setText(R.string.scanner_scan_success);
        textSubHeader.setText(getString(R.string.scanner_scan_summary, rawCommands.length, total));

        // The execute screen is started before this activity finishes, so control passes straight
        // to it.
        triggerExecute(scanData, flags);
        finish();
    }

    @Override
    public void finish() {
        // Every path that closes the screen (completion, cancel, or a failed setup) comes through
        // here, so the scanner is deinitialized once it exists.
        if (deviceApi != null) {
            deviceApi.deinitialize();
        }
        super.finish();
    }

    @Override
    public void onWrongSid(int expectedSid, int currentSid) {
        textHeader.setText(R.string.scanner_scan_error_wrong_sid);
    }

    @Override
    public void onWrongVersion(int currentVersion, int expectedVersion) {
        textHeader.setText(R.string.scanner_scan_error_wrong_version);
    }

    @Override
    public void onScanError(String errorMessage) {}

}
