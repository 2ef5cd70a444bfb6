/*
 * Shuts down or reboots the device through PowerManager, and getInstance picks the implementation
 * by Android version. Shutdown calls a three-argument shutdown method reflectively. On Android 6
 * and older a subclass uses the two-argument form instead, while reboot is shared.
 */
package com.dortarix.staging.helper.apps.powermanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PowerManagerHelper {

    protected Context context;

    PowerManagerHelper(Context context) {
        this.context = context;
    }

    public static PowerManagerHelper getInstance(Context context) {
        // Up to Android 6 (M) the shutdown method has a different signature, which
        // PowerManagerMHelper handles.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return new PowerManagerMHelper(context);
        } else {
            return new PowerManagerHelper(context);
        }
    }

    public void shutdown() {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        try {
            // Lookup or invocation failures are printed and swallowed, so the caller gets no sign
            // that the shutdown did not happen.
            @SuppressLint("SoonBlockedPrivateApi") Method method =
                    powerManager.getClass().getMethod("shutdown",
                            boolean.class, String.class, boolean.class);
            method.invoke(powerManager,false, null, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void reboot() {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // A null service makes reboot do nothing; null is passed as the reboot reason.
        if (powerManager != null) {
            powerManager.reboot(null);
        }
    }
}
