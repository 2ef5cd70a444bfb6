package com.dortarix.staging.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dortarix.stagingsdk.service.CommandException;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.PwHash;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteScriptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String copyScript(String name) throws Exception {
        File src = tmp.newFile(name + ".src");
        Files.write(src.toPath(), name.getBytes());
        return "{\"commands\":[{\"cmd\":\"copy\",\"src\":\"" + src + "\",\"dest\":\"" + tmp.getRoot() + "/" + name + "\"}]}";
    }

    private String result(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void plainScriptFromPathAndFromUrlRunsItsCommands() throws Exception {
        File local = tmp.newFile("local.json");
        Files.write(local.toPath(), copyScript("fromPath").getBytes());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("[" + copyScript("fromUrl").replaceAll("^\\{\"commands\":\\[|]}$", "") + "]"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Jobs.run("1" + local, "{\"cmd\":\"run-remote\",\"url\":\"http://127.0.0.1:" + server.getPort() + "/s.json\"}");
        server.shutdown();
        assertEquals("fromPath", result("fromPath"));
        assertEquals("fromUrl", result("fromUrl"));
    }

    /** Encrypts as the scripts' publisher does: base64(salt | nonce | secretbox) with an Argon2 key. */
    private static String encrypt(String text, String password) {
        SodiumAndroid sodium = new SodiumAndroid();
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] nonce = new byte[24];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        byte[] key = new byte[32];
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        sodium.crypto_pwhash(key, key.length, pw, pw.length, salt, PwHash.OPSLIMIT_MODERATE, PwHash.MEMLIMIT_MODERATE,
                PwHash.Alg.getDefault().getValue());
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        byte[] box = new byte[msg.length + 16];
        sodium.crypto_secretbox_easy(box, msg, msg.length, nonce, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(salt, 0, 16);
        out.write(nonce, 0, 24);
        out.write(box, 0, box.length);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void encryptedScriptRunsWithRightPasswordOnly() throws Exception {
        File enc = new File(tmp.getRoot(), "script.enc");
        Files.write(enc.toPath(), encrypt(copyScript("secret"), "s3cret").getBytes());
        CommandException e = assertThrows(CommandException.class,
                () -> Jobs.run("{\"cmd\":\"run-remote\",\"url\":\"" + enc + "\",\"password\":\"wrong\"}"));
        assertEquals("Error decrypting remote script from " + enc, e.getMessage());
        Jobs.run("1" + enc + "~json~s3cret");
        assertEquals("secret", result("secret"));
    }
}
