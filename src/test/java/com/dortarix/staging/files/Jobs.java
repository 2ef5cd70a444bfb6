package com.dortarix.staging.files;

import android.content.Context;
import android.content.Intent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Runs script lines through the app's CommandFactory the way ExecuteActivity does: each command
 * gets its index, commands it inserts run next. Progress texts are kept in {@link #progress}. */
final class Jobs {
    static final List<String> progress = new ArrayList<>();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void run(String... lines) throws Exception {
        CommandFactory factory = new CommandFactory(app());
        ArrayList<Command> commands = new ArrayList<>();
        for (String line : lines) commands.add(factory.createCommand(line));
        for (int i = 0; i < commands.size(); i++) {
            commands.get(i).execute(i, new Command.ProgressCallback() {
                public void onProgress(int p, String left, String right) {
                    progress.add(left + "|" + right);
                }

                public void insertCommands(int position, ArrayList<Command> inserted) {
                    commands.addAll(position, inserted);
                }

                public void addResultFlag(String tag) {
                }

                public void startActivityForResult(Intent intent, int requestCode) {
                }
            });
        }
    }
}
