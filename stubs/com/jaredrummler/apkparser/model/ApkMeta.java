/*
 * Stand-in for com.jaredrummler.apkparser's ApkMeta (not served): the manifest values that
 * ApkParser read.
 */
package com.jaredrummler.apkparser.model;

public class ApkMeta {
    public final String packageName;
    public final String versionName;
    public final Long versionCode;
    public final String minSdkVersion;

    public ApkMeta(String packageName, String versionName, Long versionCode, String minSdkVersion) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSdkVersion = minSdkVersion;
    }
}
