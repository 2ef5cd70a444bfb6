package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import timber.log.Timber;

/**
 * The link is split by DownloadHelper.RemoteUrlInfo. The query parameters implicit, filetype and
 * mode, plus the extra x-ftppasvmode, tune the session.
 */
public class FtpDownloader extends Downloader {

    private static final String TAG = "FtpDownloader";

    @Override
    public boolean matches(String link) {
        return link.matches("^(ftp|ftps)://.*$");
    }

    @Override
    public String getFileName(String link, Context context) {
        final DownloadHelper.RemoteUrlInfo config = new DownloadHelper.RemoteUrlInfo(link);
        return config.getFile();
    }

    @Override
    public void download(String link, File targetFile, Command.ProgressCallback callback, Context context) throws IOException, CommandException {
        final DownloadHelper.RemoteUrlInfo config = new DownloadHelper.RemoteUrlInfo(link);
        FTPClient client = new FTPClient();

        // check if ftpClient should be a secure SSL connection
        if ("ftps".equals(config.getScheme())) {
            boolean implicit = false;
            if (config.getQueryParameter("implicit") != null) {
                try {
                    // parseBoolean does not throw. Any value other than "true", in any letter
                    // case, gives explicit TLS.
                    implicit = Boolean.parseBoolean(config.getQueryParameter("implicit"));
                } catch (Exception ignore) { }
            }
            client = new FTPSClient(implicit);
        }

        // connect to the FTP server
        client.connect(config.getServer(), config.getPort());

        // authenticate to the FTP server
        if (TextUtils.isEmpty(config.getUsername()) && TextUtils.isEmpty(config.getPassword())) {
            // Anonymous login is used only when both user name and password are empty.
            if (!client.login("anonymous", "anonymous")) {
                throw new IOException("Unable to authenticate as anonymous");
            }
        } else {
            if (!client.login(config.getUsername(), config.getPassword())) {
                throw new IOException("Unable to authenticate");
            }
        }

        // protect the data connections of an ftps session too, not only the control connection
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }

        // change the directory, so the file can be found
        if (!client.changeWorkingDirectory(config.getFolder())) {
            throw new IOException("Unable to change working directory");
        }

        // set FTP transfer mode, so that the file is not corrupted
        if (config.getQueryParameter("filetype") != null && "ascii".equals(config.getQueryParameter("filetype"))) {
            client.setFileType(FTP.ASCII_FILE_TYPE);
        } else {
            client.setFileType(FTP.BINARY_FILE_TYPE);
        }

        // set FTP connection mode
        boolean passiveMode = true;
        // Passive is the default. Any mode value other than "passive" switches to active, and
        // x-ftppasvmode=0 also turns passive off. Neither can turn it back on once the other has
        // turned it off.
        if (config.getQueryParameter("mode") != null && !"passive".equals(config.getQueryParameter("mode"))) {
            passiveMode = false;
        }

        // Allow to use deprecated x-ftppasvmode=0 (Should be replaced by mode=active. )
        if ("0".equals(config.getExtra("x-ftppasvmode"))) {
            passiveMode = false;
        }

        // set to use passive mode
        if (passiveMode) {
            Timber.tag(TAG).d("entering FTP LocalPassiveMode");
            // This must come before listFiles and retrieveFile, which open the data connections.
            client.enterLocalPassiveMode();
        }

        // get the file size
        long fileSize = -1;
        // The size comes from listing the working directory and matching the exact name. If the
        // file is not listed, the size stays -1 and no progress is reported.
        for (FTPFile ftpFile : client.listFiles()) {
            if (ftpFile.getName().equals(config.getFile())) {
                fileSize = ftpFile.getSize();
                break;
            }
        }

        final long finalFileSize = fileSize;

        // set progress listener
        if (callback != null) {
            client.setCopyStreamListener(new CopyStreamListener() {
                @Override
                public void bytesTransferred(CopyStreamEvent event) {
                }

                @Override
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                    if (finalFileSize != -1) {
                        // Example: 1536 of 2048 bytes gives 153600 / 2048 = 75.
                        int progress = (int) Math.ceil((totalBytesTransferred * 100) / finalFileSize);
                        callback.onProgress(progress, "Downloading...", progress + "%");
                    }
                }
            });
        }

        // create output stream, closed once the file is retrieved or retrieving fails
        try (FileOutputStream fos = new FileOutputStream(targetFile, false)) {
            // retrieve the file
            if (!client.retrieveFile(config.getFile(), fos)) {
                throw new IOException("Unexpected server reply:\n" + client.getReplyString());
            }
        }

        // disconnect from the server
        client.disconnect();
    }
    
}
