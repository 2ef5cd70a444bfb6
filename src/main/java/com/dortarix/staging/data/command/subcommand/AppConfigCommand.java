/*
 * Parses "value" as JSON and turns it into a Bundle, recursing into nested objects. It applies the
 * result to "package" for the current user through UserManager's hidden
 * setApplicationRestrictions. Parsing happens before the system call, so invalid JSON changes
 * nothing.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.stagingsdk.service.CommandException;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a package's managed configuration (application restrictions) from a JSON object: strings,
 * booleans and integers as they are, objects as bundles, arrays as string or bundle arrays. The
 * given configuration replaces the package's earlier one.
 */
public class AppConfigCommand extends Command {

    private final String TAG = AppConfigCommand.class.getSimpleName();

    public AppConfigCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        String packageName = parameters.getString("package");
        publishProgress(progressCallback, -1, "App config", packageName);

        Bundle restrictions;
        // JSONObject's constructor also throws when the text is an array or a plain value, not an
        // object.
        try {
            restrictions = toBundle(new JSONObject(parameters.getString("value")));
        } catch (JSONException e) {
            throw new CommandException("Invalid app config for " + packageName + ": " + e.getMessage());
        }

        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        try {
            // setApplicationRestrictions for another package is hidden, so it is reached by
            // reflection.
            UserManager.class.getMethod("setApplicationRestrictions", String.class, Bundle.class, UserHandle.class)
                    .invoke(userManager, packageName, restrictions, Process.myUserHandle());
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what setApplicationRestrictions itself threw, so the
            // message and cause are taken from the inner exception.
            throw new CommandException("Failed to set app config for " + packageName + ": " + e.getCause().getMessage(), e.getCause());
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new CommandException("Failed to set app config for " + packageName, e);
        }

        // size counts only top-level keys; values inside nested bundles are not counted.
        publishProgress(progressCallback, 100, "App config", packageName + ": " + restrictions.size() + " values");
    }

    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Only Integer matches here. org.json gives Long or Double for larger or
                // fractional numbers, and those go to the string branch, so 1.5 is stored as
                // "1.5".
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // The first element decides the array type. [{"a":1}] becomes an array of bundles,
                // and getJSONObject then throws JSONException if a later element is not an object.
                // An empty array becomes an empty String array.
                if (array.length() > 0 && array.get(0) instanceof JSONObject) {
                    Parcelable[] bundles = new Parcelable[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        bundles[i] = toBundle(array.getJSONObject(i));
                    }
                    bundle.putParcelableArray(key, bundles);
                } else {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        // getString turns numbers and booleans into text, so [1,true] becomes
                        // {"1","true"}.
                        strings[i] = array.getString(i);
                    }
                    bundle.putStringArray(key, strings);
                }
            } else {
                // Strings land here, and so does a JSON null, which is stored as the text "null".
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
