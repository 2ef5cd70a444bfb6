/*
 * Downloads a WeTransfer transfer through the HttpDownloader base class. It accepts either a short
 * link or a full download link. A short link is first resolved to its redirect target with a
 * client that does not follow redirects. A full link is split into transfer id and security hash,
 * and getDirectLink sends these to the transfer API, which answers with a direct file URL.
 * getFileName runs the same resolution but returns null on any I/O or JSON failure, while download
 * reports failures as IOException or CommandException.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeTransferDownloader extends HttpDownloader {
    private static final String TAG = "WeTransferDownloader";

    private static final String DOWNLOAD_LINK_REGEX = "^https://wetransfer\\.com/downloads/([A-Za-z0-9]+)/([A-Za-z0-9]+)$";
    private static final String SHORT_LINK_REGEX = "^https://we\\.tl/[A-Za-z0-9-]+$";

    private final OkHttpClient client;

    public WeTransferDownloader(Context ctx) {
        // Redirects are off so a short link's target can be read instead of followed.
        client = Helper.createHttpClient(ctx).newBuilder()
                .followRedirects(false)
                .build();
    }

    @Override
    public boolean matches(String location) {
        return location.matches(SHORT_LINK_REGEX)
                || location.matches(DOWNLOAD_LINK_REGEX);
    }

    @Override
    public String getFileName(String location, Context ctx) {
        try {
            if (location.matches(SHORT_LINK_REGEX)) {
                // For a short link, the file name comes straight from the redirect target, without
                // the API call used for full links.
                return super.getFileName(getRedirectLocation(client, location), false, ctx);
            } else if (location.matches(DOWNLOAD_LINK_REGEX)) {
                Pattern pattern = Pattern.compile(DOWNLOAD_LINK_REGEX);
                Matcher matcher = pattern.matcher(location);
                if (!matcher.find())
                    return null;
                // The pattern defines two capturing groups, so groupCount is 2 and this branch
                // runs whenever the match succeeds.
                if (matcher.groupCount() == 2) {
                    // <hash>
                    String transferId = matcher.group(1);
                    // <security_hash>
                    String securityHash = matcher.group(2);
                    try {
                        String directHref = getDirectLink(client, transferId, securityHash);
                        return super.getFileName(directHref, false, ctx);
                    } catch (JSONException ignored) {
                        // Ignored
                    }
                }
            }
        } catch (IOException ignore) {
            // Ignored
        }

        return null;
    }

    @Override
    public void download(String location, File destination,
                         Command.ProgressCallback progressCallback, Context ctx
    ) throws IOException, CommandException {
        if (location.matches(SHORT_LINK_REGEX)) {
            // The resolved target goes back through this same method, so a short link that
            // redirects to a full download link then takes the API branch below.
            download(getRedirectLocation(client, location), destination, progressCallback, ctx);
        } else if (location.matches(DOWNLOAD_LINK_REGEX)) {
            Pattern pattern = Pattern.compile(DOWNLOAD_LINK_REGEX);
            Matcher matcher = pattern.matcher(location);
            if (!matcher.find())
                throw new CommandException("Unable to parse download URL");
            if (matcher.groupCount() == 2) {
                // <hash>
                String transferId = matcher.group(1);
                // <security_hash>
                String securityHash = matcher.group(2);
                try {
                    String directHref = getDirectLink(client, transferId, securityHash);
                    super.download(directHref, destination, progressCallback, ctx, client);
                } catch (JSONException ignored) {
                    throw new CommandException("Unable to parse download response");
                }
            }
        }
    }

    /**
     * Sends a JSON POST with the security hash and intent "entire_transfer" to the transfer's
     * download endpoint, then returns the response's "direct_link" string. A non-success status
     * closes the response and throws IOException. A reply without that key makes getString throw
     * JSONException.
     */
    private static String getDirectLink(OkHttpClient client, String transferId, String securityHash) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("security_hash", securityHash);
        json.put("intent", "entire_transfer");
        RequestBody body = RequestBody.create(json.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url("https://wetransfer.com/api/v4/transfers/" + transferId + "/download")
                .post(body)
                .build();

        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        json = new JSONObject(response.body().string());
        return json.getString("direct_link");
    }
}
