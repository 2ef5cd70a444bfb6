/*
 * Downloads plain http and https links through the Fetch library backed by an OkHttp client, and
 * derives file names from the URL path after following redirects with HEAD requests. A download
 * enqueues one request, then blocks the calling thread on a one-slot queue. It waits there until a
 * listener or the enqueue failure callback hands back the finished or failed Download, which
 * becomes a normal return or an IOException. Credentials in the URL's user info are sent as a
 * Basic Authorization header. Subclasses reuse the download path and the helpers
 * getRedirectLocation and getBody for services that need an extra lookup first.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dortarix.staging.R;
import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.EnqueueAction;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.database.DownloadInfo;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpDownloader extends Downloader {

    /**
     * Counts redirects followed during one getFileName call. The public two-argument overload
     * resets it to 0, and the recursive calls share it.
     */
    private int redirects;

    @Override
    public boolean matches(String link) {
        return link.matches("^(http|https)://.*$");
    }

    @Override
    public String getFileName(String link, Context context) {
        redirects = 0;
        return getFileName(link, true, context);
    }

    /**
     * With followRedirects true, HEAD requests follow each Location header by hand, at most 20 in
     * a row as OkHttp does, and the file is named after the last URL reached. With false, the link
     * is used as it is.
     */
    public String getFileName(String link, boolean followRedirects, Context context) {
        if (followRedirects) {
            // Head request and follow any redirects, once we find download location, use it for file name
            final OkHttpClient client = Helper.createHttpClient(context).newBuilder().followRedirects(false).build();
            HttpUrl url = HttpUrl.parse(link);
            final OkHttpClient httpClient;
            // Only links with a user name or password get the interceptor, which builds the header
            // from each request's own URL.
            if (url != null && (!TextUtils.isEmpty(url.username()) || !TextUtils.isEmpty(url.password()))) {
                httpClient = Helper.fixInterceptorOrder(client.newBuilder().addInterceptor(chain -> {
                    Request chainRequest = chain.request();
                    String credential = Credentials.basic(chainRequest.url().username(), chainRequest.url().password());
                    return chain.proceed(chainRequest.newBuilder().header("Authorization", credential).build());
                })).build();
            } else {
                httpClient = client;
            }
            final Request request = new Request.Builder().url(url)
                    .method("HEAD", null)
                    .build();
            try {
                Response response = httpClient.newCall(request).execute();
                response.close();
                if (response.isRedirect() && response.header("Location") != null && ++redirects <= 20) {
                    // A relative Location is resolved against the URL that answered.
                    return getFileName(url.resolve(response.header("Location")).toString(), true, context);
                }
            } catch (IOException ignore) {
            }
        }

        // Return last path segment
        List<String> segments = HttpUrl.get(link).pathSegments();
        return segments.get(segments.size() - 1);
    }

    @Override
    public void download(String link, File targetFile, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        download(link, targetFile, progressCallback, context, null);
    }

    protected void download(String link, File targetFile, Command.ProgressCallback progressCallback, Context context, OkHttpClient client) throws IOException, CommandException {
        // Capacity 1: the completion, error and enqueue failure callbacks each put the single
        // outcome here, and take() below waits for it.
        BlockingQueue<Download> completeFetchData = new LinkedBlockingQueue<>(1);

        // Create Fetch with OkHttpDownloader
        OkHttpDownloader okHttpDownloader = new OkHttpDownloader(com.tonyodev.fetch2core.Downloader.FileDownloaderType.SEQUENTIAL);

        // A null client means the default one from Helper; subclasses may pass their own.
        if (client == null) {
            client = Helper.createHttpClient(context);
        }

        HttpUrl url = HttpUrl.parse(link);
        if (url != null && (!TextUtils.isEmpty(url.username()) || !TextUtils.isEmpty(url.password()))) {
            client = Helper.fixInterceptorOrder(client.newBuilder().addInterceptor(chain -> {
                Request chainRequest = chain.request();
                String credential = Credentials.basic(chainRequest.url().username(), chainRequest.url().password());
                return chain.proceed(chainRequest.newBuilder().header("Authorization", credential).build());
            })).build();
        }

        okHttpDownloader.setClient(client);
        // One download runs at a time, and a download interrupted by losing the network is retried
        // when the network returns.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(context)
                .setHttpDownloader(okHttpDownloader)
                .setDownloadConcurrentLimit(1)
                .enableRetryOnNetworkGain(true)
                .build();

        // The instance comes from this configuration, and the removeAll right after it clears
        // downloads left by earlier calls so only this request remains.
        Fetch fetch = Fetch.Impl.getInstance(fetchConfiguration);

        // Clean up old downloads
        fetch.removeAll();

        FetchListener abstractFetchListener = new AbstractFetchListener() {
            @Override
            public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                super.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond);
                if (progressCallback != null) {
                    int progress = download.getProgress();
                    // A progress of -1 is passed on as -1 with no percentage or ETA, as the start
                    // notification below also does.
                    if (progress == -1) {
                        progressCallback.onProgress(-1, "Downloading... ", "");
                    } else {
                        progressCallback.onProgress(progress, "Downloading... " + progress + "%", getETAString(context, etaInMilliSeconds));
                    }
                }
            }

            @Override
            public void onCompleted(@NonNull Download download) {
                super.onCompleted(download);
                try {
                    // Completion and error both deliver the Download; the error code on it tells
                    // the waiting thread which of the two happened.
                    completeFetchData.put(download);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
                super.onError(download, error, throwable);
                try {
                    completeFetchData.put(download);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        fetch.addListener(abstractFetchListener);

        com.tonyodev.fetch2.Request request = new com.tonyodev.fetch2.Request(link, targetFile.getAbsolutePath());
        request.setAutoRetryMaxAttempts(5);
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        // An existing download matching this request is replaced rather than kept, and Fetch may
        // retry on its own up to 5 times.
        request.setEnqueueAction(EnqueueAction.REPLACE_EXISTING);

        fetch.enqueue(request, enqueuedRequest -> {
            if (progressCallback != null) {
                progressCallback.onProgress(-1, "Downloading...", "Starting");
            }
        }, e -> {
            // An enqueue failure creates no Download, so a new DownloadInfo carrying the error is
            // queued instead, waking the waiting thread so it fails.
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setError(e);
            try {
                completeFetchData.put(downloadInfo);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        });

        try {
            Download download = completeFetchData.take();
            fetch.removeListener(abstractFetchListener);
            // The listener and the download record are removed in both outcomes, so the next call
            // starts with a clean instance.
            fetch.remove(download.getId());

            if (download.getError() != Error.NONE) {
                // Errors with an HTTP response report its status code, for example "Unexpected
                // response code 404"; errors without one report an empty response.
                com.tonyodev.fetch2core.Downloader.Response response = download.getError().getHttpResponse();
                if (response == null) {
                    throw new IOException("Error " + download.getError() + ". Unexpected empty response");
                }
                throw new IOException("Error " + download.getError() + ". Unexpected response code " + response.getCode());
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting: the download is stopped and fails, not passed as done.
            fetch.removeListener(abstractFetchListener);
            fetch.remove(request.getId());
            // The interrupt flag is set again so code higher up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Download interrupted");
        }
    }

    private static String getETAString(Context context, long etaInMilliSeconds) {
        // A negative ETA gives an empty string. Otherwise the milliseconds are split into hours,
        // minutes and seconds: 3725000 ms is 3725 s, giving 1 h, then 125 s left, which gives 2
        // min and 5 s. The longest non-zero unit picks the resource string.
        if (etaInMilliSeconds < 0)
            return "";
        int seconds = (int) (etaInMilliSeconds / 1000);
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;

        if (hours > 0) {
            return context.getString(R.string.download_eta_hrs, hours, minutes, seconds);
        } else if (minutes > 0) {
            return context.getString(R.string.download_eta_min, minutes, seconds);
        } else {
            return context.getString(R.string.download_eta_sec, seconds);
        }
    }

    /**
     * Expects a client that does not follow redirects, as Dropbox passes in. Any reply that is not
     * a redirect throws, and the Location header is returned as given, possibly relative, or null
     * if absent.
     */
    protected static String getRedirectLocation(OkHttpClient client, String url) throws IOException{
        // Make actual call and get redirect location header
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        if (!response.isRedirect()) {
            throw new IOException("Unexpected code " + response);
        } else {
            return response.header("Location");
        }
    }

    /**
     * Returns the whole response body as text and throws for any non-2xx status.
     */
    protected static String getBody(OkHttpClient client, String url) throws IOException{
        Request request = new Request.Builder().url(url).build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        return response.body().string();
    }

    /**
     * Keeps only the cookies of the most recent response, for any host, and sends them with every
     * later request; before any response it sends none.
     */
    protected class MyCookieJar implements CookieJar {

        private List<Cookie> cookies;

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
            this.cookies = cookies;
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            if (cookies != null)
                return cookies;
            return new ArrayList<>();
        }
    }

    /**
     * Implements every FetchListener callback as a no-op, so the listener in download overrides
     * only progress, completion and error.
     */
    private static class AbstractFetchListener implements FetchListener {
        @Override
        public void onQueued(@NonNull Download download, boolean waitingOnNetwork) {

        }

        @Override
        public void onWaitingNetwork(@NonNull Download download) {

        }

        @Override
        public void onStarted(@NonNull Download download, @NonNull List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {

        }

        @Override
        public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {

        }

        @Override
        public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int totalBlocks) {

        }

        @Override
        public void onPaused(@NonNull Download download) {

        }

        @Override
        public void onResumed(@NonNull Download download) {

        }

        @Override
        public void onCancelled(@NonNull Download download) {

        }

        @Override
        public void onRemoved(@NonNull Download download) {

        }

        @Override
        public void onDeleted(@NonNull Download download) {

        }

        @Override
        public void onCompleted(@NonNull Download download) {
        }

        @Override
        public void onError(@NonNull Download download, @NonNull Error error, @Nullable Throwable throwable) {
        }

        @Override
        public void onAdded(@NonNull Download download) {

        }
    }
}
