package com.dortarix.staging.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.internal.widget.ILockSettings;
import com.android.providers.telephony.TelephonyProvider;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stubs.device.LockSettingsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/** The device parts the settings commands talk to, and a runner that executes script lines through
 * CommandFactory the way ExecuteActivity does, noting result flags, inserted commands and activities
 * started for a result (each answered with RESULT_OK, as ExecuteActivity's onActivityResult). */
final class Device {
    final List<String> flags = new ArrayList<>();
    final List<Command> inserted = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimOperator("00101");
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings.class, LockSettingsService.create());
        shadowOf(app().getPackageManager()).setSystemFeature("android.software.secure_lock_screen", true);
    }

    static String prop(String name) {
        return ShellHelper.runCommand("getprop " + name).trim();
    }

    final Command.ProgressCallback callback = new Command.ProgressCallback() {
        public void onProgress(int progress, String left, String right) {
        }

        public void insertCommands(int position, ArrayList<Command> commands) {
            inserted.addAll(commands);
        }

        public void addResultFlag(String tag) {
            flags.add(tag);
        }

        public void startActivityForResult(Intent intent, int requestCode) {
            started.add(intent);
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("is_finished_" + requestCode, -1).commit();
        }
    };

    void run(String line) throws Exception {
        new CommandFactory(app()).createCommand(line).execute(0, callback);
    }
}
