package com.dortarix.stagingsdk.service;

/**
 * Metadata about the installed staging service: the service class, the package providing it and
 * that package's version.
 */
public class ServiceInfo {
    public String name;
    public String packageName;
    public String versionName;
    public int versionCode;

    public ServiceInfo() {
    }
}
