/*
 * Keeps side-key mappings in two XML files under external storage. keysave.xml holds a keyname and
 * keycode pair for each key, and packagesave.xml holds one appinfo row per key, matched to the
 * keysave entry by position. Both files are created from the model's default key list when
 * missing, then read and updated through XPath. The constructor loads two index-aligned string
 * arrays from the shortcutset package, which translate between KeyEvent constant names and stored
 * key values. Saving rewrites both files and, when a progress callback is given, broadcasts the
 * new mapping to the system.
 */
package com.dortarix.staging.helper.apps.sidekey.nautiz_x6;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.apps.sidekey.SideKeyConfig;
import com.dortarix.staging.helper.apps.sidekey.SideKeyManager;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import timber.log.Timber;

public class SideKeyManagerUniXml extends SideKeyManager {
    private static final String TAG = SideKeyManagerUniXml.class.getSimpleName();

    /**
     * Package whose resources supply the key_values_list and key_codes_list arrays.
     */
    private static final String shortcutsetPackage = "com.unistrong.shortcutset";

    /**
     * Stores a keycode per key name; its element order also sets the row used in packageSaveFile.
     */
    private final File keySaveFile;
    /**
     * Stores an app label, package and activity per key, in the same order as keySaveFile.
     */
    private final File packageSaveFile;
    /**
     * Selects which app list sendIntentToSystem broadcasts, and whether saving asks for a reboot.
     */
    private final boolean intentAsList;

    /**
     * Stored key values, aligned by index with keyCodeList.
     */
    private String[] keyValueList;
    /**
     * KeyEvent constant names such as KEYCODE_VOLUME_UP, aligned by index with keyValueList.
     */
    private String[] keyCodeList;

    public SideKeyManagerUniXml(Context context, boolean intentAsList) {
        super(context);
        // Empty arrays are set first so that any failure while loading resources leaves
        // isSupported returning false.
        this.keyValueList = new String[0];
        this.keyCodeList = new String[0];
        this.intentAsList = intentAsList;
        keySaveFile = new File(Environment.getExternalStorageDirectory(), "package/keysave.xml");
        packageSaveFile = new File(Environment.getExternalStorageDirectory(), "package/packagesave.xml");
        try {
            //load key value to key code name mapping from given package
            Resources resources = context.getPackageManager().getResourcesForApplication(shortcutsetPackage);
            this.keyValueList = resources.getStringArray(resources.getIdentifier("key_values_list", "array", shortcutsetPackage));
            this.keyCodeList = resources.getStringArray(resources.getIdentifier("key_codes_list", "array", shortcutsetPackage));
        } catch (Exception e) {
            //sideKeyManager not supported
        }
    }

    /** The method is determined by the existence of the companion app */
    @Override
    public boolean isSupported() {
        // Only keyValueList is checked, so support depends on the first array loading.
        return keyValueList.length > 0;
    }

    /** The KeyEvents are read from the key save file
     *  Custom apps are saved across 2 files:
     *  1) The code is saved as RunApplication
     *  2) label/package/activity are fetched from "/appinfos/appinfo[" + index + "]/" where index is the sibling index of the key entry
     */
    @Override
    public ArrayList<SideKeyConfig> getCurrentSideKeyConfig(){
        ArrayList<SideKeyConfig> currentConfig = getDefaultSideKeyConfig();
        XPath xPath;
        try {
            //look up keycode for key
            xPath = XPathFactory.newInstance().newXPath();
            Document document = getKeySaveFileDocument();
            for (SideKeyConfig entry : currentConfig){
                // Picks the first keyeventinfo whose keyname equals the key id. If none matches,
                // item(0) is null and setCode throws; the catch below then ends the loop, leaving
                // later entries at their defaults.
                Node item = ((NodeList) xPath.evaluate("/keyeventinfos/keyeventinfo[keyname=\"" + entry.getId() + "\"]/keycode", document, XPathConstants.NODESET)).item(0);
                entry.setCode(item.getTextContent());
                if (entry.getCode().equals("RunApplication")){
                    //Fetch package/class from sibling with same index
                    int index = findIndexWithinSibling(item.getParentNode()) + 1;
                    Document packageSaveFileDocument = getPackageSaveFileDocument();
                    // The attribute name "labal" must match what getPackageSaveFileDocument and
                    // saveSideKeyConfig write.
                    String label = ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").getTextContent();
                    label = label + "/" + ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]/package", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getTextContent() + "/";
                    String classInfo = ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]/activity", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getTextContent();
                    // The function becomes label/package/activity, for example
                    // Run/com.example.app/com.example.app.Main, the same form that
                    // saveSideKeyConfig splits.
                    entry.setFunction(label + classInfo);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so callers get the list as far as it was updated.
            e.printStackTrace();
        }
        return currentConfig;
    }

