/*
 * Runs getprop for the key, reads its merged output to the end and returns it trimmed; a nonzero
 * exit, empty output or any exception gives def instead.
 */
package com.dortarix.developertools.deviceapi.helpers;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the device's system properties through the getprop tool.
 */
public class SystemProperties {

    public static String get(Context context, String key, String def) {
        try {
            Process process = new ProcessBuilder("getprop", key).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The output is drained before waitFor(), so a full pipe cannot stall the process.
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            if (process.waitFor() != 0) {
                return def;
            }
            String value = out.toString("UTF-8").trim();
            return TextUtils.isEmpty(value) ? def : value;
        } catch (Exception e) {
            return def;
        }
    }
}
