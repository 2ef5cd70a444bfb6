// Stand-in for the Fetch download library (fetch2core): the downloader type and the server
// response that a failed download keeps.
package com.tonyodev.fetch2core;

public interface Downloader {

    enum FileDownloaderType {
        SEQUENTIAL, PARALLEL
    }

    class Response {
        private final int code;

        public Response(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
