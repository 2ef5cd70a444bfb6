/*
 * Pairs a PackageInfo with a minimum SDK version, which stays -1 until set, and a parse-failure
 * flag.
 */
package com.dortarix.staging.data;

import android.content.pm.PackageInfo;

public class ExtendedPackageInfo {
    public int minSdkVersion = -1;
    public PackageInfo packageInfo;
    public boolean parseFailed = false;

    public ExtendedPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }
}
