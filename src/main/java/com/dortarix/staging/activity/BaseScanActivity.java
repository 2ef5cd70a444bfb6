/*
 * Holds the parts shared by the scanning screens: a beep player, a BarcodeCollector that reports
 * back to the activity, cancel handling, and hand-off to ExecuteActivity. Back is routed to the
 * cancel check, which asks for confirmation only when the collector already holds data. Collector
 * callbacks that depend on the screen layout throw here, so each subclass must override them. A
 * decode error shows a dialog that can only be closed by ending the screen. NFC tags are read but
 * ignored.
 */
package com.dortarix.staging.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.mlkit_barcode.BeepManager;
import com.dortarix.staging.helper.BarcodeCollector;

public abstract class BaseScanActivity extends BaseNfcActivity implements BarcodeCollector.Callback {

    protected BarcodeCollector barcodeCollector;
    protected BeepManager beepManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        beepManager = new BeepManager(this);
        // The collector receives this activity as its callback, so the progress, completion and
        // error calls below come back to whichever subclass is running.
        barcodeCollector = new BarcodeCollector(this);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming Back means the activity does not close by default; it goes through the same
        // confirmation as the cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onCancelClick(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Empty implementation, ignore data
    }

    /**
     * Takes a View so it can serve as a layout click handler; the view is not used, which is why
     * onKeyDown can pass null.
     */
    public void onCancelClick(View view) {

        // A partial multi-part scan would be lost on exit, so confirmation is asked only when the
        // collector already holds data.
        if (barcodeCollector.hasData() ) {
            new AlertDialog.Builder(this)
                    .setTitle("Cancel")
                    .setMessage("Are you sure you want to cancel the current scan?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        } else
        {
            finish();
        }

    }

    /**
     * The flags value is passed under the "flags" extra. Later screens read "flags" and test
     * bits such as 8.
     */
    protected void triggerExecute(String scanData, int flags) {
        // The joined scan text goes under "raw", the extra that DebugActivity also reads and
        // splits into commands.
        Intent executeIntent = new Intent(this, ExecuteActivity.class);
        executeIntent.putExtra("raw", scanData);
        executeIntent.putExtra("flags", flags);
        startActivity(executeIntent);
    }

    @Override
    public void onBarcode(int sid, int progress, int progressTotal) {
        // These four throw so that a subclass that fails to override a collector callback fails
        // loudly; both scan screens override all four.
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onComplete(int sid, int total, String scanData, int flags) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onWrongSid(int expectedSid, int currentSid) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onWrongVersion(int currentVersion, int expectedVersion) {
        throw new UnsupportedOperationException("Not implemented in base class!");
    }

    @Override
    public void onDecodeError() {
        // Non-cancelable, so Back or an outside tap cannot dismiss it; Close is the only way out,
        // and it ends the screen.
        new AlertDialog.Builder(this)
                .setTitle("Read error")
                .setMessage("Error reading the barcode data!")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).show();
    }
}
