/*
 * Downloads files shared as Google Drive view links by taking the file id out of the link and
 * calling the Drive v3 files endpoint with an API key. getFileName asks for the file's metadata
 * and returns its name field. download asks for the raw content with alt=media and hands that URL
 * to the inherited HTTP download. The key is replaced by "***" before any URL is logged.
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

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class GoogleDriveDownloader extends HttpDownloader {

    private static final String TAG = "GoogleDriveDownloader";

    /**
     * The single capture group is the file id, the part between /file/d/ and /view.
     */
    private static final String DRIVE_REGEX = "^https://drive\\.google\\.com/file/d/([a-zA-Z0-9-_]+)/view.*$";
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    private final Context context;

    public GoogleDriveDownloader(Context context) {
        this.context = context;
    }

    @Override
    public boolean matches(String link) {
        return link.matches(DRIVE_REGEX);
    }

    @Override
    public String getFileName(String link, Context context) {
        Matcher matcher = Pattern.compile(DRIVE_REGEX).matcher(link);
        // The pattern is anchored at both ends, so find succeeds at most once; after a failed
        // metadata request the loop ends and null is returned.
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                final String metaDataUrl = "https://content.googleapis.com/drive/v3/files/" + matcher.group(1) +
                        "?key=" + API_KEY;
                Timber.tag(TAG).d("Getting Google Drive meta data using %s", metaDataUrl.replace(API_KEY, "***"));
                try {
                    OkHttpClient client = Helper.createHttpClient(context);
                    Request request = new Request.Builder().url(metaDataUrl).addHeader("Accept", "application/json").build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    }

                    if (response.body() == null) throw new IOException("Empty response");

                    JSONObject body = new JSONObject(response.body().string());
                    return body.getString("name");
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to read meta data from %s", metaDataUrl.replace(API_KEY, "***"));
                }
            }
        }
        return null;
    }

    @Override
    public void download(String link, File targetFile, Command.ProgressCallback callback, Context context) throws IOException, CommandException {
        Matcher matcher = Pattern.compile(DRIVE_REGEX).matcher(link);
        while (matcher.find()) {
            if (matcher.groupCount() == 1) {
                final String downloadUrl = "https://content.googleapis.com/drive/v3/files/" + matcher.group(1) +
                        "?alt=media&key=" + API_KEY;

                Timber.tag(TAG).d("Download from Google Drive using %s", downloadUrl.replace(API_KEY, "***"));
                super.download(downloadUrl, targetFile, callback, context);
                return;
            } else {
                throw new CommandException("Failed to find fileId in Google Drive URL");
            }
        }
        // Reached only when the link does not match the pattern.
        throw new CommandException("Failed to parse Google Drive URL");
    }

}
