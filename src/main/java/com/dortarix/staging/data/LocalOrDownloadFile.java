/*
 * Turns a non-absolute path into a chain of commands: a download into a temporary file, a command
 * supplied by the caller that works on that file, and optionally a delete of the file. Paths
 * starting with "/" are left for the caller to handle as local. The Callback both builds the
 * middle command and receives the finished list for insertion.
 */
package com.dortarix.staging.data;

import android.content.Context;
import android.os.Environment;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalOrDownloadFile {
    private Context context;
    private Callback callback;
    /**
     * Defaults to true, so the temporary file is removed unless the three-argument constructor
     * passes false.
     */
    private boolean deleteFile = true;

    public LocalOrDownloadFile(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public LocalOrDownloadFile(Context context, boolean deleteFile, Callback callback) {
        this.context = context;
        this.deleteFile = deleteFile;
        this.callback = callback;
    }

    /**
     * Returns false for paths starting with "/" without doing anything. Returns true once the
     * commands have been handed to insertCommands.
     */
    public boolean handle(String path) throws CommandException {
        if (path.startsWith("/"))
            return false;

        String fileName = DownloadHelper.getUrlFile(context, path);

        // DownloadHelper returns null for a URL it cannot map to a file name.
        if (fileName == null)
            throw new CommandException("Unsupported URL format for " + path);

        String fileExtension = "";

        // The extension keeps the dot and only the last suffix, so "backup.tar.gz" gives ".gz". A
        // name without a dot gets an empty extension.
        if (fileName.contains("."))
            fileExtension = fileName.substring(fileName.lastIndexOf("."));

        try {
            CommandFactory cf = new CommandFactory(context);
            ArrayList<Command> commands = new ArrayList<>();
            // The temporary file gets a generated name with prefix "staging-" in the app's
            // external Downloads directory, and its parent directories are created first.
            File tempFile = Helper.generateFileName("staging-", fileExtension, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
            Helper.createParentDirs(tempFile);

            JSONObject download = new JSONObject();
            download.put("cmd", "download");
            download.put("url", path);
            download.put("dest", tempFile.getPath());
            download.put("overwrite", true);
            // Order matters: the download is queued before the caller's command and the delete
            // after it, so the file exists while it is used and is removed last.
            commands.add(cf.createCommand(download));
            commands.add(callback.createCommand(cf, tempFile));

            if (deleteFile) {
                JSONObject delete = new JSONObject();
                delete.put("cmd", "delete");
                delete.put("path", tempFile.getPath());
                commands.add(cf.createCommand(delete));
            }

            callback.insertCommands(commands);
        } catch (JSONException | CommandNotFoundException e) {
            // Any failure while building the sub-commands or the temporary file is raised as a
            // CommandException with the cause attached.
            throw new CommandException("Error building sub commands", e);
        } catch (IOException e) {
            throw new CommandException("Error creating temp file", e);
        }
        return true;
    }

    public interface Callback {
        Command createCommand(CommandFactory cf, File tempFile) throws JSONException, CommandNotFoundException;

        void insertCommands(ArrayList<Command> commands);
    }
}
