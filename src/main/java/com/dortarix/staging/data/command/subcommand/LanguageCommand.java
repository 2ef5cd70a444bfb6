/*
 * Sets the device locale from the "language" parameter, such as "de" or "de_DE", publishing
 * indeterminate progress (-1) before the change and 100 after it. On API 24 and later it calls the
 * internal LocalePicker.updateLocales through reflection. Below that it edits the activity
 * manager's current Configuration and pushes it back with updateConfiguration. Any failure is
 * printed and rethrown as a CommandException naming the language.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.Method;
import java.util.Locale;

public class LanguageCommand extends Command
{
    private final String TAG = "LanguageCommand";

    public LanguageCommand(Builder builder)
    {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int sequence, ProgressCallback callback) throws CommandException
    {
        String language = parameters.getString("language");
        publishProgress(callback, -1, "Language", "Set to " + language);
        setLanguage(language);
        publishProgress(callback, 100,"Language",  "Set to " + language);
    }

    private void setLanguage(String language) throws CommandException {
        try
        {
            Locale locale;
            // "de_DE" splits into language "de" and country "DE", and any parts after a second
            // underscore are ignored. "de_" splits into a single element because split drops
            // trailing empties, so localeData[1] throws and surfaces as the catch's
            // CommandException.
            if (language.contains("_"))
            {
                String[] localeData = language.split("_");
                locale = new Locale(localeData[0], localeData[1]);
            }
            else
            {
                locale = new Locale(language);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Class<?> localePicker = Class.forName("com.android.internal.app.LocalePicker");
                Method updateLocales = localePicker.getMethod("updateLocales", LocaleList.class);
                // updateLocales is static, so the receiver is null and the list holds only the one
                // locale.
                updateLocales.invoke(null, new LocaleList(locale));
            }
            else
            {
                Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
                // getDefault is static, so the receiver argument passed here is not used.
                Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
                if (am == null) {
                    throw new CommandException("Unable to access ActivityManager");
                }
                Object config = am.getClass().getMethod("getConfiguration").invoke(am);
                if (config == null) {
                    throw new CommandException("Unable to access Configuration");
                }
                config.getClass().getDeclaredField("locale").set(config, locale);
                // Both fields are set on the fetched configuration object before it is handed
                // back.
                config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);

                am.getClass().getMethod("updateConfiguration", Configuration.class).invoke(am, config);

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException("Unable to set language to " + language);
        }
    }


}
