/*
 * Runs a batch of commands received as one raw string plus a bit mask of global flags, showing
 * overall progress on an arc and per-command status in a list. onCreate starts PreCheckTask, which
 * clears local folders and checks the network and charging conditions the flags demand; only when
 * that passes does it start ExecuteTask. currentTask holds whichever task is running so the cancel
 * dialog can stop it. ExecuteTask parses the commands, runs them in order on its worker thread and
 * ends by opening CompletedActivity with the collected errors and result flags. Commands may start
 * activities for result, whose result codes land in shared preferences, and may insert further
 * commands while the loop runs.
 */
package com.dortarix.staging.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dortarix.staging.R;
import com.dortarix.staging.adapter.CommandListAdapter;
import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import timber.log.Timber;

public class ExecuteActivity extends BaseNfcActivity {
    private static final String TAG = "ExecuteActivity";
    AsyncTask currentTask;
    ArcProgress arcProgress;

    int flags;
    String raw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // A debug preference sends the same extras to DebugActivity instead; requireNonNull throws
        // when the launching intent carried no extras. Finishing and returning skips all the
        // execution setup below.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useDebug = prefs.getBoolean("debug_button", false);
        if (useDebug) {
            Intent intent = new Intent(this, DebugActivity.class);
            intent.putExtras(Objects.requireNonNull(getIntent().getExtras()));
            startActivity(intent);
            finish();
            return;
        }

        // Keeps the display on for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_execute);
        arcProgress = findViewById(R.id.progressOveral);

        arcProgress.setBottomText("...");
        arcProgress.setMax(100);
        arcProgress.setProgress(0);

        // An absent flags extra yields 0, so no precheck condition is tested.
        flags = getIntent().getIntExtra("flags", 0);
        raw = getIntent().getStringExtra("raw");

        // The returned task is kept so onCancelClick can cancel it.
        currentTask = new PreCheckTask(this).execute(flags);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Timber.tag("IntentCommand").d("onActivityResult for " + requestCode + " with " + resultCode);

