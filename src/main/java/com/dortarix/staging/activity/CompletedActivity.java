/*
 * Shows the result of a staging run and chooses one of three paths from the intent extras. With
 * "has_errors" it shows an error dialog whose buttons depend on the continue-on-error flag. When
 * started from the wizard it stores a success marker, returns RESULT_OK and closes. Otherwise it
 * shows notes from "result_flags" and offers exit, reboot or shutdown through PowerManagerHelper,
 * or a reboot broadcast when a result flag asks for it.
 */
package com.dortarix.staging.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.powermanager.PowerManagerHelper;

import java.util.ArrayList;

import timber.log.Timber;

public class CompletedActivity extends BaseNfcActivity {

    /**
     * Starts empty, so the contains checks work when no "result_flags" extra is present.
     */
    ArrayList<String> resultFlags = new ArrayList<>();
    String errorMessage;
    int flags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed);

        Timber.tag("Completed").i("onCreate: start_from_wizard = %s",
                getIntent().getBooleanExtra("start_from_wizard", false));

        // The early return below skips the wizard and notes handling, so the wizard preference is
        // not written when errors occurred.
        if (getIntent().getBooleanExtra("has_errors", false)) {
            ((TextView) findViewById(R.id.textViewStatus)).setText(R.string.completed_has_errors);
            // Lets the user reopen the error dialog by tapping the status text after closing it
            // with OK.
            findViewById(R.id.textViewStatus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showError();
                }
            });

            errorMessage = getIntent().getStringExtra("errors");
            // Defaults to 0 when absent, which leaves continue-on-error unset, so OK closes the
            // screen.
            flags = getIntent().getIntExtra("flags", 0);
            showError();

            return;
        }

        // Started from the wizard: store the success state and close this activity
        if (getIntent().getBooleanExtra("start_from_wizard", false)) {
            // commit writes synchronously, so -1 is stored before the result is returned to the
            // caller.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("wizard_success_state", -1)
                    .commit();

            setResult(Activity.RESULT_OK);
            // finish() does not end onCreate, so the notes below are still filled in.
            finish();
        }

        if (getIntent().hasExtra("result_flags")) {
            resultFlags = getIntent().getStringArrayListExtra("result_flags");
        }
        TextView textNotes = findViewById(R.id.textNotes);
        textNotes.setText("");

        if (resultFlags.contains("require_reboot")) {
            textNotes.append(getString(R.string.completed_require_reboot));
        }
    }

    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.title_error)
                .setMessage(getString(R.string.execute_progress_error) + "\n\n" + errorMessage)
                .setCancelable(false);

        // continue after error
        if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) == Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
            // With continue-on-error set, OK only dismisses the dialog and leaves this screen
            // open, while Retry closes it.
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }

        builder.show();
    }

    public void onExitClicked(View view) {
        finish();
    }

    public void onRebootClicked(View view) {
        // When this result flag is present, a reboot sends the
        // "keyevent_action_finish_config_reboot" broadcast instead of calling the power helper.
        if (resultFlags.contains("force_nx6_restart_broadcast")) {
            sendBroadcast(new Intent("keyevent_action_finish_config_reboot"));
        } else {
            shutdown(true);
        }
    }

    public void onShutdownClicked(View view) {
        shutdown(false);
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Empty implementation, ignore data
    }

    private void shutdown(boolean reboot) {
        // reboot selects restart; false selects shutdown.
        PowerManagerHelper powerManagerHelper = PowerManagerHelper.getInstance(this);
        if (reboot) {
            powerManagerHelper.reboot();
        } else {
            powerManagerHelper.shutdown();
        }
    }
}
