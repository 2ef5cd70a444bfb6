/*
 * Resolves a SharePoint share link to a direct download address, then hands the download and
 * file-name lookup to the HttpDownloader base class. The link gets a download=1 query parameter,
 * and getRedirectLocation reads where the server redirects it. The result is made absolute if
 * needed and passed on. Both public entry points call getFileLocation first, so each call makes
 * one redirect request before any transfer. The same client, with redirects off and a cookie jar,
 * is used for the redirect lookup and for the download.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class SharepointDownloader extends HttpDownloader {
    private static final String TAG = "SharepointDownloader";

    private static final String SHAREPOINT_MY_LINK_REGEX = "^https://[a-z]+-my\\.sharepoint\\.com/:u:/g/personal/[a-z_]+/.*$";
    private static final String SHAREPOINT_LINK_REGEX = "^https://[a-z]+\\.sharepoint\\.com/:u:/s/.*$";

    private final OkHttpClient client;

    public SharepointDownloader(Context ctx) {
        // With followRedirects(false) the redirect response is not followed automatically, so its
        // target can be read, and the cookie jar stays with the one client used for both steps.
        client = Helper.createHttpClient(ctx).newBuilder()
                .followRedirects(false)
                .cookieJar(new MyCookieJar())
                .build();
    }

    @Override
    public boolean matches(String location) {
        return location.matches(SHAREPOINT_LINK_REGEX)
                || location.matches(SHAREPOINT_MY_LINK_REGEX);
    }

    @Override
    public String getFileName(String location, Context ctx) {
        try {
            // Any failure, from URL parsing to the redirect request, is logged and turned into a
            // null file name instead of an exception.
            return super.getFileName(getFileLocation(location), false, ctx);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read location from %s", location);
            return null;
        }
    }

    @Override
    public void download(String location, File destination, Command.ProgressCallback progressCallback, Context ctx) throws IOException, CommandException {
        try {
            String fileLocation = getFileLocation(location);
            Timber.tag(TAG).d("%s redirects to %s", location, fileLocation);
            super.download(fileLocation, destination, progressCallback, ctx, client);
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to read location from %s", location);
            // The failure is logged here and then passed on unchanged to the caller.
            throw e;
        }
    }

    private String getFileLocation(String url) throws IOException {
        // HttpUrl.get rejects a string it cannot parse as an http or https URL, and that failure
        // reaches the callers' catch blocks.
        HttpUrl httpUrl = HttpUrl.get(url);
        // Add ?download=1 to the URL
        httpUrl = httpUrl.newBuilder()
                .addQueryParameter("download", "1")
                .build();

        Timber.tag(TAG).d("Getting redirect location for %s", httpUrl.toString());
        String location = getRedirectLocation(client, httpUrl.toString());
        if (location.startsWith("/")) {
            // Location is relative.
            return httpUrl.scheme() + "://" + httpUrl.host() + location;
        } else {
            return location;
        }
    }
}
