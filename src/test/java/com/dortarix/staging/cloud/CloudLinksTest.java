package com.dortarix.staging.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dortarix.staging.data.command.Command;
import com.dortarix.staging.data.command.CommandFactory;
import com.dortarix.staging.helper.DownloadHelper;
import com.dortarix.stagingsdk.service.CommandException;
import com.dortarix.stubs.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

/** The download command on each share-link form, against the cloud stand-in serving a folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudLinksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudServer cloud;
    private File share;
    private final byte[] data = new byte[150_000];

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("NAUTIZ_X2");
        share = tmp.newFolder("share");
        new Random(7).nextBytes(data);
        new File(share, "docs").mkdirs();
        Files.write(new File(share, "docs/report 1.pdf").toPath(), data);
        cloud = CloudServer.start(share);
        // DownloadHelper keeps the first caller's downloaders (and their HTTP clients) for the
        // process; a fresh set is made with this cloud in place, as on a device's first run.
        ReflectionHelpers.setStaticField(DownloadHelper.class, "DOWNLOADERS", null);
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    /** The download command as the CommandFactory makes it from a script line. */
    private static void download(String url, String dest) throws Exception {
        new CommandFactory(RuntimeEnvironment.getApplication())
                .createCommand("{\"cmd\":\"download\",\"url\":\"" + url + "\",\"dest\":\"" + dest + "\"}")
                .execute(0, new Command.ProgressCallback() {
                    public void onProgress(int progress, String status, String detail) {
                    }

                    public void insertCommands(int position, ArrayList<Command> commands) {
                    }

                    public void addResultFlag(String flag) {
                    }

                    public void startActivityForResult(Intent intent, int requestCode) {
                    }
                });
    }

    /** The stand-in's link of one form for the shared file. */
    private String link(String form) throws Exception {
        for (String line : CloudServer.links(share)) {
            if (line.startsWith("docs/report 1.pdf " + form + " ")) {
                return line.substring(line.lastIndexOf(' ') + 1);
            }
        }
        throw new AssertionError(form);
    }

    @Test
    public void eachLinkFormLandsTheFileAtDest() throws Exception {
        String[][] forms = {{"dropbox", "report 1.pdf"}, {"onedrive", "report 1.pdf"},
                {"sharepoint", "report 1.pdf"}, {"sharepoint-my", "report 1.pdf"},
                {"wetransfer", "report 1.pdf"}, {"gdrive", "report 1.pdf"}, {"we.tl", null}};
        for (String[] form : forms) {
            File dir = tmp.newFolder(form[0]);
            // a folder dest takes the name the downloader reads for the link (for we.tl the
            // transfer page's last segment), so we.tl gets a file dest
            String dest = form[1] == null ? new File(dir, "got.pdf").getPath() : dir.getPath() + "/";
            download(link(form[0]), dest);
            File file = new File(dir, form[1] == null ? "got.pdf" : form[1]);
            assertTrue(form[0], file.isFile());
            assertArrayEquals(form[0], data, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void linkToMissingFileFailsWithTheCommandsMessage() throws Exception {
        String[] forms = {"dropbox", "onedrive", "sharepoint", "sharepoint-my", "wetransfer", "we.tl", "gdrive"};
        String[] links = new String[forms.length];
        for (int i = 0; i < forms.length; i++) {
            links[i] = link(forms[i]);
        }
        Files.delete(new File(share, "docs/report 1.pdf").toPath());
        for (int i = 0; i < forms.length; i++) {
            File dest = new File(tmp.getRoot(), forms[i] + ".pdf");
            String url = links[i];
            CommandException e = assertThrows(forms[i], CommandException.class, () -> download(url, dest.getPath()));
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error downloading from " + url + "\n"));
            assertFalse(forms[i], dest.exists());
        }
    }
}
