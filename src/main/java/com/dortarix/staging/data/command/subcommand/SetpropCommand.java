/*
 * Sets a system property to a given value by running setprop through ShellHelper.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

public class SetpropCommand extends Command {

    private final String TAG = SetpropCommand.class.getSimpleName();

    public SetpropCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, ProgressCallback callback) throws CommandException {
        try {
            // Both arguments are single-quoted so the shell passes each as one word.
            String command = "setprop " + shellQuote(params.getString("key")) + " " + shellQuote(params.getString("value"));
    
            ShellHelper.runCommand(command);
            publishProgress(callback, 100, "Set prop", "Saved value");
        } catch (Exception e) {
            // Any failure, including one from ShellHelper, becomes a CommandException carrying
            // only the message.
            throw new CommandException("Unable to change lockscreen: " + e.getMessage());
        }
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' (close, escaped quote, reopen),
     * so it's becomes 'it'\''s'; null becomes ''.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            value = "";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
