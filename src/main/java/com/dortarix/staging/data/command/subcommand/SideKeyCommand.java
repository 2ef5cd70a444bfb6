/*
 * Reassigns a named hardware side key to a key code and function through SideKeyManager. The
 * current configuration list is read, the entry with the given name is edited, flagged as changed,
 * swapped into the list, and the whole list saved; an unknown name only reports "Side key not
 * found" and does not fail.
 */
package com.dortarix.staging.data.command.subcommand;

import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;

public class SideKeyCommand extends Command {

    private final String TAG = SideKeyCommand.class.getSimpleName();

    public SideKeyCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        String name = params.getString("name");
        int keycode = params.getInt("code");
        String action = params.getString("function");
        // A missing or empty function is stored as the literal text "null", not as a null
        // reference.
        action = TextUtils.isEmpty(action) ? "null" : action;
        publishProgress(callback, -1, "Setting side key...", name);
        SideKeyManager sideKeyManager = SideKeyManager.getInstance(context);
        if (sideKeyManager.isSupported()) {
            ArrayList<SideKeyConfig> current = sideKeyManager.getCurrentSideKeyConfig();
            SideKeyConfig config = SideKeyManager.findByName(current, name);
            if (config != null) {
                config = sideKeyManager.editConfig(config, keycode, action);
                // The edited entry is flagged as changed before it replaces the old entry by name.
                config.setChanged(true);
                ArrayList<SideKeyConfig> configList = SideKeyManager.changeByName(current, name, config);
                Timber.tag(TAG).d("new list: %s", configList);
                try {
                    // The callback is passed on to the save; an IOException from it fails the
                    // command with its message.
                    sideKeyManager.saveSideKeyConfig(configList, callback);
                } catch (IOException e) {
                    throw new CommandException("Failed to save side key - " + e.getMessage(), e);
                }
                publishProgress(callback, 100, "Side key changed", name);
            } else {
                Timber.tag(TAG).d("Unable to find side key for name \"" + name + "\"");
                publishProgress(callback, 100, "Side key not found", name);
            }
        } else {
            // An unsupported device fails the command, unlike a missing key name.
            throw new CommandException("Setting side keys is not supported on this device");
        }
    }
}
