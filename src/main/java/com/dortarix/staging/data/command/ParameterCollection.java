/*
 * Holds one command's parameters, added in template order. parseString sets each parameter's
 * value, and getString, getInt and getBoolean then read those values by name. A given value is
 * first expanded if it is a string containing "%", using a Placeholder made on first need. It is
 * then converted by the NUMBER or BOOLEAN flag. A value that is absent takes the parameter's
 * default, which is used unchanged.
 */
package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.helper.Constants;
import com.dortarix.staging.helper.Helper;
import com.dortarix.staging.helper.Placeholder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parameters of one command. Values are parsed from a JSON object or from the short form (the
 * parameters in template order joined by "~"), converted by the template's flags, and their
 * "%name%" tokens are expanded.
 */
public class ParameterCollection {
    private final Context context;
    /**
     * The order matters: the i-th "~" part goes to the i-th parameter.
     */
    private final ArrayList<Command.Parameter> parameters = new ArrayList<>();
    /**
     * Kept as given, before any cleanup, expansion or conversion.
     */
    private String raw;
    private Placeholder placeholder;

    public ParameterCollection(Context context) {
        this.context = context;
    }

    public ArrayList<Command.Parameter> getParameters() {
        return parameters;
    }

    public void add(Command.Parameter parameter) {
        parameters.add(parameter);
    }

    /**
     * A missing value takes the default. A missing required value, or one that does not fit the
     * NUMBER or BOOLEAN flag, is an IllegalArgumentException; missing ones are not when ignored.
     */
    public void parseString(String string, boolean ignoreMissingParameters) {
        raw = string;
        JSONObject json = null;
        String[] parts = null;
        if (string.trim().startsWith("{")) {
            try {
                json = new JSONObject(string);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
            }
        } else {
            // With limit -1, trailing empty parts are kept, so "a~~" gives three parts, "a", ""
            // and "". An empty string gives no parts, so every parameter counts as missing.
            parts = string.isEmpty() ? new String[0] : string.split(Constants.PARAMETER_SEPARATOR, -1);
        }

        for (int i = 0; i < parameters.size(); i++) {
            Command.Parameter parameter = parameters.get(i);
            Object value = null;
            if (json != null) {
                // opt gives null for an absent key, and a JSON null comes back as JSONObject.NULL;
                // both are treated as missing below. Keys that name no parameter, such as "cmd",
                // are ignored.
                value = json.opt(parameter.getName());
            } else if (i < parts.length) {
                // Parts beyond the parameter count are ignored; parameters past the last part keep
                // a null value.
                value = Helper.paramCleanup(parts[i]);
            }

            if (value == null || value == JSONObject.NULL) {
                if ((parameter.getFlags() & Command.FLAG_REQUIRED) == Command.FLAG_REQUIRED && !ignoreMissingParameters) {
                    throw new IllegalArgumentException("Missing required parameter \"" + parameter.getName() + "\"");
                }
                // The default is stored without expansion or conversion.
                value = parameter.getDefaultValue();
            } else {
                // Expansion runs before conversion, so a NUMBER or BOOLEAN parameter may be given
                // as a %name% token that expands to digits or "true".
                value = convert(parameter, expand(value));
            }
            parameter.setValue(value);
        }
    }

    private Object expand(Object value) {
        if (value instanceof String && ((String) value).contains("%")) {
            // Created once and reused for the later parameters of this collection.
            if (placeholder == null) {
                placeholder = new Placeholder(context);
            }
            return placeholder.replace(value);
        }
        return value;
    }

    /**
     * NUMBER is tested first, so a parameter with both flags becomes an int. A JSON number is cut
     * by intValue, so 2.9 becomes 2. Text is trimmed, so " 42 " becomes 42.
     */
    private static Object convert(Command.Parameter parameter, Object value) {
        if ((parameter.getFlags() & Command.FLAG_NUMBER) == Command.FLAG_NUMBER) {
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Parameter \"" + parameter.getName() + "\" is no number: " + value);
            }
        }
        if ((parameter.getFlags() & Command.FLAG_BOOLEAN) == Command.FLAG_BOOLEAN) {
            if (value instanceof Boolean) {
                return value;
            }
            String text = value.toString().trim();
            // Accepted are true or false in any case, 1 or 0, and empty text as false; text such
            // as "yes" throws.
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0") || text.isEmpty()) {
                return false;
            }
            throw new IllegalArgumentException("Parameter \"" + parameter.getName() + "\" is no boolean: " + value);
        }
        return value;
    }

    /**
     * The text given to parseString, JSON or the "~" form.
     */
    public String getRaw() {
        return raw;
    }

    /**
     * Returns the first parameter with that name. A null value falls back to the default, which is
     * always what is read before parseString has run.
     */
    private Object getValue(String name) {
        for (Command.Parameter parameter : parameters) {
            if (parameter.getName().equals(name)) {
                return parameter.getValue() != null ? parameter.getValue() : parameter.getDefaultValue();
            }
        }
        throw new IllegalArgumentException("Unknown parameter \"" + name + "\"");
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = getValue(name);
        // Values that are not numbers, such as text defaults, are parsed here, so a default of "7"
        // reads as 7.
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = getValue(name);
        // Boolean.parseBoolean is false for every text except "true" in any case, so a text
        // default of "1" reads as false here, unlike in convert.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
    }
}
