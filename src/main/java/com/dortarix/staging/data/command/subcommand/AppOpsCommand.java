/*
 * Finds the package's uid, turns the op name into its code, and takes the mode from the op's
 * default or from the name's position in MODE_NAMES. It then calls the hidden setMode. Reflection
 * failures become CommandException, and an error inside a hidden call is unwrapped to its cause.
 */
package com.dortarix.staging.data.command.subcommand;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Sets the mode of one app op (named as the appops tool names it, e.g. SYSTEM_ALERT_WINDOW) for a
 * package: mode is one of allow, ignore, deny, default, foreground; reset puts the op back to its
 * default mode instead.
 */
public class AppOpsCommand extends Command {

    private final String TAG = AppOpsCommand.class.getSimpleName();

    public AppOpsCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String packageName = parameters.getString("package");
        String op = parameters.getString("permission");
        String mode = parameters.getString("mode");
        boolean reset = parameters.getBoolean("reset");
        publishProgress(progressCallback, -1, "Set app op", op);

        int uid;
        try {
            // setMode needs the uid together with the package name; an unknown package fails here,
            // before any reflection.
            uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new CommandException("Package " + packageName + " not found");
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // The op codes, mode names and setMode are hidden, so they are reached by reflection.
            int opCode = (int) AppOpsManager.class.getMethod("strDebugOpToOp", String.class).invoke(null, op);
            int opMode;
            if (reset) {
                // With reset set, the "mode" parameter is ignored.
                opMode = (int) AppOpsManager.class.getMethod("opToDefaultMode", int.class).invoke(null, opCode);
            } else {
                String[] modeNames = (String[]) AppOpsManager.class.getField("MODE_NAMES").get(null);
                // The name's position in the list is used as the mode value; for example, "ignore"
                // is at index 1. The match is case-sensitive. The CommandException thrown below is
                // not caught by the catches that follow, so it reaches the caller unchanged.
                opMode = Arrays.asList(modeNames).indexOf(mode);
                if (opMode < 0) {
                    throw new CommandException("Unknown app op mode " + mode);
                }
            }
            Timber.tag(TAG).d("setMode %s (%d) for %s/%d to %d", op, opCode, packageName, uid, opMode);
            AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class)
                    .invoke(appOpsManager, opCode, uid, packageName, opMode);
        } catch (InvocationTargetException e) {
            // The cause is what the hidden method threw; its message is passed on.
            throw new CommandException("Failed to set app op " + op + ": " + e.getCause().getMessage(), e.getCause());
        } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
            throw new CommandException("Failed to set app op " + op, e);
        }

        publishProgress(progressCallback, 100, "Set app op", op + (reset ? " reset" : " " + mode));
    }
}
