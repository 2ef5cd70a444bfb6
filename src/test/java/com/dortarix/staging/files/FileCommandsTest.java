package com.dortarix.staging.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import com.dortarix.stagingsdk.service.CommandException;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FileCommandsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    private static MockWebServer server(MockResponse... responses) throws Exception {
        MockWebServer server = new MockWebServer();
        for (MockResponse r : responses) server.enqueue(r);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    @Before
    public void setUp() {
        ShadowBuild.setModel("NAUTIZ_X2");
    }

    @Test
    public void copyKeepsOrOverwritesDest() throws Exception {
        File src = file("a.txt", "new");
        File dest = file("out/b.txt", "old");
        Jobs.run("5" + src + "~" + dest + "~false");
        assertEquals("old", read(dest));
        Jobs.run("{\"cmd\":\"copy\",\"src\":\"" + src + "\",\"dest\":\"" + dest + "\",\"overwrite\":true}");
        assertEquals("new", read(dest));
    }

    @Test
    public void deleteFileFolderAndFilters() throws Exception {
        File single = file("one.txt", "x");
        File keep = file("d/keep.log", "x");
        File txt = file("d/sub/a.txt", "x");
        File old = file("d/old.dat", "x");
        old.setLastModified(System.currentTimeMillis() - 7_200_000);
        File named = file("d/report-1.csv", "x");
        String d = tmp.getRoot() + "/d";
        Jobs.run("6" + single, "6" + d + "?ext=txt", "6" + d + "?age=PT1H", "6" + d + "?name=^report-\\d");
        assertFalse(single.exists() || txt.exists() || old.exists() || named.exists());
        assertTrue(keep.exists());
        assertFalse(new File(d, "sub").exists());
        CommandException e = assertThrows(CommandException.class, () -> Jobs.run("6" + d + "?ext=a&name=b"));
        assertEquals("Only a single filter is supported", e.getMessage());
        Jobs.run("6" + d);
        assertFalse(new File(d).exists());
    }

    @Test
    public void unpackPasswordZipIntoClearedFolder() throws Exception {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        File zip = new File(tmp.getRoot(), "p.zip");
        try (ZipFile zipFile = new ZipFile(zip, "zip-pw".toCharArray())) {
            zipFile.addFile(file("src/inner.txt", "secret"), params);
        }
        File stale = file("dest/stale.txt", "x");
        String line = "{\"cmd\":\"unpack\",\"src\":\"" + zip + "\",\"dest\":\"" + stale.getParent() + "\",\"password\":\"%s\",\"clear_folder\":true}";
        CommandException e = assertThrows(CommandException.class, () -> Jobs.run(String.format(line, "wrong")));
        assertEquals("Incorrect ZIP password", e.getMessage());
        Jobs.run(String.format(line, "zip-pw"));
        assertEquals("secret", read(new File(stale.getParent(), "inner.txt")));
        assertFalse(stale.exists());
    }

    /** A remote zip is downloaded, then unpacked with the password and clear_folder it was given. */
    @Test
    public void unpackRemoteZipCarriesPasswordAndClearFolder() throws Exception {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File zip = new File(tmp.getRoot(), "r.zip");
        try (ZipFile zipFile = new ZipFile(zip, "pw".toCharArray())) {
            zipFile.addFile(file("src/remote.txt", "from server"), params);
        }
        byte[] bytes = Files.readAllBytes(zip.toPath());
        MockWebServer server = server();
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                return "HEAD".equals(r.getMethod()) ? new MockResponse() : new MockResponse().setBody(new Buffer().write(bytes));
            }
        });
        File stale = file("dest/stale.txt", "x");
        Jobs.run("{\"cmd\":\"unpack\",\"src\":\"http://127.0.0.1:" + server.getPort() + "/r.zip\",\"dest\":\"" + stale.getParent()
                + "\",\"password\":\"pw\",\"clear_folder\":true}");
        server.shutdown();
        assertEquals("from server", read(new File(stale.getParent(), "remote.txt")));
        assertFalse(stale.exists());
    }

    @Test
    public void uploadFileAndZippedFolderReachServer() throws Exception {
        MockWebServer server = server(new MockResponse(), new MockResponse());
        File one = file("up/one.txt", "first");
        file("up/sub/two.txt", "second");
        String url = "http://127.0.0.1:" + server.getPort() + "/upload";
        Jobs.run("{\"cmd\":\"upload\",\"url\":\"" + url + "\",\"path\":\"" + one + "\",\"method\":\"single\",\"http_headers\":\"X-Ver=%version%; X-Model = %hw-model%\"}",
                "{\"cmd\":\"upload\",\"url\":\"" + url + "\",\"path\":\"" + one.getParent() + "\",\"method\":\"tree-zip\",\"http_method\":\"put\"}");
        RecordedRequest single = server.takeRequest();
        assertEquals("1.12.8", single.getHeader("X-Ver"));
        assertEquals("NAUTIZ_X2", single.getHeader("X-Model"));
        String body = single.getBody().readUtf8();
        assertTrue(body.contains("filename=\"" + one.getAbsolutePath() + "\"") && body.contains("first"));
        RecordedRequest tree = server.takeRequest();
        assertEquals("PUT", tree.getMethod());
        String boundary = tree.getHeader("Content-Type").replaceAll(".*boundary=", "");
        MultipartReader reader = new MultipartReader(tree.getBody(), boundary);
        File received = new File(tmp.getRoot(), "received.zip");
        try (FileOutputStream out = new FileOutputStream(received)) {
            out.write(reader.nextPart().body().readByteArray());
        }
        server.shutdown();
        try (ZipFile zipFile = new ZipFile(received)) {
            assertTrue(zipFile.getFileHeader("sub/two.txt") != null && zipFile.getFileHeader("one.txt") != null);
        }
    }

    @Test
    public void metaSendsPlaceholderValuesInEachFormat() throws Exception {
        MockWebServer server = server(new MockResponse(), new MockResponse(), new MockResponse(), new MockResponse());
        String url = "http://127.0.0.1:" + server.getPort() + "/meta";
        String meta = "{\"cmd\":\"meta\",\"url\":\"" + url + "\",\"values\":\"version, hw-m*\",\"method\":\"%s\",\"format\":\"%s\"}";
        Jobs.run(String.format(meta, "get", "form"), String.format(meta, "post", "json"),
                String.format(meta, "post", "form"), String.format(meta, "post", "multipart"));
        RecordedRequest get = server.takeRequest();
        assertEquals("1.12.8", get.getRequestUrl().queryParameter("version"));
        assertEquals("NAUTIZ_X2", get.getRequestUrl().queryParameter("hw-model"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"version\":\"1.12.8\""));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("version=1.12.8"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("name=\"hw-model\""));
        CommandException e = assertThrows(CommandException.class, () -> Jobs.run(String.format(meta, "put", "json")));
        assertEquals("Unsupported method \"put\"", e.getMessage());
        server.shutdown();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperFromDownloadedImage() throws Exception {
        Buffer png = new Buffer();
        Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = server(new MockResponse().setBody(png));
        File image = new File(tmp.getRoot(), "wall.png");
        Jobs.run("4http://127.0.0.1:" + server.getPort() + "/wall.png~" + image + "~true", "{\"cmd\":\"wallpaper\",\"path\":\"" + image + "\"}");
        server.shutdown();
        File text = file("note.png", "not an image");
        CommandException e = assertThrows(CommandException.class, () -> Jobs.run("{\"cmd\":\"wallpaper\",\"path\":\"" + text + "\"}"));
        assertEquals("File " + text + " is not an image", e.getMessage());
        Bitmap set = shadowOf(WallpaperManager.getInstance(Jobs.app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(12, set.getWidth());
        assertEquals(7, set.getHeight());
    }
}
