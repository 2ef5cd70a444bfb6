/*
 * Places a launcher shortcut for an app on a chosen home screen cell through ShortcutHelper and
 * also hands it to FallbackShortcutHelper. The target comes from the class parameter, an existing
 * shortcut is kept unless duplicates are allowed, and the cell search falls back along the same
 * row when the requested cell is taken. ShortcutHelper is opened before use and closed on each
 * path that leaves after opening.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.apps.launcher.FallbackShortcutHelper;
import com.dortarix.staging.helper.apps.launcher.ShortcutHelper;
import com.dortarix.stagingsdk.service.CommandException;

import timber.log.Timber;

public class ShortcutCommand extends Command {

    private final String TAG = ShortcutCommand.class.getSimpleName();

    public ShortcutCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        String input = params.getString("class");
        boolean isDuplicate = params.getBoolean("duplicate");

        ComponentName component;
        // Input with a '/' followed by at least one character is a flattened component; otherwise
        // it is taken as a package name and resolved to its launch activity, so "com.example/" is
        // looked up as a package name.
        int position = input.indexOf('/');
        if (position >= 0 && position + 1 < input.length()) {
            component = ComponentName.unflattenFromString(input);
        } else {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(input);
            if (intent != null && intent.getComponent() != null) {
                component = intent.getComponent();
            } else {
                component = null;
            }
        }
        if (component == null) {
            throw new CommandException("Invalid input " + input);
        }
        // These extras go with the shortcut to both helpers.
        Bundle data = new Bundle();
        data.putString("original_component_input", input);
        data.putBoolean("duplicate", isDuplicate);
        publishProgress(callback, -1, "Adding shortcut...", "");
        ShortcutHelper shortcutHelper = ShortcutHelper.getInstance(context);
        if (shortcutHelper.isSupported()) {
            shortcutHelper.open();
            // Without duplicate, an existing shortcut skips the insert but is still passed to the
            // fallback helper.
            if (!isDuplicate && shortcutHelper.containsShortcut(component)) {
                shortcutHelper.close();
                sendToKiosk(component, data);
                publishProgress(callback, 100, "Adding shortcut...", "Skipped");
                return;
            }
            // screen, x and y are read from getParameters() rather than from the params argument.
            long target = shortcutHelper.getOrCreateTargetScreen(getParameters().getInt("screen"));
            Point cell = shortcutHelper.findCell(getParameters().getInt("x"), getParameters().getInt("y"), target);
            // If the requested cell exists but is taken, the search is repeated with x = -1 on the
            // same row.
            if (cell != null && !shortcutHelper.isCellFree(cell, target)) {
                cell = shortcutHelper.findCell(-1, getParameters().getInt("y"), target);
            }
            if (cell == null) {
                shortcutHelper.close();
                throw new CommandException("Unable to find empty cell");
            }
            Timber.tag(TAG).d("will add icon at " + cell.x + "," + cell.y + "," + target + " for " + component.flattenToString());
            boolean result = shortcutHelper.insertFavorites(component, target, cell, data);
            shortcutHelper.close();
            // The fallback receives the shortcut even when the insert reported failure.
            sendToKiosk(component, data);
            if (!result) {
                throw new CommandException("Something went wrong while adding the shortcut");
            } else {
                publishProgress(callback, 100, "Adding shortcut...", "Done");
            }
        } else {
            throw new CommandException("No supported implementation found");
        }
    }

    /**
     * Passes screen 0 and no cell, and does nothing when the fallback is not supported.
     */
    private void sendToKiosk(ComponentName component, Bundle data) {
        FallbackShortcutHelper fallbackShortcutHelper = new FallbackShortcutHelper(context);
        if (fallbackShortcutHelper.isSupported()) {
            fallbackShortcutHelper.open();
            fallbackShortcutHelper.insertFavorites(component, 0, null, data);
            fallbackShortcutHelper.close();
        }
    }
}
