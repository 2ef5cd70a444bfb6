/*
 * Copies a file from an SMB share into a local file and reports progress in percent. The location
 * is escaped, then parsed by DownloadHelper.RemoteUrlInfo into server, folder, file and
 * credentials. getFileName returns only the parsed file part. download picks NTLM, guest or
 * anonymous credentials from what was parsed, checks read access, then streams the remote file to
 * the destination in 16 KiB chunks.
 */
package com.dortarix.staging.helper.downloader;

import android.content.Context;
import android.text.TextUtils;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SmbDownloader extends Downloader {

    @Override
    public boolean matches(final String location) {
        return location.matches("^(smb)://.*$");
    }

    @Override
    public String getFileName(final String location, Context ctx) {
        String url = location.replace("%", "%25").replace("\\", "%5C");
        DownloadHelper.RemoteUrlInfo remoteUrlInfo = new DownloadHelper.RemoteUrlInfo(url);
        return remoteUrlInfo.getFile();
    }

    @Override
    public void download(final String location, File destination, Command.ProgressCallback progressCallback, Context ctx
    ) throws IOException, CommandException {
        String url = location.replace("%", "%25").replace("\\", "%5C");
        DownloadHelper.RemoteUrlInfo remoteUrlInfo = new DownloadHelper.RemoteUrlInfo(url);

        Properties prop = new Properties();
        CIFSContext baseContext;

        // Four cases, in order. A non-empty user and password use NTLM with the domain split from
        // the user. User "guest" with no password uses guest authentication. No user and no
        // password connect anonymously. Any other mix, such as a user without a password, is
        // rejected. A guest user with a password takes the first branch.
        if (!TextUtils.isEmpty(remoteUrlInfo.getUsername()) && !TextUtils.isEmpty(remoteUrlInfo.getPassword())) {
            String[] domainAndUsername = remoteUrlInfo.getDomainAndUsername();
            String domain = domainAndUsername[0];
            String username = domainAndUsername[1];
            NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(domain, username, remoteUrlInfo.getPassword());
            baseContext = new BaseContext(new PropertyConfiguration(prop)).withCredentials(auth);
        } else if ("guest".equals(remoteUrlInfo.getUsername()) && TextUtils.isEmpty(remoteUrlInfo.getPassword())) {
            NtlmPasswordAuthenticator auth = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.GUEST);
            baseContext = new BaseContext(new PropertyConfiguration(prop)).withCredentials(auth);
        } else if(TextUtils.isEmpty(remoteUrlInfo.getUsername()) && TextUtils.isEmpty(remoteUrlInfo.getPassword())){
            baseContext = new BaseContext(new PropertyConfiguration(prop)).withAnonymousCredentials();
        } else {
            throw new IOException("Invalid SMB authentication provided");
        }

        // The SMB path is rebuilt from the parsed parts, so the credentials in the original URL
        // are not part of it; they go only through the context.
        SmbFile smbFile = new SmbFile("smb://"+remoteUrlInfo.getServer()+"/"+remoteUrlInfo.getFolder()+"/"+remoteUrlInfo.getFile(), baseContext);

        // Read access is checked before any local file is created, so a denied share leaves the
        // destination untouched.
        if(!smbFile.canRead()) {
            throw new IOException("Missing read permission on " + smbFile.getPath());
        }
        // A length of 0 turns off progress reports, which also keeps the percentage from dividing
        // by zero.
        final long length = smbFile.getContentLengthLong();
        BufferedInputStream smbInputStream = new BufferedInputStream(new SmbFileInputStream(smbFile));
        FileOutputStream outputStream = new FileOutputStream(destination);

        byte[] buffer = new byte[1024 * 16];
        int bytesRead;
        long totalBytesRead = 0;
        try {
            // Reading stops when read returns -1 at end of stream; the chunk size is set by the 16
            // KiB buffer.
            while ((bytesRead = smbInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                if (progressCallback != null && length != 0) {
                    // 8192 of 16384 bytes gives 50.
                    int progress = (int) Math.ceil(totalBytesRead * 100L / length);
                    progressCallback.onProgress(progress, "Downloading...", progress + "%");
                }
            }
        } finally {
            smbInputStream.close();
            outputStream.close();
        }
    }
}
