package com.dortarix.staging.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dortarix.stagingsdk.service.CommandException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        new Random(n).nextBytes(data);
        return data;
    }

    private static String download(String url, String dest) {
        return "{\"cmd\":\"download\",\"url\":\"" + url + "\",\"dest\":\"" + dest + "\"}";
    }

    @Test
    public void httpsWithBasicAuthFollowsRedirectIntoFolder() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("local", cert.certificate());
        File store = tmp.newFile("trust.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        byte[] data = bytes(300_000);
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().equals("/loop") && "HEAD".equals(r.getMethod())) {
                    return new MockResponse().setResponseCode(302).setHeader("Location", "/loop");
                }
                if (!r.getPath().equals("/dl")) {
                    return "HEAD".equals(r.getMethod()) ? new MockResponse() : new MockResponse().setBody(new Buffer().write(data));
                }
                if (!"Basic dTpwdw==".equals(r.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
                return new MockResponse().setResponseCode(302).setHeader("Location", "/files/data.bin");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            Jobs.run(download("https://u:pw@127.0.0.1:" + server.getPort() + "/dl", tmp.getRoot() + "/in/"),
                    download("https://127.0.0.1:" + server.getPort() + "/loop", tmp.getRoot() + "/in/"));
        } finally {
            server.shutdown();
            System.clearProperty("javax.net.ssl.trustStore");
        }
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "in/data.bin").toPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "in/loop").toPath()));
        assertTrue(Jobs.progress.contains("Download done!|100%"));
    }

    /** The ftps part's server, like vsftpd's default, refuses a download over an unprotected data
     * connection. */
    @Test
    public void ftpAnonymousAndWithUser() throws Exception {
        File pub = tmp.newFolder("ftp", "pub");
        Files.write(new File(pub, "anon.txt").toPath(), "anonymous file".getBytes());
        File home = tmp.newFolder("home");
        Files.write(new File(home, "own.bin").toPath(), bytes(70_000));

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("ftp", cert.keyPair().getPrivate(), "changeit".toCharArray(), new Certificate[]{cert.certificate()});
        File keyFile = tmp.newFile("ftp.p12");
        try (FileOutputStream out = new FileOutputStream(keyFile)) {
            keys.store(out, "changeit".toCharArray());
        }
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyFile);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        factory.setFtplets(new HashMap<>(Map.of("prot", new DefaultFtplet() {
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException {
                if (!session.isSecure() || session.getDataConnection().isSecure()) return FtpletResult.DEFAULT;
                session.write(new DefaultFtpReply(522, "Data connections must be encrypted."));
                return FtpletResult.SKIP;
            }
        })));
        factory.addListener("default", listener.createListener());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(pub.getParent());
        factory.getUserManager().save(anonymous);
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftp-pw");
        user.setHomeDirectory(home.getPath());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        int port = ((DefaultFtpServer) server).getListener("default").getPort();
        try {
            Jobs.run(download("ftp://127.0.0.1:" + port + "/pub/anon.txt", tmp.getRoot() + "/out/a.txt"),
                    download("ftp://ftpuser:ftp-pw@127.0.0.1:" + port + "/own.bin", tmp.getRoot() + "/out/"),
                    download("ftps://ftpuser:ftp-pw@127.0.0.1:" + port + "/own.bin", tmp.getRoot() + "/out/tls.bin"));
        } finally {
            server.stop();
        }
        assertEquals("anonymous file", new String(Files.readAllBytes(new File(tmp.getRoot(), "out/a.txt").toPath())));
        assertArrayEquals(bytes(70_000), Files.readAllBytes(new File(tmp.getRoot(), "out/own.bin").toPath()));
        assertArrayEquals(bytes(70_000), Files.readAllBytes(new File(tmp.getRoot(), "out/tls.bin").toPath()));
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath(), fd.getCanonicalPath().startsWith(tmp.getRoot() + "/out/"));
        }
    }

    @Test
    public void interruptWhileDownloadingFails() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(bytes(100_000))).throttleBody(10_000, 1, TimeUnit.SECONDS));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Thread waiting = Thread.currentThread();
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                waiting.interrupt();
            }
        }, 1000);
        CommandException e = assertThrows(CommandException.class,
                () -> Jobs.run(download("http://127.0.0.1:" + server.getPort() + "/slow.bin", tmp.getRoot() + "/slow.bin")));
        assertTrue(Thread.interrupted());
        server.shutdown();
        assertTrue(e.getMessage(), e.getMessage().endsWith("Download interrupted"));
    }

    /** Uses the samba share that .ci/smb-start serves on 127.0.0.1 (started here if it is not up). */
    @Test
    public void smbGuestAndWithUser() throws Exception {
        try (Socket ignored = new Socket("127.0.0.1", 445)) {
        } catch (Exception e) {
            assertEquals(0, new ProcessBuilder(".ci/smb-start").inheritIO().start().waitFor());
        }
        String name = "t" + System.nanoTime() + ".bin";
        File shared = new File("/tmp/staging-smb/public/" + name);
        File own = new File("/tmp/staging-smb/private/" + name);
        Files.write(shared.toPath(), bytes(40_000));
        Files.write(own.toPath(), bytes(50_000));
        shared.setReadable(true, false);
        own.setReadable(true, false);
        try {
            Jobs.run(download("smb://guest@127.0.0.1/public/" + name, tmp.getRoot() + "/g/"),
                    download("smb://staging:staging-pw@127.0.0.1/private/" + name, tmp.getRoot() + "/u.bin"));
        } finally {
            shared.delete();
            own.delete();
        }
        assertArrayEquals(bytes(40_000), Files.readAllBytes(new File(tmp.getRoot(), "g/" + name).toPath()));
        assertArrayEquals(bytes(50_000), Files.readAllBytes(new File(tmp.getRoot(), "u.bin").toPath()));
    }

    @Test
    public void fileOfTheUrlInTheDestFolderIsKept() throws Exception {
        Files.write(tmp.newFile("a.txt").toPath(), "old".getBytes());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setBody("new"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            Jobs.run(download("http://127.0.0.1:" + server.getPort() + "/a.txt", tmp.getRoot() + "/"));
        } finally {
            server.shutdown();
        }
        assertEquals("old", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.txt").toPath())));
    }

    @Test
    public void unsupportedUrlAndHttpErrorFailWithMessages() throws Exception {
        CommandException e = assertThrows(CommandException.class,
                () -> Jobs.run(download("gopher://127.0.0.1/a.zip", tmp.getRoot() + "/a.zip")));
        assertEquals("Unsupported URL format", e.getMessage());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        e = assertThrows(CommandException.class,
                () -> Jobs.run(download("http://127.0.0.1:" + server.getPort() + "/missing.zip", tmp.getRoot() + "/b.zip")));
        server.shutdown();
        assertTrue(e.getMessage(), e.getMessage().endsWith("Error REQUEST_NOT_SUCCESSFUL. Unexpected response code 404"));
    }
}
