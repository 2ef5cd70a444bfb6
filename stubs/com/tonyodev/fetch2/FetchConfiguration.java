// Stand-in for the Fetch download library: the settings a Fetch instance runs with.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

public class FetchConfiguration {
    final Context context;
    final OkHttpDownloader httpDownloader;
    final int concurrentLimit;
    /**
     * This stub's Fetch stores this flag but never reads it.
     */
    final boolean retryOnNetworkGain;

    private FetchConfiguration(Builder builder) {
        context = builder.context;
        // This stub defaults to the OkHttp downloader, whereas the library defaults to its
        // HttpURLConnection downloader.
        httpDownloader = builder.httpDownloader != null ? builder.httpDownloader
                : new OkHttpDownloader(com.tonyodev.fetch2core.Downloader.FileDownloaderType.SEQUENTIAL);
        concurrentLimit = Math.max(1, builder.concurrentLimit);
        retryOnNetworkGain = builder.retryOnNetworkGain;
    }

    public static class Builder {
        private final Context context;
        private OkHttpDownloader httpDownloader;
        private int concurrentLimit = 1;
        private boolean retryOnNetworkGain;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setHttpDownloader(OkHttpDownloader httpDownloader) {
            this.httpDownloader = httpDownloader;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            this.concurrentLimit = limit;
            return this;
        }

        public Builder enableRetryOnNetworkGain(boolean enabled) {
            this.retryOnNetworkGain = enabled;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
