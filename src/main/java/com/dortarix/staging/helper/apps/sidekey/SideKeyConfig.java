/*
 * Holds one side key's settings as strings. Only code and function can change after construction,
 * and a separate changed flag marks the entries that SideKeyManagerApi.saveSideKeyConfig writes
 * back.
 */
package com.dortarix.staging.helper.apps.sidekey;

public class SideKeyConfig {

    private String name;

    private String id;

    private String code;

    private String keyCode;

    private String function;

    /**
     * No setter sets this flag; callers must call setChanged(true) after editing, or
     * SideKeyManagerApi.saveSideKeyConfig skips the entry.
     */
    private boolean hasChanged = false;

    public SideKeyConfig(String name, String id, String code, String keyCode, String function) {
        this.name = name;
        this.id = id;
        this.code = code;
        this.keyCode = keyCode;
        this.function = function;
    }

    public String getCode() {
        return code;
    }

    public String getFunction() {
        return function;
    }

    public String getId() {
        return id;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public void setChanged(boolean changed) {
        hasChanged = changed;
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    @Override
    public String toString() {
        // Joins all fields with single spaces; a null field prints as the text null.
        return name + " " + id + " " + code + " " + keyCode + " " + function;
    }
}
