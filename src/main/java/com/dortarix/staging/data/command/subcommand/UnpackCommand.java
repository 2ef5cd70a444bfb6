/*
 * Extracts a ZIP archive into a destination folder as one step of a command sequence. When the
 * source is not yet a local file, LocalOrDownloadFile queues commands right after this one. Those
 * commands fetch the file and then run a fresh unpack on the fetched path. Otherwise the archive
 * is opened directly, with an optional password, and extracted after the destination is optionally
 * cleared. zip4j failures become CommandException messages, with wrong password and unsupported
 * encryption reported separately.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.LocalOrDownloadFile;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UnpackCommand extends Command {
    /**
     * Log tag for the Timber calls in the ZIP error handlers.
     */
    private static final String TAG = UnpackCommand.class.getSimpleName();
    
    /**
     * Creates UnpackCommand object
     *
     * @param builder Builder from which to create object
     */
    public UnpackCommand(Builder builder) {
        super(builder);
    }
    
    @Override
    public void execute(final ParameterCollection input, final int index, final ProgressCallback progressCallback) throws CommandException {
        String src = input.getString("src");
        publishProgress(progressCallback, -1, "Unpacking file", "");

        LocalOrDownloadFile localOrDownloadFile = new LocalOrDownloadFile(context, new LocalOrDownloadFile.Callback() {
            @Override
            public void insertCommands(ArrayList<Command> commands) {
                // Inserting at index + 1 places the queued commands immediately after this one, so
                // the fetch runs before the follow-up unpack.
                progressCallback.insertCommands(index + 1, commands);
            }

            @Override
            public Command createCommand(CommandFactory commandFactory, File file) throws JSONException, CommandNotFoundException {
                // The follow-up points at the fetched file and carries over "dest", "password"
                // and "clear_folder".
                JSONObject json = new JSONObject();
                json.put("cmd", "unpack");
                json.put("src", file.getPath());
                json.put("dest", input.getString("dest"));
                json.put("password", input.getString("password"));
                json.put("clear_folder", input.getBoolean("clear_folder"));

                return commandFactory.createCommand(json);
            }
        });

        if (localOrDownloadFile.handle(src)) {
            // Commands to download file have been added to the command stack. Stop here, since downloaded file
            // will be unpacked later
            publishProgress(progressCallback, 100, "Unpacking file", "Added sub-commands");
            return;
        }

        // From here on src is treated as a local path; a missing file fails the command before the
        // destination is touched.
        File file = new File(src);


        if (!file.exists()) {
            throw new CommandException("File not found at " + file.getAbsolutePath());
        }

        String password = input.getString("password");

        File dest = new File(input.getString("dest"));
        // The folder is removed only when it exists, is a directory and clear_folder is true; a
        // destination that is a plain file is left as it is.
        if (dest.exists() && dest.isDirectory() && input.getBoolean("clear_folder")) {
            Helper.deleteFolder(dest);
        }
        Helper.createParentDirs(dest);

        char[] passwordChars = null;

        // An empty password leaves passwordChars null, so zip4j opens the archive without one; any
        // non-empty string is passed as the archive password.
        if (!password.isEmpty()) {
            passwordChars = password.toCharArray();
        }

        // try-with-resources closes the ZipFile whether extraction succeeds or throws.
        try (ZipFile zipFile = new ZipFile(file, passwordChars)) {
            zipFile.extractAll(dest.getAbsolutePath());
        } catch (ZipException e) {
            Timber.tag(TAG).e(e);

            if (e.getType() == ZipException.Type.WRONG_PASSWORD) {
                throw new CommandException("Incorrect ZIP password");
            } else if (e.getType() == ZipException.Type.UNSUPPORTED_ENCRYPTION) {
                throw new CommandException("Unsupported ZIP encryption");
            } else {
                // Other zip4j failures include the error type and message, so the cause shows up
                // in the command result.
                throw new CommandException("Error while unpacking ZIP - " + e.getType() + "\n" + e.getMessage());
            }

        } catch (IOException e) {
            Timber.tag(TAG).e(e);

            throw new CommandException("IO-Error while unpacking ZIP\n" + e.getMessage());
        }

        publishProgress(progressCallback, 100, "Unpacking file", "Done");
    }
}
