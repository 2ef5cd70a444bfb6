// Stand-in for the Fetch download library (fetch2okhttp): holds the OkHttpClient that Fetch uses
// for the transfer.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import okhttp3.OkHttpClient;

public class OkHttpDownloader implements Downloader {
    private final FileDownloaderType type;
    private OkHttpClient client = new OkHttpClient();

    public OkHttpDownloader(FileDownloaderType type) {
        this.type = type;
    }

    public void setClient(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
