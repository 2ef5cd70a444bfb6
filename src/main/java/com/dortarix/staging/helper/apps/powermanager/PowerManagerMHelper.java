/*
 * Variant returned by PowerManagerHelper.getInstance on Android 6 and older. It replaces only
 * shutdown, using the two-boolean signature, and inherits reboot unchanged.
 */
package com.dortarix.staging.helper.apps.powermanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class PowerManagerMHelper extends PowerManagerHelper {

    PowerManagerMHelper(Context context) {
        super(context);
    }

    @Override
    public void shutdown() {
        PowerManager powerManager
                = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        try {
            @SuppressLint("SoonBlockedPrivateApi") Method method =
                    powerManager.getClass().getMethod("shutdown",
                            boolean.class, boolean.class);
            // Passes the same first and last flags as the parent's call, without its String
            // argument in between; failures are printed and ignored.
            method.invoke(powerManager,false, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
