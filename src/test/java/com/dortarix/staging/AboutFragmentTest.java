/*
 * Builds the About screen with a version name, a branch, a licences asset and an attributions
 * asset that does not exist, then attaches it to a bare activity. It then checks the rendered
 * version and about texts, the intent the web button starts, and the icon's hidden drawable
 * switch.
 */
package com.dortarix.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dortarix.devkit.about.AboutFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About library screen as an app shows it: version, licences, attributions, links, icon. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void showsTheArgumentsAssetsLinksAndEasterEgg() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AboutFragment fragment = new AboutFragment.Builder(activity)
                .setIconResId(R.mipmap.ic_launcher).setEasterEgg(true)
                .setVersionName("1.2.0-abc123").setGitBranch("dev")
                .setLicensesAsset("about-example/licenses.json").setAttributionsAsset("missing.json")
                .build();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // The commit is asynchronous; idling the main looper runs the transaction, so the
        // fragment's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The version line is the part of the version name after the hyphen, followed by the
        // branch: "1.2.0-abc123" with "dev" gives "abc123 - dev".
        assertEquals("abc123 - dev", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        String about = ((TextView) activity.findViewById(R.id.textViewAbout)).getText().toString();
        assertTrue(about, about.contains("OkHttp (4.12.0)\nCopyright © 2019 Square, Inc.\nThe Apache Software License, Version 2.0\n"));
        assertTrue(about, about.contains("ZXing Core (3.5.3)\nCopyright © 20xx The original author or authors\n"));
        // A licences entry that names no licence is still listed, with the No License Found text
        // in place of the licence.
        assertTrue(about, about.contains("Copyright © 20xx Example Widget authors\nNo License Found\n"));
        // A missing attributions file does not break the screen; the about text ends with the
        // heading and the load failure message.
        assertTrue(about, about.endsWith("Attributions\n\nFailed to load attributions"));

        activity.findViewById(R.id.buttonWeb).performClick();
        assertEquals("https://www.vendor.example?utm_source=MaxGoApps&utm_medium=Referral&utm_campaign=MaxGo_Outbound",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ImageView icon = activity.findViewById(R.id.imageViewIcon);
        // Six taps leave the launcher icon in place; the seventh swaps in the strawberry drawable.
        for (int i = 0; i < 6; i++) {
            icon.performClick();
        }
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.drawable.ic_strawberry_color_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
