// Stand-in for the Fetch download library: the stored state of one download.
package com.tonyodev.fetch2.database;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;

/**
 * This stub keeps only id, url, file, byte counts and error, whereas the library's record also
 * holds status, priority, network type and headers.
 */
public class DownloadInfo implements Download {
    private int id;
    private String url = "";
    private String file = "";
    private volatile long downloaded;
    private volatile long total = -1;
    private volatile Error error = Error.NONE;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public int getProgress() {
        if (total <= 0) {
            return -1;
        }
        return (int) (downloaded * 100 / total);
    }

    @Override
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
