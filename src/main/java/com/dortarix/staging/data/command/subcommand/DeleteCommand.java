/*
 * Deletes the file or directory tree named by "path". An optional query after "?" gives one filter
 * (ext, age or name) that decides which entries inside a directory are removed. A plain file is
 * deleted directly and the filter does not apply to it. A directory is walked depth-first by
 * deleteFolder, with canDelete judging each entry.
 */
package com.dortarix.staging.data.command.subcommand;

import android.net.Uri;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeleteCommand extends Command {

    private final String TAG = DeleteCommand.class.getSimpleName();

    public DeleteCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String pathArg = parameterCollection.getString("path");

        Uri options = null;
        if (pathArg.contains("?")) {
            // For "/sdcard/logs?ext=log" the options parse "?ext=log" and the path becomes
            // "/sdcard/logs".
            options = Uri.parse(pathArg.substring(pathArg.indexOf("?")));
            pathArg = pathArg.substring(0, pathArg.indexOf("?"));

            // More than one key is rejected because canDelete acts on only the first key it finds.
            if (options.getQueryParameterNames().size() > 1) {
                throw new CommandException("Only a single filter is supported");
            }
        }

        File targetFile = new File(pathArg);

        if (!targetFile.exists()) {
            // A missing path is not an error; -1 is passed as the progress value.
            publishProgress(progressCallback, -1, "Doesn't exist", targetFile.getName());
            return;
        }

        publishProgress(progressCallback, -1, "Deleting...", targetFile.getName());

        // A single file is deleted whatever filter was given.
        if (targetFile.isFile()) {
            boolean success = targetFile.delete();
            publishProgress(progressCallback, 100, success ? "Deleted" : "Not deleted", targetFile.getName());
            return;
        }

        try {
            deleteFolder(targetFile, options, progressCallback);
        } catch (SecurityException e) {
            throw new CommandException("Failed to delete " + targetFile);
        }
    }

    /**
     * Recurses into each subdirectory before testing the subdirectory itself, so its filtered
     * contents are gone before its own delete is tried. File.delete fails on a non-empty
     * directory, so any directory that still holds kept entries stays in place, including this
     * folder.
     */
    private void deleteFolder(File folder, Uri options, ProgressCallback callback) throws SecurityException, CommandException {
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            // listFiles returns null when the directory cannot be read.
            if (files == null) return; // listing failed

            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f, options, callback);
                }

                if (canDelete(f, options)) {
                    f.delete();
                }
            }
            folder.delete();
        }
    }

    /**
     * With no options every entry qualifies. Otherwise only the first of ext, age and name present
     * is checked, and an unrecognised key matches nothing.
     */
    private boolean canDelete(File file, Uri options) throws CommandException {
        if (options == null) return true;

        if (options.getQueryParameter("ext") != null) {
            // Case-sensitive: ext=log matches "a.log" but not "a.LOG".
            return file.getName().endsWith("." + options.getQueryParameter("ext"));
        }

        if (options.getQueryParameter("age") != null) {
            Duration duration;
            try {
                duration = Duration.parse(options.getQueryParameter("age"));
            } catch (DateTimeParseException e) {
                throw new CommandException(options.getQueryParameter("age") + " cannot be parsed as duration");
            }

            // age is an ISO-8601 duration such as "P7D" or "PT24H"; with "P1D" a file qualifies
            // when it was last modified 24 hours ago or earlier.
            return file.lastModified() <= System.currentTimeMillis() - duration.toMillis();
        }

        if (options.getQueryParameter("name") != null) {
            Pattern p = Pattern.compile(options.getQueryParameter("name"));
            Matcher m = p.matcher(file.getName());
            // find() matches anywhere in the name, so name=tmp matches "a.tmp.txt"; anchor the
            // pattern with ^ and $ for a whole-name match.
            return m.find();
        }

        return false;
    }
}
