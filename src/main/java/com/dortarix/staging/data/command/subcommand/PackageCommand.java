/*
 * Applies a state change to a whole package or to one component. A "package" value containing "/"
 * is treated as a flattened component name, which only accepts modes "e" and "d" and goes through
 * setComponentEnabledSetting. Otherwise the name must match PACKAGE_NAME_PATTERN, and the mode
 * picks a pm or am shell command, clearing preferred activities, or uninstalling. Uninstall is
 * asynchronous: PackageDeleteObserver puts the return code into a one-slot queue, and
 * handlePackage blocks on it until the code arrives.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.ReflectHelper;
import com.dortarix.staging.helper.ShellHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import timber.log.Timber;

public class PackageCommand extends Command
{
    private final String TAG = "PackageCommand";

    /**
     * Dot-separated segments that each start with a letter: "com.example.app" matches, but "1app"
     * or "com..app" does not. Only letters, digits, underscores and dots reach the shell command
     * strings.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");

    public PackageCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        String packageName = parameters.getString("package");
        String mode = parameters.getString("mode");

        // A null name skips this branch and is rejected by the pattern check below.
        if (packageName != null && packageName.contains("/"))
        {
            if ("e".equals(mode)|| "d".equals(mode))
            {
                handleComponent(packageName, mode, callback);
            }
            else
            {
                throw new CommandException("Component state can only be set to \"enable\" or \"disable\"");
            }
        }
        else {
            if (packageName == null || !PACKAGE_NAME_PATTERN.matcher(packageName).matches())
            {
                throw new CommandException("Invalid package name " + packageName);
            }
            handlePackage(packageName, mode, callback);
        }
    }

    private void handleComponent(String componentName, String mode, ProgressCallback callback) throws CommandException {
        Timber.tag(TAG).d("handleComponent: Set " + componentName + " to " + mode);

        // A short class such as "com.a/.Main" is expanded relative to the package by
        // unflattenFromString.
        ComponentName component = ComponentName.unflattenFromString(componentName);
        if (component == null) {
            throw new CommandException("Failed to get ComponentName from " + componentName);
        }

        int state;
        try {
            if ("e".equals(mode))
            {
                state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
            else
            {
                state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }

            publishProgress(callback, 0, "Component", "Set " + component.toShortString() + " to " + mode + ":" + state);

            PackageManager packageManager = context.getPackageManager();
            // Flags 0 omits DONT_KILL_APP, so the framework may stop the app that owns the
            // component.
            packageManager.setComponentEnabledSetting(component, state, 0);

            publishProgress(callback, 100, "Finished " + mode, "Success");
        }
        catch (Exception e)
        {
            throw new CommandException("setComponentEnabledSetting failed with " + e.getMessage(), e);
        }
    }

    private void handlePackage(String packageName, String mode, ProgressCallback callback) throws CommandException
    {
        Timber.tag(TAG).d("handlePackage: Set " + packageName + " to " + mode);
        // Stays 0 for the synchronous modes; uninstall sets it to null to mean the result must
        // come from the observer.
        Integer status = 0;
        // Stays null for an unrecognised mode, which then returns without any progress or error.
        String command = null;
        BlockingQueue<Integer> blockingQueue = new LinkedBlockingQueue<>(1);

        switch (mode)
        {
            case "c":
                // For these shell modes the mode letter itself becomes the label, so "c" finishes
                // as "Finished c".
                command = mode;
                publishProgress(callback, 0,"Package", "Clearing...");
                ShellHelper.runCommand("pm clear " + packageName);
                break;
            case "h":
                command = mode;
                publishProgress(callback, 0,"Package", "Hiding..");
                ShellHelper.runCommand("pm hide " + packageName);
                break;
            case "u":
                command = mode;
                publishProgress(callback, 0,"Package", "Unhiding...");
                ShellHelper.runCommand("pm unhide " + packageName);
                break;
            case "d":
                command = mode;
                publishProgress(callback, 0,"Package", "Disabling...");
                ShellHelper.runCommand("pm disable " + packageName);
                break;
            case "e":
                command = mode;
                publishProgress(callback, 0,"Package", "Enabling...");
                ShellHelper.runCommand("pm enable " + packageName);
                break;
            case "s":
                command = "force-stop";
                publishProgress(callback, 0,"Package", "Stopping...");
                ShellHelper.runCommand("am " + command + " " + packageName);
                break;
            case "cpa":
                command = "clear-preferred-activities";
                publishProgress(callback, 0,"Package", "Clearing preferred...");
                PackageManager packageManager = context.getPackageManager();
                packageManager.clearPackagePreferredActivities(packageName);
                break;
            case "r":
                command = "uninstall";
                publishProgress(callback, 0,"Package", "Uninstalling " + packageName + "...");
                // When the helper returns -1, the package is treated as not installed. The break
                // leaves status at 0, so the command finishes as "Finished uninstall" with status
                // 0.
                if (Helper.getInstalledAppVersion(packageName, context) == -1)
                {
                    publishProgress(callback, 0,"Package", "Skipped " + packageName);
                    break;
                }
                try
                {
                    ReflectHelper.PackageManager.deletePackage(context.getPackageManager(), packageName, new PackageDeleteObserver(blockingQueue), 0);
                }
                catch (Exception e)
                {
                    throw new CommandException("Failed to uninstall " + packageName, e);
                }
                // The result is delivered to the queue by the delete observer
                status = null;
                break;
        }

        if (command == null)
        {
            return;
        }

        if (status == null)
        {
            try
            {
                // take blocks until the observer delivers the return code. Any code other than
                // DELETE_SUCCEEDED fails the command.
                status = blockingQueue.take();
                if (status != PackageManager.DELETE_SUCCEEDED)
                {
                    throw new CommandException("Failed to uninstall " + packageName + ", status " + status);
                }
                publishProgress(callback, 100, "Finished " + command, "Status " + status);
            }
            catch (InterruptedException ignored) { }
        }
        else
        {
            publishProgress(callback, 100, "Finished " + command, "Status " + status);
        }
    }

    /**
     * An inner class so the callback can log with the outer class's TAG. Each instance writes into
     * the queue it was given.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub
    {
        private final BlockingQueue<Integer> queue;

        PackageDeleteObserver(BlockingQueue<Integer> queue)
        {
            this.queue = queue;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode)
        {
            Timber.tag(TAG).i("packageDeleted: callback for " + packageName + ": " + returnCode);
            try
            {
                // The queue holds one element and each uninstall uses a new queue, so the single
                // put does not block.
                queue.put(returnCode);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }


}
