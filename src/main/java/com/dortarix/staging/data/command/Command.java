/*
 * Defines the abstract base for executable commands. A Builder collects a class, a numeric id, a
 * name and parameter templates, then creates the subclass reflectively through its public Builder
 * constructor. That constructor copies each parameter's name, default and flags into a fresh
 * ParameterCollection. Subclasses implement execute and report through ProgressCallback, while
 * setStatus keeps the last progress and left/right texts for display. Copies rerun the same
 * Builder path, and toJSON exports only the template part of each parameter.
 */
package com.dortarix.staging.data.command;

import android.content.Context;
import android.content.Intent;

import com.dortarix.stagingsdk.service.CommandException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Command {
    public static final int FLAG_NONE = 0;
    public static final int FLAG_REQUIRED = 1 << 0;
    public static final int FLAG_NUMBER = 1 << 1;
    public static final int FLAG_BOOLEAN = 1 << 2;
    /**
     * The global flags form a separate mask that reuses bits 0 to 4, so FLAG_GLOBAL_INTERNET has
     * the same value 1 as FLAG_REQUIRED. The two sets must not be mixed in one int.
     */
    public static final int FLAG_GLOBAL_INTERNET = 1 << 0;
    public static final int FLAG_GLOBAL_WIFI = 1 << 1;
    public static final int FLAG_GLOBAL_CHARGING = 1 << 2;
    public static final int FLAG_GLOBAL_CONTINUE_ON_ERROR = 1 << 3;
    public static final int FLAG_GLOBAL_UPDATE = 1 << 4;
    protected Context context;
    private int id;
    private String name;
    private ParameterCollection parameters;
    /**
     * progress, left and right hold the display status set by setStatus. The list adapter shows a
     * progress of -1 as an indeterminate bar.
     */
    private int progress;
    private String left;
    private String right;

    protected Command(Builder builder) {
        // A null builder leaves every field unset, including parameters, so getParameters then
        // returns null.
        if (builder == null)
            return;

        context = builder.context;
        id = builder.id;
        name = builder.name;
        parameters = new ParameterCollection(context);

        // Each parameter is rebuilt from its name, default and flags only. Any value set on the
        // source is therefore not carried over, and the command shares no Parameter objects with
        // the builder.
        for (Parameter p : builder.parameters.getParameters())
            parameters.getParameters().add(new Parameter(p.getName(), p.getDefaultValue(), p.getFlags()));
    }

    /**
     * Creates a new instance of the same subclass with the same id, name and parameter defaults.
     * Because the constructor drops values, current parameter values are not copied.
     */
    public Command createCopy() {
        return new Builder(context)
                .command(getClass(), id, name)
                .setParameters(parameters)
                .build();
    }

    public Command createCopy(String string, boolean ignoreMissingParameters) {
        Command command = new Builder(context)
                .command(getClass(), id, name)
                .setParameters(parameters)
                .build();
        // The new command's parameters are filled by parsing the string, with
        // ignoreMissingParameters passed through unchanged.
        command.getParameters().parseString(string, ignoreMissingParameters);
        return command;
    }

    public void execute(int index, ProgressCallback callback) throws CommandException {
        // Runs with this command's own parameters; subclasses implement only the three-argument
        // form.
        execute(getParameters(), index, callback);
    }

    public abstract void execute(ParameterCollection parameters, int index, ProgressCallback callback) throws CommandException;

    protected void publishProgress(ProgressCallback callback, int progress, String left, String right) {
        // A null callback is allowed and simply skips reporting.
        if (callback == null)
            return;
        callback.onProgress(progress, left, right);
    }

    public ParameterCollection getParameters() {
        return parameters;
    }

    protected void setParameters(ParameterCollection p) {
        this.parameters = p;
    }

    /**
     * Exports the template only: the name as cmd, the id, and each parameter's name, default and
     * flags, without current values. For example, delete gives cmd "delete", id 6 and one entry
     * named path with default "" and flags 1.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("cmd", name);
        o.put("id", id);
        JSONArray list = new JSONArray();

        for (Parameter p : parameters.getParameters()) {
            JSONObject po = new JSONObject();
            po.put("name", p.name);
            po.put("default", p.defaultValue);
            po.put("flags", p.flags);
            list.put(po);
        }

        o.put("parameter", list);
        return o;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setStatus(int progress, String left, String right) {
        this.progress = progress;
        this.left = left;
        this.right = right;
    }

    public int getProgress() {
        return progress;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public interface ProgressCallback {
        void onProgress(int progress, String left, String right);

        void insertCommands(int position, ArrayList<Command> commands);

        void addResultFlag(String tag);

        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * A Parameter holds both a template part (default and flags) and a runtime value. The
     * package-private constructor sets the template, while the public one sets only name and
     * value, which leaves flags 0 and the default null.
     */
    public static class Parameter {
        private String name;
        private Object defaultValue;
        private Object value;
        private int flags;

        Parameter(String name, Object defaultValue, int flags) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.flags = flags;
        }

        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        public int getFlags() {
            return flags;
        }
    }

    public static class Builder {
        private Context context;
        private Class cls;
        private int id;
        private String name;
        private ParameterCollection parameters;

        public Builder(Context context) {
            this.context = context;
            this.parameters = new ParameterCollection(context);
        }

        public Builder command(Class cls, int id, String name) {
            this.cls = cls;
            this.id = id;
            this.name = name;
            return this;
        }

        /**
         * Replaces the builder's collection by reference. build still copies each parameter, so
         * the collection passed in is not altered.
         */
        Builder setParameters(ParameterCollection parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder addParameter(String name, Object defaultValue) {
            parameters.add(new Parameter(name, defaultValue, FLAG_NONE));
            return this;
        }

        public Builder addParameter(String name, Object defaultValue, int flags) {
            parameters.add(new Parameter(name, defaultValue, flags));
            return this;
        }

        public Command build() {
            try {
                // cls needs a public constructor taking exactly a Builder. Any reflection failure
                // is printed and null is returned, so callers get null instead of an exception.
                return (Command) cls.getConstructor(Builder.class).newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
