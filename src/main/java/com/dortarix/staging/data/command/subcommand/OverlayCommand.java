/*
 * Enables, disables or exclusively enables a runtime resource overlay package for the current
 * user. It requires API 29 and reports a skip below that. The "mode" parameter takes either a
 * short or a long spelling, and anything else throws. Both operations call OverlayManager methods
 * through ReflectionHelpers, passing the calling process's UserHandle.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.content.om.OverlayManager;
import android.os.Build;
import android.os.UserHandle;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ReflectionHelpers;
import com.dortarix.stagingsdk.service.CommandException;

public class OverlayCommand extends Command
{
    public OverlayCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        // Returning here means the OverlayManager lookup below only happens on API 29 and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            publishProgress(callback, 100, "Skipped overlay", "Not supported");
            return;
        }
        String mode = parameters.getString("mode");
        String packageName = parameters.getString("package");

        OverlayManager overlayManager = (OverlayManager) context.getSystemService(Context.OVERLAY_SERVICE);

        switch (mode)
        {
            case "e":
            case "enable":
                setEnabled(overlayManager, packageName, true);
                break;
            case "d":
            case "disable":
                setEnabled(overlayManager, packageName, false);
                break;
            case "x":
            case "exclusive":
                // Exclusive mode enables this overlay and disables other overlays for the same
                // target in its category.
                setEnabledExclusiveInCategory(overlayManager, packageName);
                break;
            default:
                throw new CommandException("Unsupported operation " + mode);
        }

        publishProgress(callback, 100,"Applied overlay", "Done");
    }

    private void setEnabled(OverlayManager overlayManager, String packageName, boolean status) {
        // Parameter types are given explicitly so the reflective lookup matches the signature with
        // a primitive boolean and a UserHandle.
        ReflectionHelpers.callInstanceMethod(overlayManager.getClass(), overlayManager, "setEnabled",
                ReflectionHelpers.ClassParameter.from(String.class, packageName),
                ReflectionHelpers.ClassParameter.from(boolean.class, status),
                ReflectionHelpers.ClassParameter.from(UserHandle.class, android.os.Process.myUserHandle())
        );
    }

    private void setEnabledExclusiveInCategory(OverlayManager overlayManager, String packageName) {
        ReflectionHelpers.callInstanceMethod(overlayManager.getClass(), overlayManager, "setEnabledExclusiveInCategory",
                ReflectionHelpers.ClassParameter.from(String.class, packageName),
                ReflectionHelpers.ClassParameter.from(UserHandle.class, android.os.Process.myUserHandle())
        );

    }



}
