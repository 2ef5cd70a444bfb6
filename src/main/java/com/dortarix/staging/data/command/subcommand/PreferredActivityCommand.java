/*
 * Makes the app named by "package" the preferred handler for an intent parsed from the "intent"
 * URI. It resolves every activity matching the intent along with its filter, records them all as
 * candidates, and keeps the highest match value. It then picks the named package's activity and
 * filter. These are passed to PackageManager's hidden addUniquePreferredActivity through
 * reflection.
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

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.List;

public class PreferredActivityCommand extends Command
{
    private final String TAG = "PreferredActivityCommand";

    public PreferredActivityCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        String packageName = parameters.getString("package");
        Intent intent;
        try {
            // A URI that fails to parse ends the command before any package lookup.
            intent = Intent.parseUri(parameters.getString("intent"), 0);
        } catch (URISyntaxException e) {
            throw new CommandException("Failed to parse intent");
        }

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        ComponentName componentName = null;
        IntentFilter intentFilter = null;
        ComponentName[] set = new ComponentName[resolveInfo.size()];
        // Holds the highest match value among candidates: values 2, 5 and 4 leave 5.
        int defaultMatch = 0;
        for (int x = 0; x < resolveInfo.size(); x++)
        {
            ResolveInfo resolve =  resolveInfo.get(x);
            set[x] = new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name);
            if (resolve.match > defaultMatch)
            {
                defaultMatch = resolve.match;
            }
            // If the package has several matching activities, the last one in resolution order is
            // chosen.
            if (packageName.equals(resolve.activityInfo.packageName))
            {
                intentFilter = resolve.filter;
                componentName = new ComponentName(resolve.activityInfo.packageName, resolve.activityInfo.name);
            }
        }

        // A package with no activity for the intent, or a result without a filter, stops the
        // command here.
        if (componentName == null || intentFilter == null)
        {
            throw new CommandException("Failed to find app matching intent");
        }

        try
        {
            // Try addUniquePreferredActivity from PackageManager
            Class<? extends PackageManager> packageManagerClass = packageManager.getClass();
            // The array's runtime class is needed so getDeclaredMethod can match the
            // ComponentName[] parameter.
            Class<?> componentNameArrayClass = Array.newInstance(ComponentName.class, 1).getClass();
            // getDeclaredMethod only looks at methods declared on the runtime PackageManager class
            // itself, not inherited ones.
            Method addUniquePreferredActivity = packageManagerClass.getDeclaredMethod("addUniquePreferredActivity", IntentFilter.class, int.class, componentNameArrayClass, ComponentName.class);
            addUniquePreferredActivity.invoke(packageManager, intentFilter, defaultMatch, set, componentName);
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
        {
            throw new CommandException("Failed to set preferred activity");
        }
    }


}
