package com.dortarix.staging.host;

import android.content.Intent;

import com.dortarix.staging.activity.ExecuteActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * ./run execute FILE [FLAGS]: one command a line (JSON or short form), handed to ExecuteActivity
 * joined by GS, as the scan screens hand them off.
 */
public class ExecuteMode implements HostMode {
    @Override
    public void run(List<String> args) throws Exception {
        List<String> lines = readCommands(args.get(0));
        Intent intent = new Intent(Screens.app(), ExecuteActivity.class)
                .putExtra("raw", String.join("\u001D", lines))
                .putExtra("flags", args.size() > 1 ? Integer.decode(args.get(1)) : 0);
        Screens.start(intent);
        Screens.idle();
    }

    /** The commands of a file: its lines that are not blank. */
    static List<String> readCommands(String file) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
