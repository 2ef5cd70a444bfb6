/*
 * Encodes a command as a compact string: one character equal to the command id plus 48, followed
 * by the parameters joined with a tilde. Names map to ids through a fixed table, and the nested
 * helpers supply the id for three commands directly.
 */
package com.dortarix.stagingsdk.service;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class CommandBuilder {
    private static Map<String, Integer> commandMap = new HashMap<>();
    static {
        commandMap.put("run-remote", 1);
        commandMap.put("setting", 2);
        commandMap.put("wifi", 3);
        commandMap.put("download", 4);
        commandMap.put("copy", 5);
        commandMap.put("delete", 6);
        commandMap.put("install", 7);
        commandMap.put("appops", 8);
        commandMap.put("set-home", 9);
        commandMap.put("wallpaper", 10);
        commandMap.put("apn", 11);
        commandMap.put("intent", 15);
        commandMap.put("shortcut", 17);
        commandMap.put("run-internal", 18);
        commandMap.put("appperm", 20);
        commandMap.put("pm", 21);
        commandMap.put("language", 22);
        commandMap.put("self-update", 23);
        commandMap.put("sidekey", 24);
        commandMap.put("lockscreen", 25);
        commandMap.put("setprop", 26);
    }
    
    public static String create(String command, String... params){
        // A name missing from the table throws instead of producing an encoded string.
        if (!commandMap.containsKey(command))
            throw new RuntimeException("Unknown command "+command);

        return create(commandMap.get(command), params);
    }

    public static String create(int commandId, String... params){
        // For example, setting (id 2) with ns, key and value gives 2ns~key~value. Ids of 10 and
        // above land past the digit characters, so wallpaper (10) starts with a colon.
        return (char)(commandId + 48) + TextUtils.join("~", params);
    }

    public static class Setting {
        public static String create(String namespace, String key, String value) {
            return CommandBuilder.create(2, namespace, key, value);
        }
    }

    public static class Install {
        public static String create(String url) {
            return CommandBuilder.create(7, url);
        }
    }

    public static class RemoteScript {
        public static String create(String scriptPath) {
            return CommandBuilder.create(1, scriptPath);
        }
    }
}
