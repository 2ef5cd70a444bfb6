/*
 * Installs an app package, either a single APK or an XAPK bundle of split APKs. It skips the
 * install when the installed version is already at least as new. execute first lets
 * LocalOrDownloadFile take over paths it can handle, and in that case it only queues follow-up
 * install commands for the resulting local file. Otherwise it reads package metadata with
 * getPackageInfo and checks the minimum SDK and the installed version. It then hands the file to
 * ApplicationInstaller through installPackage or installSplitPackage. The installer callbacks
 * report their outcome through default SharedPreferences keys named installed_status_,
 * installed_success_ and installed_message_ followed by the package name, and execute polls those
 * keys to wait for the result.
 */
package com.dortarix.staging.data.command.subcommand;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dortarix.staging.data.CommandNotFoundException;
import com.dortarix.staging.data.ExtendedPackageInfo;
import com.dortarix.staging.data.LocalOrDownloadFile;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.data.command.ParameterCollection;
import com.dortarix.staging.helper.ApplicationInstaller;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;
import com.jaredrummler.apkparser.ApkParser;
import com.jaredrummler.apkparser.model.ApkMeta;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

import timber.log.Timber;

public class InstallCommand extends Command {

    private static final String TAG = InstallCommand.class.getSimpleName();

    /**
     * Sentinel written to installed_status_<package> before installing; the wait loop in execute
     * ends once any other value is stored there.
     */
    private static final int STATUS_UNKNOWN = -1000;

    // install flag passed to ApplicationInstaller: replace an existing installation
    private static final int INSTALL_REPLACE_EXISTING = 2;

    public InstallCommand(Builder builder) {
        super(builder);
    }

