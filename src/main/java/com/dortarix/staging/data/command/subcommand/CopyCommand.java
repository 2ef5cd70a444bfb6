/*
 * Copies the file at "src" to "dest" and creates any missing parent directories of dest. A missing
 * source is an error. An existing destination is deleted when "overwrite" is true; otherwise the
 * copy is skipped and progress 100 is reported. The bytes are streamed in 512-byte chunks, and
 * progress is reported as a percentage of the source length.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyCommand extends Command {

    private final String TAG = CopyCommand.class.getSimpleName();

    public CopyCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        File src = new File(parameterCollection.getString("src"));
        File dest = new File(parameterCollection.getString("dest"));

        if (!src.exists()) {
            throw new CommandException("File " + src + " doesn't exist");
        }

        if (dest.exists()) {
            if (parameterCollection.getBoolean("overwrite")) {
                dest.delete();
            } else {
                publishProgress(progressCallback,100, "Skipping copy", "File exists");
                return;
            }
        }

        Helper.createParentDirs(dest);

        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            // Transfer bytes from in to out
            long srcSize = src.length();
            long progress = 0;

            byte[] buf = new byte[512];
            int len;
            while ((len = in.read(buf)) != -1) {
                progress += len;
                // Progress is sent before each write; for a 1024-byte source the first chunk
                // reports 512 * 100 / 1024 = 50.
                publishProgress(progressCallback, (int) (progress * 100 / srcSize), "Copying...", "");

                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Try-with-resources has already closed both streams when this is thrown, and the
            // IOException is kept as the cause.
            throw new CommandException("Error while copying " + src + " to " + dest, e);
        }
    }
}
