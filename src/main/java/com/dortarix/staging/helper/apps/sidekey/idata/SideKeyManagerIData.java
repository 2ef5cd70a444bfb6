/*
 * Remaps hardware side keys by editing two files. One is a side-key config file with one
 * space-separated record per key. The other is an Android key layout (.kl) file, whose "key <id>
 * <name>" lines set the key code each scan code produces. getCurrentSideKeyConfig reads the
 * records and fills gaps from the default table given to the constructor. editConfig turns a
 * chosen action into a layout name and function, and saveSideKeyConfig writes the config file,
 * then patches the layout line of every key and adds a "require_reboot" flag. Subclasses supply
 * the file paths and the asset used to create a missing .kl file.
 */
package com.dortarix.staging.helper.apps.sidekey.idata;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SideKeyManagerIData extends SideKeyManager {

    /**
     * Rows of five strings (name, id, code, key code, function), in the same order as a config
     * file record. Index 2 is the key's default layout name.
     */
    private final String[][] defaultKeyValues;
    /**
     * Layout name written as the code when a key is set to scan.
     */
    private final String scanKey;

    public SideKeyManagerIData(Context context, String scanKey, String[][] defaultKeyValues) {
        super(context);
        this.scanKey = scanKey;
        this.defaultKeyValues = defaultKeyValues;
    }

    public File getSideKeyConfigFile() {
        return new File("/data/system/devices/keylayout/side_key_config");
    }

    public File getKeyCodeFile() {
        return new File("/data/system/devices/keylayout/Generic.kl");
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /*
     * SideKeyConfig file format
     * keyname id code keycode function
     */
    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig() {
        File sideKeyFile = getSideKeyConfigFile();
        ArrayList<SideKeyConfig> configList = new ArrayList<>();
        try {
            // A missing config file is created empty, and the default key map is returned at once.
            if (!sideKeyFile.exists()) {
                sideKeyFile.createNewFile();
                return getDefaultSideKeyConfig();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sideKeyFile)));
            String line;
            while ((line = br.readLine()) != null) {
                String[] keyLine = line.split(" ");
                // Records with anything other than five fields, such as blank lines, are skipped.
                // A name or function containing a space therefore makes its line unreadable.
                if (keyLine.length != 5) {
                    continue;
                }

                configList.add(new SideKeyConfig(keyLine[0], keyLine[1], keyLine[2], keyLine[3], keyLine[4]));
            }
            br.close();
        } catch (Exception e) {
            // On a read error, the records gathered so far are kept and still merged with the
            // defaults below.
            e.printStackTrace();
        }

        //Add in default key map
        for (SideKeyConfig def : getDefaultSideKeyConfig()) {
            // Only keys whose name findByName does not find in the file are added. A stored record
            // therefore always wins over its default, and added defaults come after the stored
            // ones.
            if (findByName(configList, def.getName()) == null) {
                configList.add(def);
            }
        }

        return configList;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {

        ArrayList<SideKeyConfig> defaultConfig = new ArrayList<>();
        for (String[] value : defaultKeyValues) {
            defaultConfig.add(
                    new SideKeyConfig(
                            value[0],
                            value[1],
                            value[2],
                            value[3],
                            value[4]
                    )
            );
        }
        return defaultConfig;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException {
        writeSideKeyConfig(configList);
        for (SideKeyConfig config : configList) {
            setKeyCode(config.getId(), config.getCode());
        }
        // progressCallback is dereferenced, so it must not be null here.
        progressCallback.addResultFlag("require_reboot");
    }

    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int code, String function) {
        // For no action, only the code is reset to the default; the function stays as it was.
        if (code == KEYCODE_NO_ACTION) {
            // get default code for name
            config.setCode(getDefaultCodeForName(config.getName()));
        } else if (code == KEYCODE_RUN_APP) {
            // set function
            config.setCode(getDefaultCodeForName(config.getName()));
            // The function string is stored as given, so it must contain no spaces to survive the
            // space-separated config file.
            config.setFunction(function);
        } else if (code == KEYCODE_SCAN) {
          //Set scan key id and function null
            config.setCode(scanKey);
            // The literal "null" matches the placeholder used for function in the default rows.
            config.setFunction("null");
        }
        else {
            //Set named key for code and function to null
            config.setCode(getNamedKeyCode(code));
            config.setFunction("null");
        }

        return config;
    }

    /*
     * Get named key action code from keycode
     */
    private String getNamedKeyCode(int keyCode) {
        // Scans KeyEvent's declared fields in declaration order and returns the first KEYCODE_
        // constant whose value matches. substring(8) drops the eight-character "KEYCODE_" prefix.
        for (Field field : KeyEvent.class.getDeclaredFields()) {
            try {
                if (field.getName() != null && field.getName().startsWith("KEYCODE_") && field.getInt(null) == keyCode) {
                    return field.getName().substring(8);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        //default to F1
        return "F1";
    }

    /*
    * Get named keycode from key action code
    */
    protected int getKeyCodeFromName(String keyName) {
        // Inverse lookup by full field name, so callers pass "KEYCODE_BUTTON_1" rather than
        // "BUTTON_1". Returns 0 when no field has that name.
        for (Field field : KeyEvent.class.getDeclaredFields()) {
            try {
                if (field.getName() != null && field.getName().equals(keyName)) {
                    return field.getInt(null);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /*
     * key 115  F1	          ==> key 115  <code>
     *
     * Replace the text after the last space of lines starting with "key " + id + " "
     */
    protected void setKeyCode(String id, String code) throws IOException {
        // A missing layout file is first created from the subclass's asset. With no asset, the
        // save stops with an IOException.
        if (!getKeyCodeFile().exists()) {
            String keyLayout = getKeyLayoutAsset();
            if (keyLayout != null) {
                copyAsset(keyLayout, getKeyCodeFile());
            } else {
                throw new IOException("Missing .kl file");
            }
        }
        StringBuilder keyLayoutFile = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(getKeyCodeFile())));
        String line;
        while ((line = br.readLine()) != null) {
            // The trailing space stops id 11 from matching a "key 115" line. Only the last
            // space-separated token is replaced, so "key 115  F1" with code BUTTON_2 becomes "key
            // 115  BUTTON_2".
            if (line.startsWith("key " + id + " ")) {
                keyLayoutFile.append(line.substring(0, line.lastIndexOf(" ") + 1));
                keyLayoutFile.append(code);
            } else {
                keyLayoutFile.append(line);
            }
            // Every line is rejoined with "\n", and the whole file is read and rewritten once for
            // each key saved.
            keyLayoutFile.append("\n");
        }
        br.close();

        FileWriter fileOut = new FileWriter(getKeyCodeFile());
        fileOut.write(keyLayoutFile.toString());
        fileOut.close();
    }

    protected void writeSideKeyConfig(ArrayList<SideKeyConfig> configList) throws IOException {
        StringBuilder config = new StringBuilder();
        for (SideKeyConfig key : configList) {
            config.append(key.getName()).append(" ");
            config.append(key.getId()).append(" ");
            config.append(key.getCode()).append(" ");
            config.append(key.getKeyCode()).append(" ");
            // Records end in "\r\n", and readLine accepts that ending when the file is read back.
            config.append(key.getFunction()).append("\r\n");
        }

        FileWriter fileOut = new FileWriter(getSideKeyConfigFile());
        fileOut.write(config.toString());
        fileOut.close();
    }

    private String getDefaultCodeForName(String keyName) {
        for (String[] keys : defaultKeyValues) {
            if (keys[0].equals(keyName)) {
                // Returns the default layout name, such as "F1" for the F1 row, or "" for an
                // unknown name.
                return keys[2];
            }
        }
        return "";
    }

    private void copyAsset(String assetName, File outFile) throws IOException {
        AssetManager am = context.getAssets();
        InputStream in = am.open(assetName);
        FileOutputStream out = new FileOutputStream(outFile);

        // Copies the asset in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }

    public String getKeyLayoutAsset() {
        // No asset by default, so setKeyCode throws when the layout file is missing unless a
        // subclass returns one.
        return null;
    }
}
