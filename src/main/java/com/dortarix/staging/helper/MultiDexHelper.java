/*
 * Lists the names of every class packaged in the running app. getSourcePaths collects the
 * installed APK path plus each file in the instant-run dex folder under the app's data directory.
 * getAllClasses then opens each of those paths as a DexFile in turn, copies its entry names into
 * one list, and closes it before moving to the next path.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class MultiDexHelper {

    /**
     * Identifier for shared preferences.
     */
    private static final String PREFS_FILE = "multidex.version";
    /**
     * Key for shared preferences.
     */
    private static final String KEY_DEX_NUMBER = "dex.number";

    /**
     * Resolved against applicationInfo.dataDir; every file found directly inside this folder
     * becomes an extra source path.
     */
    private static final String INSTANT_RUN_DEX_DIR_PATH = "files/instant-run/dex/";

    /**
     * Suffix of extracted dex files.
     */
    private static final String EXTRACTED_SUFFIX = ".zip";

    private static final String EXTRACTED_NAME_EXT = ".classes";

    /**
     * Folder name for the dex files extracted.
     */
    private static final String SECONDARY_FOLDER_NAME = "code_cache" +
            File.separator + "secondary-dexes";

    private MultiDexHelper() {}

    /**
     * The result always starts with the APK's sourceDir, followed by the instant-run files in
     * whatever order listFiles returns them, which the File API does not promise to be sorted.
     */
    public static List<String> getSourcePaths(Context context)
            throws PackageManager.NameNotFoundException, IOException {
        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        File sourceApk = new File(applicationInfo.sourceDir);

        File dexDir = new File(applicationInfo.dataDir, SECONDARY_FOLDER_NAME);
        File instantRunDir = new File(applicationInfo.dataDir, INSTANT_RUN_DEX_DIR_PATH);

        List<String> sourcePaths = new ArrayList<>();
        sourcePaths.add(applicationInfo.sourceDir); //add the default apk path

        //the prefix of extracted file, ie: test.classes
        String extractedFilePrefix = sourceApk.getName() + EXTRACTED_NAME_EXT;

        // When the folder does not exist, the list holds only the APK path.
        if (instantRunDir.exists()) {
            for (File file : instantRunDir.listFiles()) {
                sourcePaths.add(file.getAbsolutePath());
            }
        }

        return sourcePaths;
    }

    /**
     * Class names come back as the dex entries report them, with APK entries first and each later
     * path appended after it; a name found in two paths appears twice.
     */
    public static List<String> getAllClasses(Context context)
            throws PackageManager.NameNotFoundException, IOException {
        List<String> classNames = new ArrayList<>();

        List<String> sourcePaths = getSourcePaths(context);

        for (final String path : sourcePaths) {
            DexFile dexfile = null;
            try {
                // A path ending in ".zip" is loaded through DexFile.loadDex with its output
                // written to path + ".tmp" beside it, so that location must be writable; every
                // other path, including the APK, is opened directly.
                if (path.endsWith(EXTRACTED_SUFFIX)) {
                    dexfile = DexFile.loadDex(path, path + ".tmp", 0);
                } else {
                    dexfile = new DexFile(path);
                }
                Enumeration<String> dexEntries = dexfile.entries();
                while (dexEntries.hasMoreElements()) {
                    classNames.add(dexEntries.nextElement());
                }
            } catch (IOException e){
                // The first path that fails aborts the whole listing, and the message names only
                // that path.
                throw new IOException("Error at loading dex file '" + path + "'");
            } finally {
                // Closing in finally releases the dex even when reading its entries fails; dexfile
                // is still null when the open call itself threw.
                if (dexfile != null) {
                    dexfile.close();
                }
            }
        }

        return classNames;
    }
}
