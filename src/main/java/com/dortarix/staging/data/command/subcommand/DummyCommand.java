/*
 * A command that does nothing: execute publishes no progress and throws nothing, so it finishes at
 * once wherever it sits in the queue.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;

public class DummyCommand extends Command {

    private final String TAG = DummyCommand.class.getSimpleName();

    public DummyCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameterCollection, int currentIndex, ProgressCallback progressCallback) {

    }
}
