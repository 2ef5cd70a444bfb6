/*
 * Downloads "url" to "dest". When dest ends with "/", it is taken as a directory and the file name
 * comes from DownloadHelper.getUrlFile. An existing file is deleted or skipped according to
 * "overwrite", parent directories are created, and DownloadHelper does the transfer and reports
 * progress through the same callback.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

public class DownloadCommand extends Command {

    private final String TAG = DownloadCommand.class.getSimpleName();

    public DownloadCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String destPath = parameterCollection.getString("dest");

        File dest = new File(destPath);
        // For example "/sdcard/Download/" plus a file name of "a.zip" gives
        // "/sdcard/Download/a.zip".
        if (destPath.endsWith("/")) {
            String urlFile = DownloadHelper.getUrlFile(context, parameterCollection.getString("url"));
            dest = new File(dest, urlFile);
        }

        // Only an existing regular file is handled here; a directory at dest is left as it is.
        if (dest.exists() && dest.isFile()) {
            if (parameterCollection.getBoolean("overwrite")) {
                dest.delete();
            } else {
                publishProgress(progressCallback, 100, "Skipping download", "File exists");
                return;
            }
        }

        Helper.createParentDirs(dest);

        try {
            publishProgress(progressCallback, -1, "Downloading...", "");

            DownloadHelper.downloadFile(parameterCollection.getString("url"), dest, progressCallback, context);

            publishProgress(progressCallback, 100, "Download done!", "100%");
        } catch (IOException e) {
            // The I/O message is added to the text and the exception is kept as the cause.
            throw new CommandException("Error downloading from " + parameterCollection.getString("url") + "\n" + e.getMessage(), e);
        }
    }
}
