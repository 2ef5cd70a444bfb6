/*
 * Stand-in for com.jaredrummler.apkparser's ApkParser (not served): reads an APK's manifest by
 * handing on to the served net.dongliu apk-parser.
 */
package com.jaredrummler.apkparser;

import com.jaredrummler.apkparser.model.ApkMeta;

import net.dongliu.apk.parser.ApkFile;

import java.io.File;
import java.io.IOException;

public class ApkParser {
    private final File file;

    private ApkParser(File file) {
        this.file = file;
    }

    public static ApkParser create(File file) {
        return new ApkParser(file);
    }

    public ApkMeta getApkMeta() throws IOException {
        try (ApkFile apk = new ApkFile(file)) {
            net.dongliu.apk.parser.bean.ApkMeta meta = apk.getApkMeta();
            return new ApkMeta(meta.getPackageName(), meta.getVersionName(), meta.getVersionCode(), meta.getMinSdkVersion());
        }
    }
}
