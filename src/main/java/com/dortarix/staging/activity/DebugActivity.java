/*
 * Builds a scrolling diagnostic report. It lists the placeholder values in sorted order, the
 * process identity from the shell "id" command, and requested permissions that are not granted. It
 * also lists the global flags from the "flags" extra and each command parsed from the "raw" extra.
 * Building the report also clears the stored "command_data" and "command_flags" preferences. A
 * long press copies the report to the clipboard. Eight quick taps open a hidden menu that saves
 * debug preferences and then exits the process, so StagingApplication reads them on the next
 * start.
 */
package com.dortarix.staging.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dortarix.staging.R;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.subcommand.IntentCommand;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DebugActivity extends BaseNfcActivity {
    /**
     * The fields clickCount, lastClickTime and lastToast hold state for the hidden eight-tap
     * gesture across click events.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private Toast lastToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // -1 marks a missing extra, and the flags section is then skipped.
        int flags = getIntent().getIntExtra("flags", -1);
        String raw = getIntent().getStringExtra("raw");

        TextView textDebug = findViewById(R.id.textDebug);
        textDebug.setMovementMethod(new ScrollingMovementMethod());
        textDebug.setText("");

        textDebug.append("===== Placeholders ==================\n");
        Placeholder placeholder = new Placeholder(this);
        // Copied into a list and sorted, so the keys always print in alphabetical order.
        List<String> keys = new ArrayList<>(placeholder.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            textDebug.append(key + " = \"" + placeholder.get(key) + "\"\n");
        }
        textDebug.append("===== End of placeholders ===========\n");

        // Permissions debugging
        textDebug.append("===== Permissions ==================\n");
        // The shell output is appended as returned, with no newline added.
        String userID = ShellHelper.runCommand("id");
        textDebug.append("Running as " + userID);

        try {
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the app requests no permissions.
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (getPackageManager().checkPermission(p, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        textDebug.append( " - Permission " + p + " not granted\n");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        textDebug.append("===== End of permissions ===========\n");

        // Flags debugging
        if (flags != -1) {
            textDebug.append("===== Flags ==================\n");
            // Each test requires every bit of the constant to be set in flags.
            if ((flags & Command.FLAG_GLOBAL_INTERNET) == Command.FLAG_GLOBAL_INTERNET) {
                textDebug.append( " - Require internet\n");
            }
            if ((flags & Command.FLAG_GLOBAL_WIFI) == Command.FLAG_GLOBAL_WIFI) {
                textDebug.append( " - Require Wi-Fi\n");
            }
            if ((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
                textDebug.append( " - Update app\n");
            }
            if ((flags & Command.FLAG_GLOBAL_CHARGING) == Command.FLAG_GLOBAL_CHARGING) {
                textDebug.append( " - Require charging\n");
            }
            if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) == Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
                textDebug.append( " - Will continue after error\n");
            }
            textDebug.append("===== End of flags ===========\n");
        }

        // Command debugging
        if (raw != null) {
            textDebug.append("===== Commands ===============\n");
            // Commands are separated by the GS character (0x1D), as in the scan screens.
            String[] rawCommands = raw.split("[\u001D]");
            CommandFactory commandFactory = new CommandFactory(this, true);
            int index = 0;
            for (String arg : rawCommands) {
                try {
                    // Parse failures are caught per command, so one bad entry does not stop the
                    // list, and index still advances to match the entry's position in raw.
                    Command command = commandFactory.createCommand(arg);
                    textDebug.append("[" + index +"] Command " + command.getName() + " {\n");

                    for (Command.Parameter parameter : command.getParameters().getParameters()) {
                        textDebug.append("    " + parameter.getName() + " = " + parameter.getValue() + "\n");
                    }

                    if (command instanceof IntentCommand) {
                        // Splits on each "~" not preceded by a backslash, so "a~b\~c~d" gives "a",
                        // "b\~c" and "d", each listed by position after paramCleanup.
                        String[] args = command.getParameters().getRaw().split("(?<!\\\\)~");
                        for (int i = 0; i < args.length; i++) {
                            textDebug.append("      " + i + " = " + Helper.paramCleanup(args[i]) + "\n");
                        }
                    }

                    textDebug.append("}\n");
                } catch (CommandNotFoundException e) {
                    textDebug.append("[" + index + "] Command not found for " + arg + "\n");
                } catch (CommandException e) {
                    e.printStackTrace();
                    textDebug.append("[" + index + "] Error parsing " + arg + "\n");
                } catch (IllegalArgumentException e) {
                    textDebug.append("[" + index + "] Error parsing argument from <<" + arg + ">> (" + e.getMessage() + ")\n");
                }

                index++;
            }
            textDebug.append("===== End of commands ========\n");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Clears the stored command data and flags; apply saves in the background.
        prefs.edit()
                .remove("command_data")
                .remove("command_flags")
                .apply();

        textDebug.setOnClickListener(v -> {

                    // The first tap of a sequence only records the time, with the count at 1.
                    if(lastClickTime == 0) {
                        clickCount = 1;
                        lastClickTime = SystemClock.elapsedRealtime();
                        return;
                    }

                    long difference = SystemClock.elapsedRealtime() - lastClickTime;

                    // Taps less than 400 ms apart add to the count. A slower tap resets both
                    // fields and is not counted itself, so the next tap starts a new sequence at
                    // 1.
                    if (difference < 400) {
                        clickCount++;
                        lastClickTime = SystemClock.elapsedRealtime();
                    } else {
                        clickCount = 0;
                        lastClickTime = 0;
                        return;
                    }

                    // Taps 6 and 7 show "Tab 2 more times" and "Tab 1 more times"; the 8th opens
                    // the menu.
                    if (clickCount == 8) {
                        // Cancels any pending countdown toast so it does not overlap the opening
                        // message.
                        if(lastToast != null) lastToast.cancel();
                        Toast.makeText(this, "Opening debug menu", Toast.LENGTH_SHORT).show();

                        showDebugMenu();

                        // Resets the counter so that eight more taps are needed to open the menu
                        // again.
                        clickCount = 0;
                        lastClickTime = 0;
                    } else if (clickCount > 5 && clickCount < 8) {
                        if(lastToast != null) lastToast.cancel();
                        lastToast = Toast.makeText(this, "Tab " + (8 - clickCount) + " more times", Toast.LENGTH_SHORT);
                        lastToast.show();
                    }
                });
        // Returning true consumes the long press, so the copy does not also count as a tap.
        textDebug.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Staging Debug Text", textDebug.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    private void showDebugMenu() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final CharSequence[] items = {
                "Enable logfile",
                "Enable HTTP logging",
                "Enable command debug",
                "Enable legacy barcode scanner",
        };

        // An unset "debug_logfile" reads as 0 here and shows unchecked, while StagingApplication
        // falls back to ASSERT for the same unset key.
        final boolean[] checkedItems = {
                prefs.getInt("debug_logfile", 0) != 0,
                prefs.getBoolean("debug_http_logging", false),
                prefs.getBoolean("debug_button", false),
                prefs.getBoolean("legacy_camera_scan", false),
        };

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Debug menu")
                .setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> {
                    // Keeps the array in step with the toggles, because Apply reads the chosen
                    // values from it.
                    checkedItems[which] = isChecked;
                })
                .setPositiveButton("Apply", (dialog, which) -> {
                    // The logfile choice is stored as Log.VERBOSE (2), which logs every level, or
                    // as 0, which plants no file tree. commit writes synchronously so the values
                    // are saved before the process exits.
                    prefs.edit()
                            .putInt("debug_logfile", checkedItems[0] ? Log.VERBOSE : 0)
                            .putBoolean("debug_http_logging", checkedItems[1])
                            .putBoolean("debug_button", checkedItems[2])
                            .putBoolean("legacy_camera_scan", checkedItems[3])
                            .commit();
                    // Ends the process, so the new settings take effect only when
                    // StagingApplication.onCreate reads them on the next start.
                    System.exit(0);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Empty implementation, ignore data
    }
}
