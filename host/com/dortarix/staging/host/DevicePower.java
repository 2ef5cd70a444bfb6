package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.IPowerManager;
import android.os.PowerManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The device's power service for the start: it prints a shutdown it is asked for; a reboot (which
 * Robolectric's PowerManager records) is printed when the looper runs.
 */
public final class DevicePower {
    private static int reboots;

    public static void install() {
        PowerManager pm = (PowerManager) Screens.app().getSystemService(Context.POWER_SERVICE);
        ReflectionHelpers.setField(pm, "mService", ReflectionHelpers.createDelegatingProxy(IPowerManager.class, new DevicePower()));
        Screens.addDevice(() -> {
            List<String> reasons = shadowOf(pm).getRebootReasons();
            for (; reboots < reasons.size(); reboots++) {
                System.out.println("-- device: reboot (reason " + reasons.get(reboots) + ")");
            }
        });
    }

    /** Called by PowerManager.shutdown through the power service. */
    public void shutdown(boolean confirm, String reason, boolean wait) {
        System.out.println("-- device: shutdown (confirm " + confirm + ", reason " + reason + ", wait " + wait + ")");
    }
}
