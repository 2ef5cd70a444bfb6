/*
 * Downloads OneDrive short share links through the OneDrive shares API: the link is turned into a
 * share token, and both naming and downloading go to the share's root item. getFileName reads the
 * name field from the item's metadata and returns null on any failure. download fetches the item's
 * content path through the inherited HTTP download.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.util.Base64;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.Helper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import timber.log.Timber;

public class OneDriveDownloader extends HttpDownloader {

    private static final String TAG = "OneDriveDownloader";

    private static final String ONEDRIVE_LINK_REGEX = "^https://1drv.ms/[u|x]/s!.*$";

    private final OkHttpClient client;

    public OneDriveDownloader(Context context) {
        client = Helper.createHttpClient(context).newBuilder().followRedirects(false).build();
    }

    @Override
    public boolean matches(String link) {
        return link.matches(ONEDRIVE_LINK_REGEX);
    }

    @Override
    public String getFileName(String link, Context context) {
        try {
            final String downloadUrl = encodeUrl(link);
            String body = getBody(client, downloadUrl + "?select=name");
            JSONObject object = new JSONObject(body);
            return object.getString("name");
        } catch (Exception e) {
            Timber.tag(TAG).w("Failed to read file name! %s", e.getMessage());
            return null;
        }
    }

    @Override
    public void download(String link, File targetFile, Command.ProgressCallback callback, Context context) throws IOException, CommandException {
        final String downloadUrl = encodeUrl(link) + "content";
        Timber.tag(TAG).d("Download from %s", downloadUrl);
        super.download(downloadUrl, targetFile, callback, context);
    }

    private String encodeUrl(String link) throws UnsupportedEncodingException {
        // The token is standard Base64 of the UTF-8 link with trailing '=' removed, '/' changed to
        // '_' and '+' to '-', prefixed "u!". For example, a 13-byte link gives 20 Base64
        // characters, which become 18 after the two padding characters are removed.
        String base64Value = Base64.encodeToString(link.getBytes("UTF-8"), Base64.NO_WRAP);

        base64Value = base64Value.replaceAll("=+$", "");
        base64Value = base64Value.replace("/", "_");
        base64Value = base64Value.replace("+", "-");
        return String.format("https://api.onedrive.com/v1.0/shares/%s/root/", "u!" + base64Value);
    }

}