        // Records each result code under a key built from the request code, e.g. request 7 with
        // RESULT_OK becomes is_finished_7 = -1; commit() writes synchronously, so the value is in
        // the preferences before this callback returns.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt("is_finished_" + requestCode, resultCode)
                .commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through the same confirmation dialog as the cancel button,
        // so the screen is not left without confirming.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called with null from onKeyDown, since the view argument is not used. Confirming cancels the
     * current task with interruption and closes the activity; declining only dismisses the dialog.
     */
    public void onCancelClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_cancel)
                .setMessage(R.string.execute_cancel_progress)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                        }
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // TODO: what to do when tag is discovered while executing?
    }

    /**
     * Checks, off the UI thread, that the device meets the flag conditions before any command
     * runs. On success it chains into ExecuteTask; on failure it shows the reason and closes the
     * activity.
     */
    private class PreCheckTask extends AsyncTask<Integer, String, Boolean> {
        Activity activity;
        /**
         * Set by doInBackground when a check throws and read in onPostExecute, which runs after
         * it, to append the failure message.
         */
        Exception exception = null;
        ProgressDialog progressDialog;

        PreCheckTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.dialog_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            // Not cancellable, so the user cannot dismiss the spinner while the check runs; it is
            // closed in onPostExecute or onCancelled.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs instead of onPostExecute after a cancel, so only the spinner is closed and no
         * ExecuteTask starts.
         */
        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
            progressDialog.cancel();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.cancel();

            // The split on the 0x1D separator counts only the raw entries for the initial label;
            // e.g. three entries show "0 / 3". ExecuteTask later recomputes the total from the
            // adapter, which may hold more commands than the raw text, for example an added
            // self-update.
            if (result) {
                String[] commands = raw.split("[\\x1d]");
                arcProgress.setBottomText("0 / " + commands.length);
                // Flags travel as a string because ExecuteTask takes String parameters; it parses
                // them back.
                currentTask = new ExecuteTask(this.activity).execute(raw, String.valueOf(flags));
            } else {
                // Cleared so a later cancel confirmation does not try to cancel a finished task.
                currentTask = null;
                String message = getString(R.string.execute_precheck_failed);
                if (exception != null) {
                    message += "\n\n" + exception.getMessage();
                }
                new AlertDialog.Builder(this.activity)
                        .setTitle(R.string.title_error)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // Local folders are emptied before any command runs, and the short sleep keeps the
            // spinner visible for at least half a second.
            Helper.clearLocalFolders(ExecuteActivity.this);

            int flags = integers[0];
            SystemClock.sleep(500);

            // Any exception becomes a false result, with the exception kept for the error dialog.
            try {
                return testFlags(flags);
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        /**
         * Checks run in a fixed order, and the first unmet one throws with a localized message, so
         * only one reason is reported. Example: update plus wifi flags first add the internet bit,
         * then test internet, then wifi; with no network at all the internet message is the one
         * shown.
         */
        private boolean testFlags(int flags) throws Exception {
            // Self-update (0x10) also requires internet (0x01)
            if ((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_UPDATE");
                flags = flags | Command.FLAG_GLOBAL_INTERNET;
            }

            // Check flags
            if ((flags & Command.FLAG_GLOBAL_INTERNET) == Command.FLAG_GLOBAL_INTERNET) {
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_INTERNET");
                if (!isNetworkAvailable(false)) {
                    throw new Exception(getString(R.string.execute_precheck_error_internet));
                }
            }
            if ((flags & Command.FLAG_GLOBAL_WIFI) == Command.FLAG_GLOBAL_WIFI) {
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_WIFI");
                if (!isNetworkAvailable(true)) {
                    throw new Exception(getString(R.string.execute_precheck_error_wifi));
                }
            }
            if ((flags & Command.FLAG_GLOBAL_CHARGING) == Command.FLAG_GLOBAL_CHARGING) {
                Timber.tag("Execute::Precheck").d("testFlags: FLAG_GLOBAL_CHARGING");
                if (!isConnected()) {
                    throw new Exception(getString(R.string.execute_precheck_error_charging));
                }
            }
            return true;
        }

        /**
         * Looks only at the active network; no service or no active network counts as unavailable.
         * With onlyWifi, a connected mobile network still fails because its type is not TYPE_WIFI.
         */
        private boolean isNetworkAvailable(boolean onlyWifi) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }
            boolean connected = networkInfo.isConnected();

            if (onlyWifi) {
                return connected & networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }

            return connected;
        }

        /**
         * Passing a null receiver returns the last sticky battery broadcast without registering
         * anything. A missing plug extra defaults to -1, which matches none of the three sources
         * and so counts as not charging.
         */
        private boolean isConnected() {
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus == null) {
                return false;
            }
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            return acCharge || usbCharge || wirelessCharge;
        }
    }

    /**
     * Executes the parsed commands one by one on the worker thread and reports through
     * publishProgress: a first value of "0" updates the arc with a percentage and label, and "1"
     * redraws the command list. onPostExecute starts CompletedActivity whenever it runs, including
     * after setup errors and stops on error.
     */
    @SuppressLint("ApplySharedPref")
    private class ExecuteTask extends AsyncTask<String, String, Boolean> {

        private Context context;
        private CommandListAdapter adapter;
        /**
         * Each entry pairs a label, a command name or "setup", with its exception; onPostExecute
         * turns them into the errors text.
         */
        private List<NamedException> exceptions = new ArrayList<>();
        /**
         * Index of the command currently running; onProgressUpdate scrolls to the row after it,
         * and insertCommands computes progress from it.
         */
        private int position = 0;
        private int flags = 0;
        /**
         * Filled by commands through addResultFlag and passed on to CompletedActivity as
         * result_flags.
         */
        ArrayList<String> resultFlags = new ArrayList<>();
        SharedPreferences preferences;

        ExecuteTask(Context context) {
            this.context = context;
            this.adapter = new CommandListAdapter(this.context);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(adapter);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Removes the command copy written at the start of doInBackground, hides the list and
            // clears currentTask before moving on to the completion screen.
            super.onPostExecute(result);

            // Clear command data from preferences
            preferences.edit()
                    .remove("command_data")
                    .remove("command_flags")
                    .commit();

            findViewById(R.id.listView).setVisibility(View.INVISIBLE);

            currentTask = null;

            Intent intent = new Intent(ExecuteActivity.this, CompletedActivity.class);
            intent.putExtra("flags", flags);
            // The error text is built only when at least one error occurred, as "[name]", then the
            // message and a blank line for each error; without errors has_errors is not put at
            // all.
            if (exceptions.size() > 0) {
                StringBuilder errors = new StringBuilder();
                for (NamedException namedException : exceptions) {
                    errors.append("[").append(namedException.getName()).append("]\n");
                    errors.append(namedException.getException().getMessage()).append("\n\n");
                }
                intent.putExtra("has_errors", true);
                intent.putExtra("errors", errors.toString());
            }
            intent.putStringArrayListExtra("result_flags", resultFlags);

            // Short pause on the UI thread so the final progress state is seen before the screen
            // switches.
            SystemClock.sleep(200);
            startActivity(intent);
            finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            Timber.tag("ExecuteActivity").d("onProgressUpdate: %s", Arrays.toString(values));
            // Updates come in the layouts doInBackground publishes: ["0", percentage, status,
            // label] sets the arc from the second and fourth entries, while one starting with "1"
            // only redraws rows whose status was already set on the item.
            if (values[0].equals("0")) {
                arcProgress.setProgress(Integer.valueOf(values[1]));
                arcProgress.setBottomText(values[3]);
            } else if (values[0].equals("1")){
                adapter.notifyDataSetChanged();
            }

            // The list is scrolled after every update, arc-only ones included, to keep the next
            // row in view.
            ListView listView = findViewById(R.id.listView);
            listView.smoothScrollToPosition(this.position + 1);
        }

        /**
         * Data and flags are written to preferences, committed synchronously, before parsing, so
         * they are present while commands run; onPostExecute removes them.
         */
        @Override
        protected Boolean doInBackground(String... strings) {

            // Store command data in preferences
            preferences.edit()
                    .putString("command_data", strings[0])
                    .putString("command_flags", strings[1])
                    .commit();

            flags = Integer.valueOf(strings[1]);
            String[] commands = strings[0].split("[\\x1d]");
            CommandFactory commandFactory = new CommandFactory(context);
            ArrayList<Command> parsedCommands = new ArrayList<>();
            try {
                // With the update flag set, a self-update command is created first, so it runs
                // before every listed command.
                if ((flags & Command.FLAG_GLOBAL_UPDATE) == Command.FLAG_GLOBAL_UPDATE) {
                    JSONObject updateData = new JSONObject();
                    updateData.put("cmd", "self-update");
                    Command updateCommand = commandFactory.createCommand(updateData);
                    parsedCommands.add(updateCommand);
                }

                // Entries the factory does not recognise are dropped silently. Any other exception
                // aborts the whole run as a "setup" error before anything executes, and
                // onPostExecute still reports it.
                for (String command : commands) {
                    try {
                        parsedCommands.add(commandFactory.createCommand(command));
                    } catch (CommandNotFoundException ignored) {

                    }
                }
            } catch (Exception e) {
                Timber.tag("Execute").e(e, "Setup-Error");
                exceptions.add(new NamedException("setup", e));
                return null;
            }
            // The commands join the adapter on the UI thread, so a layout never sees a count that
            // was not notified.
            runOnUiThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    adapter.getItemList().addAll(parsedCommands);
                    adapter.notifyDataSetChanged();
                }
            });

            // The bound is read on every pass, so commands inserted after the current index while
            // a command runs are executed by later iterations.
            for (int commandIndex = 0; commandIndex < adapter.getCount(); commandIndex++) {
                this.position = commandIndex;
                publishProgress("1");
                try {
                    // Cancellation is checked only between commands; turning it into an exception
                    // sends it through the same error handling as a failed command.
                    if (isCancelled()) {
                        throw new Exception("Stopped by user");
                    }
                    int finalCommandIndex = commandIndex;
                    adapter.getItem(commandIndex).execute(commandIndex, new Command.ProgressCallback() {
                        @Override
                        public void onProgress(int progress, String status, String detail) {
                            // Status is set on the item here, on the worker thread; the "1" update
                            // then redraws the list on the UI thread.
                            adapter.getItem(finalCommandIndex).setStatus(progress, status, detail);
                            publishProgress("1", String.valueOf(progress), status, detail);
                        }

                        @Override
                        public void startActivityForResult(Intent intent, int requestCode) {
                            // Forwarded to the activity, whose onActivityResult stores the result
                            // code in preferences.
                            ExecuteActivity.this.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public void insertCommands(int position, ArrayList<Command> commands) {
                            // The insert runs on the UI thread, where the adapter backs the
                            // ListView. New commands go in at the given index, and the loop runs
                            // those that land after the current index, so it waits for the insert.
                            runOnUiThreadAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.getItemList().addAll(position, commands);
                                    adapter.notifyDataSetChanged();
                                    // Example: running index 2 of 5, inserting two commands makes
                                    // the total 7; progress 3 gives ceil(300 / 7) = 43 percent and
                                    // the label "3 / 7".
                                    int progress = ExecuteTask.this.position + 1;
                                    int total = ExecuteTask.this.adapter.getCount();

                                    Timber.tag("Execute::insertCommands").d("after insert: " + progress + "/" + total);
                                    int percentage = (int) Math.ceil((progress * 100.0) / total);

                                    publishProgress("0", String.valueOf(percentage), "Executing commands...", progress + " / " + total);
                                }
                            });
                        }

                        @Override
                        public void addResultFlag(String flag) {
                            ExecuteTask.this.resultFlags.add(flag);
                        }
                    });
                } catch (Exception e) {
                    Timber.tag("Execute").e(e, "Command-Error");
                    // The row shows the exception's simple class name, and the full message is
                    // kept for the completion screen.
                    adapter.getItem(commandIndex).setStatus(100, "Error", e.getClass().getSimpleName());
                    exceptions.add(new NamedException(adapter.getItem(commandIndex).getName(), e));

                    // CommandException failures are not sent to Crashlytics; every other exception
                    // is recorded there.
                    if (!(e instanceof CommandException)) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Without flag 0x08 (continue on error) execution stops here
                    if ((flags & Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) != Command.FLAG_GLOBAL_CONTINUE_ON_ERROR) {
                        Timber.tag("Execute").w("stopping with error");
                        // The arc shows how far the run got, e.g. failing at index 1 of 4 gives
                        // ceil(200 / 4) = 50 percent and "2 / 4". Local folders are cleared before
                        // the early return.
                        int progress = commandIndex + 1;
                        int total = adapter.getCount();
                        int percentage = (int) Math.ceil((progress * 100.0) / total);
                        publishProgress("0", String.valueOf(percentage), "Error!", progress + " / " + adapter.getCount());
                        publishProgress("1", "0", "Error!", "Stopped!");
                        Helper.clearLocalFolders(context);
                        return null;
                    }
                }
                // Progress counts the command just finished, and the total is reread because
                // commands may have been inserted. Example: after index 0 of 3, ceil(100 / 3) = 34
                // percent.
                int progress = commandIndex + 1;
                int total = adapter.getCount();

                Timber.tag("Execute").d("after execute: " + progress + "/" + total);
                int percentage = (int) Math.ceil((progress * 100.0) / total);

                publishProgress("0", String.valueOf(percentage), "Executing commands...", progress + " / " + total);
                SystemClock.sleep(200);
            }

            // Reached when the loop runs past the last command, so the arc is set to exactly 100
            // percent instead of a rounded value.
            Helper.clearLocalFolders(context);
            int progress = adapter.getCount();
            int total = adapter.getCount();
            int percentage = 100;
            publishProgress("0", String.valueOf(percentage), "All done", progress + " / " + total);
            publishProgress("1", "100", "All done", "");
            SystemClock.sleep(500);

            return null;
        }

        /**
         * Runs the step on the UI thread, where the adapter backs the ListView, and waits for it.
         */
        private void runOnUiThreadAndWait(Runnable step) {
            // The latch lets the worker thread block until the step has run on the UI thread. If
            // the worker is interrupted, for example by cancel(true), it stops waiting, restores
            // the interrupt flag and returns, even though the step may not have run yet.
            CountDownLatch done = new CountDownLatch(1);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    step.run();
                    done.countDown();
                }
            });
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Pairs a label with the exception it names; onPostExecute reads both to build the error
         * report.
         */
        private class NamedException {
            String name;
            Exception exception;

            NamedException(String name, Exception exception) {
                this.name = name;
                this.exception = exception;
            }

            public String getName() {
                return name;
            }

            public Exception getException() {
                return exception;
            }
        }
    }
}
