// Stand-in for the Fetch download library: a small download manager over OkHttp. Each enqueued
// request is fetched with the configured OkHttpClient on a worker thread and written over the
// target file; listeners get the progress and exactly one end event (completed or error).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2.database.DownloadInfo;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs each enqueued request on a pool of at most concurrentLimit daemon threads, with no
 * database, pause, resume, priority or network gating, unlike the library; enqueue registers the
 * download, run retries transfer on I/O failure until it succeeds or attempts run out, and report
 * turns byte counts into speed and time left.
 */
public class Fetch {
    private static final long REPORT_INTERVAL_NS = 250_000_000L;

    private final FetchConfiguration configuration;
    private final ThreadPoolExecutor executor;
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, DownloadInfo> downloads = new ConcurrentHashMap<>();

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        int limit = configuration.concurrentLimit;
        executor = new ThreadPoolExecutor(limit, limit, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "fetch-download");
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Fetch remove(int id) {
        DownloadInfo info = downloads.remove(id);
        if (info != null) {
            for (FetchListener l : listeners) l.onRemoved(info);
        }
        return this;
    }

    public Fetch removeAll() {
        for (Integer id : downloads.keySet()) remove(id);
        return this;
    }

    /** func gets the request once it is queued, func2 the error when it cannot be queued. */
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        // Callbacks and listeners here run on the worker thread, whereas the library delivers them
        // on the main thread.
        executor.execute(() -> {
            if (HttpUrl.parse(request.getUrl()) == null) {
                if (func2 != null) func2.call(Error.INVALID_URL);
                return;
            }
            DownloadInfo info = new DownloadInfo();
            info.setId(request.getId());
            info.setUrl(request.getUrl());
            info.setFile(request.getFile());
            downloads.put(info.getId(), info);
            if (func != null) func.call(request);
            for (FetchListener l : listeners) {
                l.onAdded(info);
                l.onQueued(info, false);
            }
            run(request, info);
        });
        return this;
    }

    private void run(Request request, DownloadInfo info) {
        Error error = Error.NONE;
        Throwable failure = null;
        for (int attempt = 0; attempt <= request.getAutoRetryMaxAttempts(); attempt++) {
            try {
                error = transfer(info);
                failure = null;
                break;
            } catch (SocketTimeoutException e) {
                error = Error.CONNECTION_TIMED_OUT;
                failure = e;
            } catch (IOException e) {
                error = Error.UNKNOWN_IO_ERROR;
                failure = e;
            }
        }
        info.setError(error);
        for (FetchListener l : listeners) {
            if (error == Error.NONE) {
                l.onCompleted(info);
            } else {
                l.onError(info, error, failure);
            }
        }
    }

    private Error transfer(DownloadInfo info) throws IOException {
        OkHttpClient client = configuration.httpDownloader.getClient();
        okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(info.getUrl()).build();
        try (Response response = client.newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) {
                return Error.REQUEST_NOT_SUCCESSFUL.withResponse(new Downloader.Response(response.code()));
            }
            ResponseBody body = response.body();
            if (body == null) {
                return Error.EMPTY_RESPONSE_FROM_SERVER.withResponse(new Downloader.Response(response.code()));
            }
            long total = body.contentLength();
            info.setTotal(total);
            info.setDownloaded(0);
            File file = new File(info.getFile());
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            for (FetchListener l : listeners) l.onStarted(info, Collections.emptyList(), 1);

            long start = System.nanoTime();
            long lastReport = start;
            long done = 0;
            // This always rewrites the file from byte 0, whereas the library resumes a partial
            // file.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, false)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    info.setDownloaded(done);
                    long now = System.nanoTime();
                    if (now - lastReport >= REPORT_INTERVAL_NS) {
                        lastReport = now;
                        report(info, done, total, now - start);
                    }
                }
            }
            if (total < 0) info.setTotal(done);
            report(info, done, done, System.nanoTime() - start);
            return Error.NONE;
        }
    }

    private void report(DownloadInfo info, long done, long total, long elapsedNs) {
        long bytesPerSecond = elapsedNs > 0 ? done * 1_000_000_000L / elapsedNs : 0;
        long eta = total > 0 && bytesPerSecond > 0 ? (total - done) * 1000 / bytesPerSecond : -1;
        for (FetchListener l : listeners) l.onProgress(info, eta, bytesPerSecond);
    }
}
