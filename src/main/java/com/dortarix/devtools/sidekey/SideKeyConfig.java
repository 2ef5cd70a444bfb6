/*
 * Holds one side key's setting as a value string whose meaning is chosen by an int type, and is
 * Serializable so it can be passed or stored whole. Every set method writes value and type
 * together; for example setScanTrigger stores the text "-3" with TYPE_KEYCODE. getCleanValue
 * returns the value in the form its type needs.
 */
package com.dortarix.devtools.sidekey;

import java.io.Serializable;

public class SideKeyConfig implements Serializable {
    private String name;
    private String id;
    private String value;
    private String defaultValue;
    private int type;

    /**
     * Special key codes, kept as text in value alongside TYPE_KEYCODE.
     */
    public static final int KEYCODE_NO_ACTION = 0;
    public static final int KEYCODE_RUN_APP = -1;
    public static final int KEYCODE_SEND_BROADCAST = -2;
    public static final int KEYCODE_SCAN = -3;

    public static final int TYPE_DISABLED = 0;
    public static final int TYPE_KEYCODE = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_BROADCAST = 3;

    /**
     * Leaves value null and type 0, which reads as TYPE_DISABLED until a setter runs.
     */
    public SideKeyConfig(String name, String id, String defaultValue) {
        this.name = name;
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public SideKeyConfig(String name, String id, String defaultValue, int type) {
        this.name = name;
        this.id = id;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public SideKeyConfig(String name, String id, String value, String defaultValue, int type) {
        this.name = name;
        this.id = id;
        this.value = value;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Disabled settings give null whatever value is stored; activity and broadcast values lose one
     * wrapping bracket or brace; key codes and unknown types return the raw value.
     */
    public String getCleanValue() {
        switch (getType()) {
            case TYPE_DISABLED:
                return null;
            case TYPE_ACTIVITY:
            case TYPE_BROADCAST:
                return getWithoutTypeHint(getValue());
            case TYPE_KEYCODE:
            default:
                return getValue();
        }
    }

    /**
     * Strips at most one leading and one trailing bracket or brace, each checked on its own, so
     * "{a.b}" becomes "a.b" and "[a.b}" also becomes "a.b".
     */
    private String getWithoutTypeHint(String toStrip) {
        if (toStrip.startsWith("{") || toStrip.startsWith("[")) {
            toStrip = toStrip.substring(1);
        }

        if (toStrip.endsWith("}") || toStrip.endsWith("]")) {
            toStrip = toStrip.substring(0, toStrip.length() - 1);
        }

        return toStrip;
    }

    public int getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setKeyCode(int keycode) {
        setValue(String.valueOf(keycode));
        setType(TYPE_KEYCODE);
    }

    public void setScanTrigger() {
        setValue(String.valueOf(KEYCODE_SCAN));
        setType(TYPE_KEYCODE);
    }

    public void setApplication(String app) {
        setValue(app);
        setType(TYPE_ACTIVITY);
    }

    public void setBroadcast(String broadcast) {
        setValue(broadcast);
        setType(TYPE_BROADCAST);
    }

    /**
     * Stores "0", the text of KEYCODE_NO_ACTION, so value is not null after disabling.
     */
    public void setDisabled() {
        setValue("0");
        setType(TYPE_DISABLED);
    }

    /**
     * Restores the default value and marks it as a key code, whatever type was set before.
     */
    public void setDefault() {
        setValue(getDefaultValue());
        setType(TYPE_KEYCODE);
    }

    @Override
    public String toString() {
        return "SideKeyConfig{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", defaultValue='" + defaultValue + '\'' +
                ", type=" + getTypeName(type) +
                '}';
    }

    /**
     * Used by toString so logs show a name instead of the number; values outside the four types
     * print UNKNOWN.
     */
    private static String getTypeName(int type) {
        switch (type) {
            case TYPE_DISABLED:
                return "DISABLED";
            case TYPE_KEYCODE:
                return "KEYCODE";
            case TYPE_ACTIVITY:
                return "ACTIVITY";
            case TYPE_BROADCAST:
                return "BROADCAST";
            default:
                return "UNKNOWN";
        }
    }
}
