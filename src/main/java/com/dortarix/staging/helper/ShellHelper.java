package com.dortarix.staging.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Runs a shell command line through "sh -c", so quoting and pipes work as on the device's shell.
 */
public class ShellHelper {

    /**
     * Returns what the command printed, standard output then standard error, or "" when it could
     * not run; never null.
     */
    public static String runCommand(String command) {
        try {
            Process process = start(command);
            String output = read(process.getInputStream()) + read(process.getErrorStream());
            process.waitFor();
            return output;
        } catch (IOException | InterruptedException e) {
            Timber.tag("ShellHelper").e(e, "runCommand: %s", command);
            return "";
        }
    }

    /**
     * Returns the command's exit code, or -1 when it could not run.
     */
    public static int runCommandExit(String command) {
        try {
            Process process = start(command);
            read(process.getInputStream());
            read(process.getErrorStream());
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            Timber.tag("ShellHelper").e(e, "runCommandExit: %s", command);
            return -1;
        }
    }

    private static Process start(String command) throws IOException {
        Timber.tag("ShellHelper").d("run: %s", command);
        return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
