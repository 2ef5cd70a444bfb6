// Stand-in for the Fetch download library: why a download failed; a failed request keeps the
// server's response.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

public enum Error {
    NONE, REQUEST_NOT_SUCCESSFUL, EMPTY_RESPONSE_FROM_SERVER, CONNECTION_TIMED_OUT, UNKNOWN_IO_ERROR,
    FILE_NOT_CREATED, INVALID_URL;

    private volatile Downloader.Response httpResponse;

    public Downloader.Response getHttpResponse() {
        return httpResponse;
    }

    Error withResponse(Downloader.Response response) {
        this.httpResponse = response;
        return this;
    }
}
