package com.dortarix.staging.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.dortarix.devkit.about.AboutFragment;
import com.dortarix.staging.R;

import java.util.List;

/**
 * ./run about: a short example of an app using the About library. Its activity shows the
 * fragment built with the app's icon, version and a licences and an attributions asset of its own
 * (host/assets/about-example). The buttons open their links (--tap buttonWeb); seven quick taps on
 * the icon switch it (--tap imageViewIcon*7), which the start reports.
 */
public class AboutMode implements HostMode {

    /** The example app's about screen. */
    public static class ExampleAboutActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AboutFragment fragment = new AboutFragment.Builder(this)
                    .setIconResId(R.mipmap.ic_launcher)
                    .setEasterEgg(true)
                    .setVersionName("2.4.1")
                    .setIsRelease(true)
                    .setUtmSource("AboutExample")
                    .setLicensesAsset("about-example/licenses.json")
                    .setAttributionsAsset("about-example/attributions.json")
                    .build();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    private static String icon = "";

    @Override
    public void run(List<String> args) {
        Screens.addDevice(() -> {
            ImageView view = Screens.current() == null ? null : Screens.current().findViewById(R.id.imageViewIcon);
            if (view != null && view.getDrawable() != null) {
                int res = shadowOf(view.getDrawable()).getCreatedFromResId();
                String name = Screens.app().getResources().getResourceEntryName(res);
                if (!name.equals(icon)) {
                    icon = name;
                    System.out.println("-- icon shows " + name);
                }
            }
        });
        Screens.start(new Intent(Screens.app(), ExampleAboutActivity.class));
        Screens.idle();
    }
}