    @Override
    public void execute(ParameterCollection parameters, int currentIndex, ProgressCallback progressCallback) throws CommandException {
        final String path = parameters.getString("path");
        publishProgress(progressCallback, -1, "Installing app", "");


        // An early skip before any download: if the caller supplied both package and version, a
        // matching install is skipped without touching the file. For example, version 5 requested
        // while 5 is installed gives 5 <= 5, so the command reports "Skipped app" and returns.
        String paramPackageName = parameters.getString("package");
        int paramVersionCode = parameters.getInt("version");
        if (!TextUtils.isEmpty(paramPackageName) && paramVersionCode > 0) {
            long currentVersion = Helper.getInstalledAppVersion(paramPackageName, context);
            // Only a result above -1 is treated as an installed version; any other result falls
            // through to the normal install path.
            if (currentVersion > -1) {
                if (paramVersionCode <= currentVersion) {
                    publishProgress(progressCallback, 100, "Skipped app", paramPackageName);
                    return;
                }
            }
        }

        // When LocalOrDownloadFile handles the path, it builds new commands through this callback
        // and they are inserted directly after this one. Each new command installs the local file,
        // sets delete-on-error so that copy is removed if installing fails, and keeps the original
        // path as url so error messages name the source.
        LocalOrDownloadFile.Callback callback = new LocalOrDownloadFile.Callback() {
            @Override
            public void insertCommands(ArrayList<Command> commands) {
                progressCallback.insertCommands(currentIndex + 1, commands);
            }

            @Override
            public Command createCommand(CommandFactory commandFactory, File file) throws JSONException, CommandNotFoundException {
                JSONObject installAppCommandObject = new JSONObject();
                installAppCommandObject.put("cmd", "install");
                installAppCommandObject.put("path", file.getPath());
                installAppCommandObject.put("delete-on-error", true);
                installAppCommandObject.put("url", path);
                return commandFactory.createCommand(installAppCommandObject);
            }
        };

        // A handled path ends this command; the actual install happens in the inserted commands,
        // which run through this method again with a local file path.
        if (new LocalOrDownloadFile(context, callback).
                handle(path)) {
            publishProgress(progressCallback, 100, "Installing app", "Added sub-commands");
            return;
        }

        File appFile = new File(path);

        if (!appFile.exists()) {
            throw new CommandException("APK not found at " + appFile.getAbsolutePath());
        }

        // check if app is older than currently installed version
        ExtendedPackageInfo extPackageInfo = null;
        // getPackageInfo throws IOException for a plain APK that neither PackageManager nor
        // ApkParser can read, and for an XAPK without manifest.json. The message names the source
        // url when one was given.
        try {
            // getPackageInfo throws IOException for an unreadable APK or a missing XAPK manifest,
            // and both cases become a CommandException here.
            extPackageInfo = getPackageInfo(context, appFile);
        } catch (IOException e) {
            String url = parameters.getString("url");
            if (TextUtils.isEmpty(url)) {
                throw new CommandException("Invalid APK file at " + path);
            }
            else {
                throw new CommandException("Invalid APK file from " + url);
            }
        }

        String packageName = extPackageInfo.packageInfo.packageName;

        // A minSdkVersion of 0 or less disables the SDK check. This check runs before the
        // parseFailed check, so an APK read by the ApkParser fallback that needs a newer SDK
        // reports the SDK error rather than the parse error.
        if (extPackageInfo.minSdkVersion > 0) {
            if (extPackageInfo.minSdkVersion > Build.VERSION.SDK_INT) {
                throw new CommandException("Unable to install " + packageName + "! Required Android SDK is " + extPackageInfo.minSdkVersion + ", device has " + Build.VERSION.SDK_INT + ".");
            }
        }

        if (extPackageInfo.parseFailed) {
            String url = parameters.getString("url");
            if (TextUtils.isEmpty(url)) {
                throw new CommandException("Failed to parse APK file at " + path);
            } else {
                throw new CommandException("Failed to parse APK file from " + url);
            }
        }

        // The second version check uses the versionCode read from the file itself, so it also
        // applies when no package or version parameters were given.
        long currentVersion = Helper.getInstalledAppVersion(packageName, context);
        if (currentVersion > -1) {
            if (extPackageInfo.packageInfo.versionCode <= currentVersion) {
                publishProgress(progressCallback, 100, "Skipped app", packageName);
                return;
            }
        }

        publishProgress(progressCallback, -1, "Installing app", packageName);


        // reset the install status; it is polled below until installation has completed
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes synchronously, so the reset is stored before the installer starts and a
        // status left from an earlier install of the same package cannot end the wait loop early.
        sharedPreferences.edit().putInt("installed_status_" + packageName, STATUS_UNKNOWN).commit();

        // For an XAPK, manifest.json lists the split APKs. Each listed entry is extracted into one
        // shared folder and mapped from its id to the extracted file, and the whole map is
        // installed as one split package.
        if (appFile.getName().endsWith(".xapk")) {
            try {
                HashMap<String, File> installItems = new HashMap<>();
                byte[] manifestbytes = ZipUtil.unpackEntry(appFile, "manifest.json");
                JSONObject xapkManifestJson = new JSONObject(new String(manifestbytes));

                File destination = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "staging-split-12345");
                destination.mkdirs();

                JSONArray splitApks = xapkManifestJson.getJSONArray("split_apks");
                for (int i = 0; i < splitApks.length(); i++) {
                    JSONObject item = splitApks.getJSONObject(i);
                    String id = item.getString("id");
                    String file = item.getString("file");

                    File target = new File(destination, file);
                    // Rejects entry names whose canonical path lands outside the destination
                    // folder. For example, "../base.apk" resolves to the parent of destination and
                    // fails the prefix test.
                    if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
                        throw new CommandException("Invalid split APK path " + file);
                    }
                    ZipUtil.unpackEntry(appFile, file, target);

                    installItems.put(id, target);
                }

                try {
                    installSplitPackage(context, installItems, packageName);
                } catch (InvocationTargetException|IllegalAccessException e) {
                    throw new CommandException("Error installing apk", e);
                }
            }
            catch(Exception ex) {
                throw new CommandException("Error installing app", ex);
            }
        }
        else {
            try {
                installPackage(context, appFile, packageName);
            } catch (InvocationTargetException|IllegalAccessException e) {
                throw new CommandException("Error installing apk", e);
            }
        }

        // Blocks the calling thread, checking once a second, until an installer callback stores a
        // status other than STATUS_UNKNOWN for this package.
        while (true) {
            Timber.tag(TAG).v("Checking \"installed_status_" + packageName + "\"...");
            if (sharedPreferences.getInt("installed_status_" + packageName, STATUS_UNKNOWN) != STATUS_UNKNOWN) {
                break;
            }
            SystemClock.sleep(1000);
        }

        // The callback writes success, status and message in a single commit, so once the status
        // has changed the success flag belongs to the same result.
        if (!sharedPreferences.getBoolean("installed_success_" + packageName, false)) {
            // delete-on-error is set by the commands built in createCommand above, so a failed
            // install removes the local copy they point to.
            if (parameters.getBoolean("delete-on-error")) {
                boolean deleteSuccess = appFile.delete();
                Timber.tag(TAG).i("delete " + appFile + " on install error > " + deleteSuccess);
            }

            int status = sharedPreferences.getInt("installed_status_" + packageName, STATUS_UNKNOWN);
            String message = sharedPreferences.getString("installed_message_" + packageName, "");
            throw new CommandException("Installing " + packageName + " failed with error " + message + " (" + status + ")");
        }

        SystemClock.sleep(200);

        publishProgress(progressCallback, 100, "App installed", packageName);
    }


    /**
     * Returns package metadata for an APK or XAPK. parseFailed is set to true when the values
     * could be read only partly or only by the ApkParser fallback, and execute rejects the file in
     * that case. An IOException means the file could not be read at all.
     */
    private static ExtendedPackageInfo getPackageInfo(Context context, File appFile) throws IOException {

        if (appFile.getName().endsWith(".xapk")) {
            PackageInfo packageInfo = new PackageInfo();
            // An XAPK without a manifest.json entry yields null here and is rejected as invalid.
            byte[] manifestbytes = ZipUtil.unpackEntry(appFile, "manifest.json");
            if (manifestbytes == null) {
                throw new IOException("Invalid XAPK file");
            }
            try {
                JSONObject xapkManifestJson = new JSONObject(new String(manifestbytes));
                packageInfo.packageName = xapkManifestJson.getString("package_name");
                packageInfo.versionName = xapkManifestJson.getString("version_name");
                packageInfo.versionCode = xapkManifestJson.getInt("version_code");

                ExtendedPackageInfo result = new ExtendedPackageInfo(packageInfo);
                result.minSdkVersion = xapkManifestJson.getInt("min_sdk_version");
                result.parseFailed = false;

                return result;
            }
            catch (JSONException ignore){
                ExtendedPackageInfo failed = new ExtendedPackageInfo(packageInfo);
                failed.parseFailed = true;
                return failed;
            }
        }
        else {
            PackageManager pm = context.getPackageManager();
            // getPackageArchiveInfo returns null for an archive the platform cannot parse;
            // ApkParser is then tried as a fallback.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(appFile.getAbsolutePath(), 0);

            if (packageInfo == null) {
                try {
                    ApkParser parser = ApkParser.create(appFile);
                    ApkMeta apkMeta = parser.getApkMeta();
                    packageInfo = new PackageInfo();
                    packageInfo.packageName = apkMeta.packageName;
                    packageInfo.versionName = apkMeta.versionName;
                    packageInfo.versionCode = apkMeta.versionCode.intValue();

                    ExtendedPackageInfo result = new ExtendedPackageInfo(packageInfo);
                    result.minSdkVersion = Integer.parseInt(apkMeta.minSdkVersion);
                    result.parseFailed = true;

                    return result;

                } catch (Exception ignore) {
                    throw new IOException("Invalid APK file");
                }
            }

            return new ExtendedPackageInfo(packageInfo);
        }
    }

     /**
     * <p>Installs a standalone APK from the specified uri. Only works for non-split APK packages.</p>
     * 
     * @param context to use
     * @param apkFile to install
     * @param packageName of the app we are installing
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private static void installPackage(final Context context, final File apkFile, final String packageName) throws InvocationTargetException, IllegalAccessException {
        Uri packageUri = Uri.fromFile(apkFile);
        ApplicationInstaller installer = new ApplicationInstaller(context);
        // The callback records its result under the package name that execute polls. A null name
        // is replaced with the requested package so the keys still match.
        installer.setOnInstalledPackaged((name, success, status, msg) -> {
            Timber.tag(TAG).d("packageInstalled: " + name + " finished with status " + status + " (" + msg + ")");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(name == null) {
                Timber.tag(TAG).w("package name in callback was NULL! Replacing with %s", packageName);
                name = packageName;
            }

            sharedPreferences.edit()
                    .putBoolean("installed_success_" + name, success)
                    .putInt("installed_status_" + name, status)
                    .putString("installed_message_" + name, msg)
                    .commit();
        });
        // This only starts the install; the result arrives later through the callback above.
        installer.installPackage(packageUri, INSTALL_REPLACE_EXISTING);
    }

    /**
     * <p>Installs splitted APKs from the specified locations.</p>
     * 
     * @param context to use
     * @param apkFiles to install
     * @param packageName of the app we are installing
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private static void installSplitPackage(final Context context, final HashMap<String,File> apkFiles, final String packageName) throws InvocationTargetException, IllegalAccessException, IOException {
        ApplicationInstaller installer = new ApplicationInstaller(context);
        // Same result reporting as in installPackage, so the polling in execute works the same way
        // for split installs.
        installer.setOnInstalledPackaged((name, success, status, msg) -> {
            Timber.tag(TAG).d("packageInstalled: " + name + " finished with status " + status + " (" + msg + ")");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if(name == null) {
                Timber.tag(TAG).w("package name in callback was NULL! Replacing with %s", packageName);
                name = packageName;
            }

            sharedPreferences.edit()
                    .putBoolean("installed_success_" + name, success)
                    .putInt("installed_status_" + name, status)
                    .putString("installed_message_" + name, msg)
                    .commit();
        });
        
        Timber.tag(TAG).d("installSplitPackage " + packageName + " with " + apkFiles.size() + " split files");

    
        // The map keys are the split ids from the XAPK manifest, and the values are the extracted
        // files.
        installer.installSplitPackage(apkFiles, INSTALL_REPLACE_EXISTING, packageName);
    }

}
