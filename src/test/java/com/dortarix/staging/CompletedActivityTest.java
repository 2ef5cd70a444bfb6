/*
 * Drives CompletedActivity through Robolectric using the extras a finished run passes to it:
 * "has_errors", "errors" and "flags" for the error dialog, "start_from_wizard" for handing back to
 * the wizard, and "result_flags" for the notes and the reboot path. start() sets the target class
 * on an intent the caller builds and runs the full setup, so any dialog shown on creation is
 * already up when a test looks for it. Power, combined with a field swap in PowerManager, lets the
 * test count a shutdown without a real system service. The main looper is idled after clicks so
 * that work posted by the click handlers runs before the checks.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dortarix.staging.activity.CompletedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** The completed screen: errors dialog, wizard hand-back, reboot note, reboot and shutdown. */
@RunWith(RobolectricTestRunner.class)
public class CompletedActivityTest {

    /**
     * setClass supplies the component the helper intents leave out. setup() takes the activity
     * through create, start and resume.
     */
    private static CompletedActivity start(Intent intent) {
        return Robolectric.buildActivity(CompletedActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), CompletedActivity.class)).setup().get();
    }

    private static Intent withFlags(String... flags) {
        return new Intent().putStringArrayListExtra("result_flags", new ArrayList<>(Arrays.asList(flags)));
    }

    /**
     * These are the extras a failed run hands over. The "flags" value decides whether the dialog
     * offers Retry.
     */
    private static Intent errors(int flags) {
        return new Intent().putExtra("has_errors", true)
                .putExtra("errors", "[copy]\nFile x doesn't exist").putExtra("flags", flags);
    }

    @Test
    public void errorsDialogOffersRetryOnlyUnderContinueOnError() {
        // With flags 8, OK only closes the dialog and the screen stays open. Tapping the status
        // text opens the dialog again, and its Retry button finishes the activity.
        CompletedActivity retry = start(errors(8));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("[copy]\nFile x doesn't exist"));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(retry.isFinishing());
        retry.findViewById(R.id.textViewStatus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(retry.isFinishing());

        // With flags 0 the Retry button is hidden, and OK finishes the screen straight away.
        CompletedActivity stop = start(errors(0));
        AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, single.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        single.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stop.isFinishing());
    }

    @Test
    public void wizardStartStoresSuccessAndReturnsOk() {
        CompletedActivity activity = start(new Intent().putExtra("start_from_wizard", true));

        // Success is stored as -1. The preference is read with a default of 0, so the check fails
        // if nothing was written.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("wizard_success_state", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** The device's power service; records the shutdown it is asked for. */
    public static class Power {
        int shutdowns;

        public void shutdown(boolean confirm, String reason, boolean wait) {
            shutdowns++;
        }
    }

    @Test
    public void rebootNoteRebootAndShutdownReachThePowerManager() {
        Power power = new Power();
        PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Replaces the PowerManager's service field with an IPowerManager proxy that delegates to
        // Power. Reboots are still counted by the PowerManager shadow.
        ReflectionHelpers.setField(pm, "mService", ReflectionHelpers.createDelegatingProxy(IPowerManager.class, power));
        CompletedActivity activity = start(withFlags("require_reboot"));
        assertEquals("A reboot is required for some settings to take effect.\n",
                ((TextView) activity.findViewById(R.id.textNotes)).getText().toString());

        activity.findViewById(R.id.buttonReboot).performClick();
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        activity.findViewById(R.id.buttonShutdown).performClick();
        assertEquals(1, power.shutdowns);

        // With "force_nx6_restart_broadcast" the reboot button sends the
        // "keyevent_action_finish_config_reboot" broadcast instead of rebooting, so the reboot
        // count stays at 1 from the earlier click.
        start(withFlags("force_nx6_restart_broadcast")).findViewById(R.id.buttonReboot).performClick();
        assertEquals(1, shadowOf(pm).getTimesRebooted());
        assertEquals("keyevent_action_finish_config_reboot",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }
}
