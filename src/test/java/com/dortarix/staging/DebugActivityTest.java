package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarix.staging.activity.DebugActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** The debug screen: report, copy by long press, and the hidden menu after eight quick taps. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void reportCopyAndHiddenMenu() {
        ShadowBuild.setModel("NAUTIZ_X2");
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("debug_button", true).putString("command_data", "x").commit();
        // Each entry exercises a different part of the report: a parsed command, a lookup failure,
        // and positional values containing an escaped tilde.
        String raw = "{\"cmd\":\"setting\",\"type\":\"g\",\"key\":\"k\",\"value\":\"v\"}\u001D"
                + "<a~b\u001D"
                + "?a~act.X~1~s~n~a\\~b";
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class,
                new Intent(app, DebugActivity.class).putExtra("raw", raw).putExtra("flags", 9)).setup().get();
        TextView text = activity.findViewById(R.id.textDebug);
        String report = text.getText().toString();

        // Flags 9 is 1 plus 8, and the report lists these as "Require internet" and "Will continue
        // after error".
        assertTrue(report, report.contains(" - Require internet\n - Will continue after error\n"));
        assertTrue(report, report.contains("[0] Command setting {\n"));
        assertTrue(report, report.contains("    key = k\n"));
        // An entry that cannot be resolved is reported with its raw text, and the report goes on
        // to the next entry.
        assertTrue(report, report.contains("[1] Command not found for <a~b\n"));
        // Positional values are listed by index, and "a\~b" appears unescaped as "a~b".
        assertTrue(report, report.contains("      4 = n\n      5 = a~b\n"));
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("command_data", null));

        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(report, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Eight taps in a row open the menu. The looper is then idled so that the dialog posted
        // from the tap handler exists before it is read.
        for (int i = 0; i < 8; i++) {
            text.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Debug menu", shadowOf(menu).getTitle().toString());
        ListView items = menu.getListView();
        assertEquals(false, items.isItemChecked(0));
        assertEquals(true, items.isItemChecked(2));
    }
}