    @Override
    public ArrayList<SideKeyConfig> getDefaultSideKeyConfig() {
        ArrayList<SideKeyConfig> list = new ArrayList<>();
        // The code values here are the stored strings written into a new keysave.xml, and the list
        // order sets each key's row in both files.
        if (Build.MODEL.equals("NAUTIZ_X6")) {
            list.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            list.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            list.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
            list.add(new SideKeyConfig("scan", "Scan", "ScanKey", "", null));
            list.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            list.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
        } else if (Build.MODEL.equals("ALGIZ_RT8")) {
            list.add(new SideKeyConfig("power", "Power", "PowerKey", "", null));
            list.add(new SideKeyConfig("vol-up", "VolumeUp", "VolumeUp", "", null));
            list.add(new SideKeyConfig("vol-down", "VolumeDown", "VolumeDown", "", null));
            list.add(new SideKeyConfig("F1", "F1", "F1Key", "", null));
            list.add(new SideKeyConfig("F2", "F2", "F2Key", "", null));
            list.add(new SideKeyConfig("F3", "F3", "F3Key", "", null));
        }
        return list;
    }

    @Override
    public void saveSideKeyConfig(ArrayList<SideKeyConfig> configList, Command.ProgressCallback progressCallback) throws IOException {
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            Document document = getKeySaveFileDocument();
            for (SideKeyConfig entry : configList){
                // The lookup is the same as in getCurrentSideKeyConfig; a missing key name throws
                // and surfaces as IOException.
                Node item = ((NodeList) xPath.evaluate("/keyeventinfos/keyeventinfo[keyname=\"" + entry.getId() + "\"]/keycode", document, XPathConstants.NODESET)).item(0);
                item.setTextContent(entry.getCode());
                if (entry.getCode().equals("RunApplication")){
                    //Write package/class to sibling with same index
                    int index = findIndexWithinSibling(item.getParentNode()) + 1;
                    // The package file is reparsed for each RunApplication entry and written at
                    // once, so changes from earlier entries are kept.
                    Document packageSaveFileDocument = getPackageSaveFileDocument();
                    // Expects three parts from getAppValue. An empty function, which getAppValue
                    // returns when there is no launch intent, fails the index access and ends up
                    // as an IOException.
                    String[] shortcutEntries = entry.getFunction().split("/");
                    ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]", packageSaveFileDocument, XPathConstants.NODESET)).item(0).getAttributes().getNamedItem("labal").setTextContent(shortcutEntries[0]);
                    ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]/package", packageSaveFileDocument, XPathConstants.NODESET)).item(0).setTextContent(shortcutEntries[1]);
                    ((NodeList) xPath.evaluate("/appinfos/appinfo[" + index + "]/activity", packageSaveFileDocument, XPathConstants.NODESET)).item(0).setTextContent(shortcutEntries[2]);
                    writeDocToFile(packageSaveFileDocument, packageSaveFile);
                }
            }
            // keysave.xml is written only after the loop, so a failure part way through can leave
            // packagesave.xml rewritten while keysave.xml is not.
            writeDocToFile(document, keySaveFile);
            if (progressCallback != null) { // Only broadcast the config when a callback is given
                sendIntentToSystem(configList);
                // With list broadcasts the receiver gets per-key data, so only the flat-list form
                // adds the two result flags for the caller.
                if (!intentAsList) { // Only reboot if we dont broadcast a list
                    progressCallback.addResultFlag("require_reboot");
                    progressCallback.addResultFlag("force_nx6_restart_broadcast");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    private Document getKeySaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        // A missing file is seeded with one keyeventinfo per default key, each holding that key's
        // default code.
        if (!keySaveFile.exists()) {
            //Generate core structure
            ArrayList<SideKeyConfig> configList = getDefaultSideKeyConfig();
            StringBuilder fileTemplate = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            fileTemplate.append("<keyeventinfos>");
            for (SideKeyConfig entry : configList) {
                fileTemplate.append("<keyeventinfo><keyname>").append(entry.getId()).append("</keyname><keycode>").append(entry.getCode()).append("</keycode></keyeventinfo>");
            }
            fileTemplate.append("</keyeventinfos>");
            //Save to file
            keySaveFile.getParentFile().mkdirs();
            BufferedWriter writer = new BufferedWriter(new FileWriter(keySaveFile));
            writer.write(fileTemplate.toString());
            writer.close();
        }
        return getDocument(keySaveFile);
    }

    private Document getPackageSaveFileDocument() throws ParserConfigurationException, IOException, SAXException {
        // Writes one "none" placeholder appinfo per default key, so row N lines up with the N-th
        // keyeventinfo in keysave.xml.
        if (!packageSaveFile.exists()) {
            //Generate core structure
            ArrayList<SideKeyConfig> configList = getDefaultSideKeyConfig();
            StringBuilder fileTemplate = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
            fileTemplate.append("<appinfos>");
            for (int i = 0; i < configList.size(); i++) {
                fileTemplate.append("<appinfo labal=\"none\"><package>none</package><activity>none</activity></appinfo>");
            }
            fileTemplate.append("</appinfos>");
            //Save to file
            packageSaveFile.getParentFile().mkdirs();
            BufferedWriter writer = new BufferedWriter(new FileWriter(packageSaveFile));
            writer.write(fileTemplate.toString());
            writer.close();
        }
        return getDocument(packageSaveFile);
    }

    /**
     * Parses the whole file into a DOM with a default DocumentBuilderFactory.
     */
    private Document getDocument(File file) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        FileInputStream fis = new FileInputStream(file);
        Document document = db.parse(fis);
        fis.close();
        return document;
    }

    /**
     * Returns the number of nodes before the given one among its siblings, so a first child gives
     * 0. Text nodes count too, and the generated templates contain none between elements.
     */
    private int findIndexWithinSibling(Node node) {
        int index = 0;
        while (node.getPreviousSibling() != null) {
            node = node.getPreviousSibling();
            index ++;
        }
        return index;
    }

    /**
     * Serializes the document to a string first, so the file is deleted and rewritten only after
     * the transform succeeds; the bytes use the platform default charset.
     */
    private void writeDocToFile(Document document, File outputFile) throws TransformerException, IOException {
        DOMSource domSource = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(domSource, result);
        String configString = writer.toString();
        outputFile.delete();
        FileOutputStream fos = new FileOutputStream(outputFile, false);
        fos.write(configString.getBytes());
        fos.close();
    }

    /**
     * Sends two broadcasts. The first carries one "id,<code>" entry per key, with
     * entry.getKeyCode() appended straight after the code. The second carries app data either as
     * "id,package,activity" per key or as a flat list with two entries per key, chosen by
     * intentAsList.
     */
    public void sendIntentToSystem(ArrayList<SideKeyConfig> sideKeyList){
        ArrayList<String> keyAndCodeList = new ArrayList<>();
        ArrayList<String> applicationList = new ArrayList<>();
        ArrayList<String> applicationListWithKeyId = new ArrayList<>();
        for (SideKeyConfig entry : sideKeyList) {
            StringBuilder keyAndCode = new StringBuilder();
            StringBuilder appAndPackageWithKey = new StringBuilder();
            keyAndCode.append(entry.getId()).append(",");
            appAndPackageWithKey.append(entry.getId()).append(",");
            switch (entry.getCode()) {
                case "ScanKey":
                    // The stored ScanKey value is sent as KEYCODE_PTT rather than looked up in the
                    // resource arrays.
                    keyAndCode.append("KEYCODE_PTT");
                    // Non-app keys still add two "none" items, so the flat list keeps exactly two
                    // slots per key in key order.
                    applicationList.add("none");
                    applicationList.add("none");
                    appAndPackageWithKey.append("none").append(",").append("none");
                    break;
                case "NoAction":
                    keyAndCode.append(entry.getCode());
                    applicationList.add("none");
                    applicationList.add("none");
                    appAndPackageWithKey.append("none").append(",").append("none");
                    break;
                case "RunApplication":
                    keyAndCode.append(entry.getCode());
                    // For Run/com.example.app/com.example.app.Main, the package is part 1 and the
                    // activity part 2; the label is not broadcast.
                    String[] shortcutEntries = entry.getFunction().split("/");
                    applicationList.add(shortcutEntries[1]);
                    applicationList.add(shortcutEntries[2]);
                    appAndPackageWithKey.append(shortcutEntries[1]).append(",").append(shortcutEntries[2]);
                    break;
                default:
                    // Other stored values are turned back into KeyEvent constant names through the
                    // resource arrays.
                    keyAndCode.append(getKeyCodeByName(entry.getCode()));
                    applicationList.add("none");
                    applicationList.add("none");
                    appAndPackageWithKey.append("none").append(",").append("none");
                    break;
            }
            keyAndCode.append(entry.getKeyCode());
            keyAndCodeList.add(keyAndCode.toString());
            applicationListWithKeyId.add(appAndPackageWithKey.toString());
        }
        Intent intent = new Intent("get_keyevent_action_shorts_change");
        intent.putStringArrayListExtra("get_keyevent_action_shorts_keycode", keyAndCodeList);
        context.sendBroadcast(intent);
        Intent appsIntent = new Intent("get_allapps_action_shorts_change");
        if (intentAsList) {
            appsIntent.putStringArrayListExtra("get_allapps_action_shorts_key", applicationListWithKeyId);
        } else {
            appsIntent.putStringArrayListExtra("get_allapps_action_shorts_key", applicationList);
        }
        context.sendBroadcast(appsIntent);
    }

    /**
     * Uses reflection to find the first KEYCODE_ field in KeyEvent whose value equals the input,
     * then returns the stored value at that name's index. For example, 24 matches
     * KEYCODE_VOLUME_UP, and if that name sits at index i of keyCodeList, keyValueList[i] is
     * returned.
     */
    private String getNamedKeyCode(int inputKeyCode) throws CommandException {
        //If we are given a KeyEvent we need to find the match and return that
        Field[] fields = KeyEvent.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                if (field.getName().startsWith("KEYCODE_") && field.getInt(null) == inputKeyCode) {
                    int findIndex = Arrays.asList(keyCodeList).indexOf(field.getName());
                    if (findIndex == -1) {
                        // A real KeyEvent code that the companion app does not list is rejected,
                        // not stored raw.
                        throw new CommandException("Unsupported keycode " +field.getName()+ " (" + inputKeyCode + ")");
                    }
                    return keyValueList[findIndex];
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Reached when no KeyEvent constant has the given value.
        throw new CommandException("Unsupported keycode " + inputKeyCode);
    }

    /**
     * Reverse lookup from a stored value to its KeyEvent constant name through the same index.
     */
    private String getKeyCodeByName(String name) {
        int findIndex = Arrays.asList(keyValueList).indexOf(name);
        if (findIndex == -1) {
            Timber.tag(TAG).e("getKeyCodeByName: no entry for %s", name);
            // An unknown value is logged and passed through unchanged, so the broadcast still
            // carries the raw stored value.
            return name;
        }
        return keyCodeList[findIndex];
    }

    /** Custom apps are saved across 2 files
     *  1) The code is saved as RunApplication
     *  2) The function holds label/package/activity, written to "/appinfos/appinfo[" + index + "]/" where index is the sibling index of the key entry
     */
    @Override
    public SideKeyConfig editConfig(SideKeyConfig config, int inputKeyCode, String packageName) throws CommandException {
        if (inputKeyCode == KEYCODE_NO_ACTION) {
            config.setCode("NoAction");
            // The text "null" fills the function for keys that do not run an app.
            config.setFunction("null");
        } else if (inputKeyCode == KEYCODE_RUN_APP) {
            config.setCode("RunApplication");
            config.setFunction(getAppValue(packageName));
        } else if (inputKeyCode == KEYCODE_SCAN) {
            //the scan key is stored as ScanKey
            config.setCode("ScanKey");
            config.setFunction("null");
        } else {
            // Throws CommandException for codes that have no stored value, before the config is
            // changed.
            config.setCode(getNamedKeyCode(inputKeyCode));
            config.setFunction("null");
        }
        return config;
    }

    /**
     * Builds label/package/class from the package's launch activity. The label falls back to "Run"
     * when the activity info is not found, and the method returns "" when there is no launch
     * intent. packageName must be a plain package name, because a value containing a slash is not
     * special-cased here.
     */
    private String getAppValue(String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null && intent.getComponent() != null) {
            ComponentName componentName = intent.getComponent();
            String label;
            try {
                label = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).loadLabel(packageManager) + "/";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                label = "Run/";
            }
            return label + componentName.flattenToString();
        } else {
            return "";
        }
    }
}
