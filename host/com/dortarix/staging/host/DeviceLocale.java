package com.dortarix.staging.host;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's part of a locale change for the start: Android's LocalePicker hands the new locale
 * list to the activity manager as a configuration update, which Robolectric drops. Here the update
 * changes the app's resources configuration and the persist.sys.locale property (the first
 * locale's language tag), as the device keeps them.
 */
@Implements(className = "com.android.internal.app.LocalePicker", isInAndroidSdk = false)
public class DeviceLocale {
    @Implementation
    protected static void updateLocales(LocaleList locales) throws Exception {
        Resources resources = Screens.app().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(locales);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        new ProcessBuilder("setprop", "persist.sys.locale", locales.get(0).toLanguageTag()).inheritIO().start().waitFor();
        System.out.println("-- device: locale " + locales.toLanguageTags());
    }
}
