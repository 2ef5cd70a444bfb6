package com.dortarix.staging.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.staging.helper.DownloadHelper.RemoteUrlInfo;
import com.dortarix.staging.helper.downloader.FtpDownloader;
import com.dortarix.staging.helper.downloader.HttpDownloader;
import com.dortarix.staging.helper.downloader.SmbDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteUrlInfoTest {

    @Test
    public void ftpUrlSplitsIntoServerFolderFileCredentialsAndExtras() {
        RemoteUrlInfo info = new RemoteUrlInfo("ftp://bob:secret;x-ftppasvmode=0;a=b=c@files.example:2121/pub/dir/file.zip?mode=active");
        assertEquals("files.example", info.getServer());
        assertEquals(2121, info.getPort());
        assertEquals("/pub/dir/", info.getFolder());
        assertEquals("file.zip", info.getFile());
        assertEquals("bob", info.getUsername());
        assertEquals("secret", info.getPassword());
        assertEquals("0", info.getExtra("x-ftppasvmode"));
        assertEquals("b=c", info.getExtra("a"));
        assertEquals("active", info.getQueryParameter("mode"));
    }

    @Test
    public void defaultsAndNonFtpCredentials() {
        // No port gives 21 whatever the scheme; ";" only splits extras for ftp.
        RemoteUrlInfo smb = new RemoteUrlInfo("smb://DOM\\user:p;w@host/share/f.txt".replace("\\", "%5C"));
        assertEquals(21, smb.getPort());
        assertEquals("p;w", smb.getPassword());
        assertArrayEquals(new String[]{"DOM", "user"}, smb.getDomainAndUsername());

        RemoteUrlInfo guest = new RemoteUrlInfo("smb://guest@host/share/f.txt");
        assertEquals("guest", guest.getUsername());
        assertEquals("", guest.getPassword());
        assertNull(new RemoteUrlInfo("ftp://host/f").getUsername());
        assertArrayEquals(new String[]{null, null}, new RemoteUrlInfo("smb://host/share/f.txt").getDomainAndUsername());
        RemoteUrlInfo emptyPassword = new RemoteUrlInfo("smb://guest:@host/share/f.txt");
        assertEquals("guest", emptyPassword.getUsername());
        assertEquals("", emptyPassword.getPassword());
    }

    @Test
    public void downloaderIsChosenByScheme() {
        assertEquals(HttpDownloader.class, DownloadHelper.getDownloader(Jobs.app(), "http://h/a.zip").getClass());
        assertEquals(HttpDownloader.class, DownloadHelper.getDownloader(Jobs.app(), "https://h/a.zip").getClass());
        assertEquals(FtpDownloader.class, DownloadHelper.getDownloader(Jobs.app(), "ftps://h/a.zip").getClass());
        assertEquals(SmbDownloader.class, DownloadHelper.getDownloader(Jobs.app(), "smb://h/s/a.zip").getClass());
        assertNull(DownloadHelper.getDownloader(Jobs.app(), "file:///sdcard/a.zip"));
        assertNull(DownloadHelper.getDownloader(Jobs.app(), "HTTP://h/a.zip"));
        assertEquals("a.zip", DownloadHelper.getUrlFile(Jobs.app(), "ftp://u:p@h/x/a.zip"));
        assertNull(DownloadHelper.getUrlFile(Jobs.app(), "gopher://h/a.zip"));
    }
}
