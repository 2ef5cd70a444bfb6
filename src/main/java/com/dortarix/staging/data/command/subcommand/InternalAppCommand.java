/*
 * Queues an install of the latest build of an app from the app server. It builds the server URL
 * from the package name and the device model, wraps it in an install command and inserts that
 * command right after the current one, so it runs next.
 */
package com.dortarix.staging.data.command.subcommand;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.sdk.DeviceApi;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalAppCommand extends Command {

    private final String TAG = InternalAppCommand.class.getSimpleName();


    public InternalAppCommand(Builder builder) {
        super(builder);
    }


    @Override
    public void execute(ParameterCollection parameters, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String packageName = parameters.getString("package");
        publishProgress(progressCallback, -1, "Installing app", "");


        // The device model comes from DeviceApi, and "latest" selects the build; this URL becomes
        // the install command's path.
        String appserverPath = Helper.getAppserverUrl(packageName, DeviceApi.Factory.create(context, null).getModel(), "latest", true);

        try {
            CommandFactory commandFactory = new CommandFactory(context);
            JSONObject json = new JSONObject();
            json.put("cmd", "install");
            json.put("path", appserverPath);

            ArrayList<Command> subCommands = new ArrayList<>();
            subCommands.add(commandFactory.createCommand(json));

            // Inserting at currentIndex + 1 makes the install run right after this command
            // finishes.
            progressCallback.insertCommands(currentIndex + 1, subCommands);
        }catch(JSONException | CommandNotFoundException ex) {
            throw new CommandException("Error building sub commands", ex);
        }

        publishProgress(progressCallback, 100, "Added app install", "");
    }
}
