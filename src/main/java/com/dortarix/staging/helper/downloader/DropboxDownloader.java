package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class DropboxDownloader extends HttpDownloader {

    private static final String TAG = "DropboxDownloader";

    private final OkHttpClient client;

    public DropboxDownloader(Context context) {
        // Redirects are switched off so getRedirectLocation can read the Location header of the
        // first response.
        client = Helper.createHttpClient(context).newBuilder().followRedirects(false).build();
    }

    @Override
    public boolean matches(String link) {
        try {
            // Try to parse the link, if it can not be parsed, it wil throw an exception
            final HttpUrl url = HttpUrl.get(link);

            // In the new URL format, the rlkey query parameter is needed.
            return link.startsWith("https://www.dropbox.com/scl/fi/") && !TextUtils.isEmpty(url.queryParameter("rlkey"));

        } catch (Exception ignore) {}
        // Any parse failure counts as no match.
        return false;
    }

    @Override
    public String getFileName(String link, Context context) {
        // The name is taken from the link's last path segment, with no HEAD request.
        return super.getFileName(link, false, context);
    }

    @Override
    public void download(String link, File targetFile, Command.ProgressCallback progressCallback, Context context) throws IOException, CommandException {
        // Start by overriding the dl query parameter, so the link does does not serve web page but a download
        HttpUrl redirected = HttpUrl.get(link).newBuilder().setQueryParameter("dl", "1").build();
        // Only the first redirect target is downloaded. A response that is not a redirect throws
        // IOException.
        super.download(getRedirectLocation(client, redirected.toString()), targetFile, progressCallback, context);
    }
}
