/*
 * Routes a download or file-name lookup to the first Downloader whose matches accepts the URL, and
 * offers RemoteUrlInfo for splitting a URL into server, port, credentials, folder and file. The
 * downloader list is built once on first use and reused by getDownloader, downloadFile and
 * getUrlFile. Its order decides which handler wins when several accept the same URL.
 */
package com.dortarix.staging.helper;

import android.content.Context;
import android.net.Uri;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.downloader.Downloader;
import com.dortarix.staging.helper.downloader.DropboxDownloader;
import com.dortarix.staging.helper.downloader.FtpDownloader;
import com.dortarix.staging.helper.downloader.GoogleDriveDownloader;
import com.dortarix.staging.helper.downloader.HttpDownloader;
import com.dortarix.staging.helper.downloader.OneDriveDownloader;
import com.dortarix.staging.helper.downloader.SharepointDownloader;
import com.dortarix.staging.helper.downloader.SmbDownloader;
import com.dortarix.staging.helper.downloader.WeTransferDownloader;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTP;

public class DownloadHelper {

    /**
     * Parses everything once in the constructor; getters return the stored parts, while query
     * parameters are read from the kept Uri on demand.
     */
    public static class RemoteUrlInfo {
        private Uri uri;

        private String scheme;
        private String server;
        private int port;
        private String username;
        private String password;
        private String folder;
        private String file;
        private HashMap<String, String> extras = new HashMap<>();

        public RemoteUrlInfo(String url) {
            this(Uri.parse(url));
        }

        /**
         * Host, path or last segment may be null, and the folder is trimmed only when both path
         * and segment exist.
         */
        public RemoteUrlInfo(Uri uri) {
            this.uri = uri;
            this.scheme = uri.getScheme();
            this.server = uri.getHost();
            this.port = uri.getPort();
            // Without an explicit port the FTP default of 21 is used, whatever the scheme.
            if (this.port == -1) {
                this.port = FTP.DEFAULT_PORT;
            }

            // The folder is the path minus its last segment: /dir/sub/file.zip gives file file.zip
            // and folder /dir/sub/.
            this.folder = uri.getPath();
            this.file = uri.getLastPathSegment();
            if (this.folder != null && this.file != null) {
                this.folder = this.folder.substring(0, this.folder.length() - this.file.length());
            }

            String credentials = uri.getUserInfo();

            this.username = "";
            this.password = "";

            // Userinfo without a colon becomes the whole username with an empty password, and no
            // userinfo at all leaves username null.
            if (credentials != null && credentials.contains(":")) {
                // The limit keeps an empty password, e.g. user: gives user and "".
                String[] creds = credentials.split(":", -1);
                this.username = creds[0];

                // For ftp only, extra key=value fields may follow the password after semicolons,
                // e.g. pass;k=v gives password pass and extra k=v; a field without = throws
                // ArrayIndexOutOfBoundsException.
                if (creds[1].contains(";") && "ftp".equals(scheme)) {
                    String[] fields = creds[1].split(";");
                    this.password = fields[0];

                    for (int i = 1; i < fields.length; i++) {
                        String[] fieldParts = fields[i].split("=", 2);
                        this.extras.put(fieldParts[0], fieldParts[1]);
                    }

                } else {
                    this.password = creds[1];
                }
            } else {
                this.username = credentials;
            }
        }

        public String getScheme() {
            return scheme;
        }

        public String getServer() {
            return server;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        /**
         * @return domain, username array; the domain is null when the username has none
         */
        public String[] getDomainAndUsername() {
            String[] parts = new String[2];
            parts[0] = null;
            parts[1] = getUsername();

            // Example: CORP\alice gives domain CORP and user alice.
            if (getUsername() != null && getUsername().contains("\\")) {
                String[] split = getUsername().split("\\\\");
                parts[0] = split[0];
                parts[1] = split[1];
            }

            return parts;
        }

        public String getPassword() {
            return password;
        }

        public String getFolder() {
            return folder;
        }

        public String getFile() {
            return file;
        }

        public String getQueryParameter(String query) {
            return uri.getQueryParameter(query);
        }

        public HashMap<String, String> getExtras() {
            return extras;
        }

        public String getExtra(String key) {
            return extras.get(key);
        }
    }

    private static final String TAG = DownloadHelper.class.getSimpleName();

    /**
     * Created lazily with the context of the first call; later calls reuse the same instances
     * whatever context they pass.
     */
    private static Downloader[] DOWNLOADERS;

    private static Downloader[] getDownloaders(Context context) {
        if (DOWNLOADERS == null) {
            DOWNLOADERS = new Downloader[]{
                    new GoogleDriveDownloader(context),
                    new OneDriveDownloader(context),
                    new SharepointDownloader(context),
                    new WeTransferDownloader(context),
                    new DropboxDownloader(context),
                    new HttpDownloader(),
                    new FtpDownloader(),
                    new SmbDownloader()
            };
        }

        return DOWNLOADERS;
    }

    /**
     * Returns null when no downloader accepts the URL; downloadFile turns that into a
     * CommandException and getUrlFile passes it on as null.
     */
    public static Downloader getDownloader(Context context, String url) {
        for (Downloader d : getDownloaders(context)) {
            if (d.matches(url))
                return d;
        }
        return null;
    }

    public static void downloadFile(String url, File destinationFile, Command.ProgressCallback progressCallback, Context context)
            throws IOException, CommandException {
        Downloader downloader = getDownloader(context, url);
        if (downloader == null) {
            throw new CommandException("Unsupported URL format");
        }

        downloader.download(url, destinationFile, progressCallback, context);
    }

    public static String getUrlFile(Context context, String url) {
        Downloader downloader = getDownloader(context, url);
        if (downloader == null) {
            return null;
        }
        return downloader.getFileName(url, context);
    }
}
