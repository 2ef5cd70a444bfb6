/*
 * Turns script entries into commands by finding a template in the catalogue from
 * AnnotationCommandFactory. JSON entries are matched by name and short-form entries by a one-char
 * id. The result is a copy of the template built from the entry's parameter text. The
 * ignoreMissingParameters flag set at construction is passed to every copy.
 */
package com.dortarix.staging.data.command;

import android.content.Context;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates commands from script entries: a JSON object named by its "cmd" key, or the short form
 * that CommandBuilder writes (one char, the id + 48, then the parameters joined by "~").
 */
public class CommandFactory {
    /**
     * Searched in list order; the first match wins, and null entries are skipped.
     */
    private final ArrayList<Command> templates;
    private final boolean ignoreMissingParameters;

    public CommandFactory(Context context) {
        this(context, false);
    }

    public CommandFactory(Context context, boolean ignoreMissingParameters) {
        this.templates = AnnotationCommandFactory.get(context);
        this.ignoreMissingParameters = ignoreMissingParameters;
    }

    public Command createCommand(JSONObject json) throws JSONException, CommandNotFoundException {
        String name = json.getString("cmd");
        for (Command template : templates) {
            if (template != null && template.getName().equals(name)) {
                // The whole object, "cmd" included, is passed on as parameter text.
                return template.createCopy(json.toString(), ignoreMissingParameters);
            }
        }
        throw new CommandNotFoundException("Unknown command \"" + name + "\"");
    }

    public Command createCommand(String entry) throws CommandNotFoundException, CommandException {
        // Leading whitespace is allowed before the "{" of the JSON form.
        if (entry.trim().startsWith("{")) {
            try {
                return createCommand(new JSONObject(entry));
            } catch (JSONException e) {
                throw new CommandException("Invalid command " + entry, e);
            }
        }
        // charAt below needs at least one char. An entry of spaces passes this check, and its
        // first space gives id 32 - 48 = -16.
        if (entry.isEmpty()) {
            throw new CommandNotFoundException("Empty command");
        }
        // Example: in "5a~b", '5' is 53, so the id is 5 and the parameter text is "a~b".
        int id = entry.charAt(0) - 48;
        for (Command template : templates) {
            if (template != null && template.getId() == id) {
                return template.createCopy(entry.substring(1), ignoreMissingParameters);
            }
        }
        throw new CommandNotFoundException("Unknown command id " + id);
    }
}
