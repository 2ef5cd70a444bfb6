/*
 * Makes a given activity the default home screen: it enables the component, clears the default-app
 * choices of every other home activity's package, and registers the target as the preferred
 * handler of the home intent among all current home activities. The class parameter is a flattened
 * component name in package/class form.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class SetHomeCommand extends Command {

    private final String TAG = SetHomeCommand.class.getSimpleName();

    public SetHomeCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection params, int index, Command.ProgressCallback callback) throws CommandException {
        publishProgress(callback, -1, "Set as home", "");

        PackageManager packageManager = context.getPackageManager();
        // ComponentName.unflattenFromString also accepts "package/.Class", with the class relative
        // to the package.
        ComponentName targetHomeComponent = ComponentName.unflattenFromString(params.getString("class"));

        try {
            // Enabling first lets a disabled target appear in the home-activity query below;
            // DONT_KILL_APP keeps the owning app's process running.
            packageManager.setComponentEnabledSetting(targetHomeComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Timber.tag(TAG).d("setComponentEnabledSetting: %s", targetHomeComponent);
        } catch (IllegalArgumentException e) {
            throw new CommandException("Target component not installed on this device!\n" + targetHomeComponent);
        }

        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.addCategory("android.intent.category.DEFAULT");
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(homeIntent, 0);
        boolean targetComponentInstalled = false;
        ArrayList<ComponentName> componentsList = new ArrayList<>();
        // Each home activity other than the target has its package's preferred activities cleared;
        // this happens before the target check, so those clears remain even when the command then
        // fails.
        for (ResolveInfo info: resolveInfo) {
            ComponentName componentToAdd = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            componentsList.add(componentToAdd);
            if (componentToAdd.equals(targetHomeComponent)) {
                targetComponentInstalled = true;
            } else {
                packageManager.clearPackagePreferredActivities(componentToAdd.getPackageName());
                Timber.tag(TAG).d("clearPackagePreferredActivities: %s", componentToAdd.getPackageName());
            }
        }
        if (!targetComponentInstalled) {
            throw new CommandException("Target component not installed on this device!\n" + targetHomeComponent);
        }

        IntentFilter homeFilter = new IntentFilter();
        homeFilter.addAction("android.intent.action.MAIN");
        homeFilter.addCategory("android.intent.category.HOME");
        homeFilter.addCategory("android.intent.category.DEFAULT");

        // The full list of home activities, target included, is passed as the set the preference
        // was chosen from.
        ComponentName[] componentsArray = new ComponentName[componentsList.size()];
        componentsArray = componentsList.toArray(componentsArray);

        // Registers the target as the preferred answer for intents matching homeFilter, chosen
        // among componentsArray.
        packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, componentsArray, targetHomeComponent);

        Timber.tag(TAG).d("addPreferredActivity: " +
                "homeComponent=" + targetHomeComponent +
                ", componentsArray=" + Arrays.toString(componentsArray));

        publishProgress(callback, 100, "Set as home", "Done");
    }
}
