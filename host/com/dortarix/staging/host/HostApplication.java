package com.dortarix.staging.host;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortarix.staging.StagingApplication;

import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app as the device starts it for the start: the device model and the app's stored settings
 * (--pref KEY=VALUE, as an earlier session left them, e.g. through the debug menu) are in place
 * before StagingApplication.onCreate reads them. The app's log files are pulled into the out folder.
 */
public class HostApplication extends StagingApplication {
    @Override
    public void onCreate() {
        ShadowBuild.setModel(System.getProperty("host.model", "NAUTIZ_X2"));
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String pref : Host.list("host.prefs")) {
            String key = pref.substring(0, pref.indexOf('='));
            String value = pref.substring(pref.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(key, Integer.parseInt(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
        super.onCreate();

        // Like pulling the app's log folder off the device: copied to <out>/logs as it is written.
        File logs = new File(getExternalFilesDir(null), "logs");
        File pulled = new File(System.getProperty("host.out", "run-out"), "logs");
        Screens.addDevice(() -> {
            File[] files = logs.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                try {
                    File copy = new File(pulled, files[i].getName());
                    if (!copy.exists()) {
                        System.out.println("-- device: app log file " + files[i].getName() + " (copied to " + copy + ")");
                    }
                    pulled.mkdirs();
                    Files.copy(files[i].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        });
    }
}
