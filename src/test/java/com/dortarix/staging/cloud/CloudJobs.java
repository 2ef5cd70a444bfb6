package com.dortarix.staging.cloud;

import android.content.Intent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.stubs.cloud.CloudServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Runs command lines as ExecuteActivity does (inserted commands run next) and keeps the progress
 * texts; finds the cloud stand-in's link of a form for a file. */
final class CloudJobs {
    static List<String> run(String... lines) throws Exception {
        List<String> progress = new ArrayList<>();
        CommandFactory factory = new CommandFactory(RuntimeEnvironment.getApplication());
        ArrayList<Command> commands = new ArrayList<>();
        for (String line : lines) {
            commands.add(factory.createCommand(line));
        }
        for (int i = 0; i < commands.size(); i++) {
            commands.get(i).execute(i, new Command.ProgressCallback() {
                public void onProgress(int p, String status, String detail) {
                    progress.add(status + "|" + detail);
                }

                public void insertCommands(int position, ArrayList<Command> inserted) {
                    commands.addAll(position, inserted);
                }

                public void addResultFlag(String flag) {
                }

                public void startActivityForResult(Intent intent, int requestCode) {
                }
            });
        }
        return progress;
    }

    static String link(File share, String rel, String form) throws Exception {
        for (String line : CloudServer.links(share)) {
            if (line.startsWith(rel + " " + form + " ")) {
                return line.substring(rel.length() + form.length() + 2).split(" ")[0];
            }
        }
        throw new AssertionError(rel + " " + form);
    }
}
