/*
 * Checks which scan screen MainActivity starts before it finishes itself. launch() builds a fresh
 * launcher each time and returns the class name of the first activity it started. The choice
 * depends on the device model, on a system property set through ShellHelper, and on the
 * "legacy_camera_scan" preference. The cases run in order and build on the state left by the ones
 * before.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.dortarix.staging.activity.BarcodeScanActivity;
import com.dortarix.staging.activity.CameraScanActivity;
import com.dortarix.staging.activity.LegacyCameraScanActivity;
import com.dortarix.staging.activity.MainActivity;
import com.dortarix.staging.helper.ShellHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The launcher opens the scan screen that fits the device and the debug menu's choice. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private String launch() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher only routes: it must be finishing by the time setup returns.
        assertEquals(true, launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void choosesTheScanScreen() {
        ShadowBuild.setModel("ALGIZ_RT10");
        // With the barcode module property set to 1 on this model, the hardware scanner screen is
        // chosen.
        ShellHelper.runCommand("setprop barcode.module.status 1");
        assertEquals(BarcodeScanActivity.class.getName(), launch());

        // The camera screen is chosen for this model. The preference set next switches the same
        // model to the legacy camera screen.
        ShadowBuild.setModel("Nautiz X81");
        assertEquals(CameraScanActivity.class.getName(), launch());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("legacy_camera_scan", true).commit();
        assertEquals(LegacyCameraScanActivity.class.getName(), launch());
    }
}
