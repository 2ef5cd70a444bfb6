// Stand-in for the cloud share-link services (Dropbox, OneDrive, SharePoint, WeTransfer, Google
// Drive) and the app store at BuildConfig.APPSERVER_URL: one HTTPS server on 127.0.0.1 that shares
// every file under a local folder and holds every APK in it. Share ids and keys are derived from
// each file's path (links() lists them); the store reads package and version from each APK.
// start() points those host names at it through the JVM's default ProxySelector (a CONNECT tunnel,
// so the code's own https URLs stay as they are) and makes the JVM trust a CA made at run time.
package com.dortarix.stubs.cloud;

import com.dortarix.staging.BuildConfig;

import net.dongliu.apk.parser.ApkFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public final class CloudServer extends Dispatcher implements Closeable {
    private static final List<String> HOSTS = List.of("www.dropbox.com", "dl.dropboxusercontent.com",
            "api.onedrive.com", "we.tl", "wetransfer.com", "download.wetransfer.com",
            "drive.google.com", "content.googleapis.com");
    private static final Map<String, Integer> TOKEN_LENGTH = Map.of("dropbox", 25, "rlkey", 25,
            "onedrive", 22, "sharepoint", 22, "fedauth", 40, "we.tl", 10, "wetransfer", 32,
            "wetransfer-hash", 6, "wetransfer-dl", 24, "gdrive", 33);
    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore",
            "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final File root;
    private final HttpUrl store = HttpUrl.get(BuildConfig.APPSERVER_URL);
    private final MockWebServer server = new MockWebServer();
    private final String[] previousTrust = new String[TRUST_PROPERTIES.length];
    private ProxySelector previousSelector;
    private File trustStore;

    private CloudServer(File root) {
        this.root = root;
    }

    /** Serves root on 127.0.0.1 and routes the services' host names there until close(). */
    public static CloudServer start(File root) throws IOException {
        CloudServer cloud = new CloudServer(root);
        SERVER_LOG.setLevel(Level.WARNING);
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0)
                .commonName("Staging cloud stand-in CA").build();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().commonName("cloud stand-in")
                .addSubjectAlternativeName("*.sharepoint.com")
                .addSubjectAlternativeName(cloud.store.host()).signedBy(ca);
        for (String host : HOSTS) {
            leaf.addSubjectAlternativeName(host);
        }
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(leaf.build(), ca.certificate()).build();
        cloud.server.useHttps(certificates.sslSocketFactory(), true);
        // Only HTTP/1.1 is offered, while the real hosts also negotiate HTTP/2.
        cloud.server.setProtocols(List.of(Protocol.HTTP_1_1));
        cloud.server.setDispatcher(cloud);
        cloud.server.start(InetAddress.getByName("127.0.0.1"), 0);
        cloud.trust(ca);
        cloud.route();
        return cloud;
    }

    /** The JVM's trust store becomes one holding this server's CA (no private key). */
    private void trust(HeldCertificate ca) throws IOException {
        trustStore = File.createTempFile("cloud-ca", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("cloud-ca", ca.certificate());
            keyStore.store(out, "cloud".toCharArray());
        } catch (Exception e) {
            throw new IOException("Cannot write the trust store", e);
        }
        String[] values = {trustStore.getPath(), "PKCS12", "cloud"};
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            previousTrust[i] = System.getProperty(TRUST_PROPERTIES[i]);
            System.setProperty(TRUST_PROPERTIES[i], values[i]);
        }
    }

    private void route() {
        previousSelector = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                if (HOSTS.contains(host) || host.endsWith(".sharepoint.com") || host.equals(store.host())) {
                    return List.of(proxy);
                }
                return previousSelector != null ? previousSelector.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(previousSelector);
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            if (previousTrust[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], previousTrust[i]);
            }
        }
        trustStore.delete();
        server.shutdown();
    }

    /** One line per file and link form: "path form link"; APKs also get their store entry. */
    public static List<String> links(File root) throws IOException {
        List<String> lines = new ArrayList<>();
        HttpUrl store = HttpUrl.get(BuildConfig.APPSERVER_URL);
        for (String rel : files(root)) {
            String name = rel.substring(rel.lastIndexOf('/') + 1);
            lines.add(rel + " dropbox " + new HttpUrl.Builder().scheme("https").host("www.dropbox.com")
                    .addPathSegments("scl/fi").addPathSegment(token("dropbox", rel)).addPathSegment(name)
                    .addQueryParameter("rlkey", token("rlkey", rel)).addQueryParameter("dl", "0").build());
            lines.add(rel + " onedrive https://1drv.ms/u/s!" + token("onedrive", rel));
            lines.add(rel + " sharepoint https://staging.sharepoint.com/:u:/s/files/E" + token("sharepoint", rel));
            lines.add(rel + " sharepoint-my https://staging-my.sharepoint.com/:u:/g/personal/tech_staging/E"
                    + token("sharepoint", rel));
            lines.add(rel + " we.tl https://we.tl/t-" + token("we.tl", rel));
            lines.add(rel + " wetransfer https://wetransfer.com/downloads/" + token("wetransfer", rel) + "/"
                    + token("wetransfer-hash", rel));
            lines.add(rel + " gdrive https://drive.google.com/file/d/" + token("gdrive", rel) + "/view?usp=sharing");
            if (rel.endsWith(".apk")) {
                try (ApkFile apk = new ApkFile(new File(root, rel))) {
                    lines.add(rel + " appstore " + store + apk.getApkMeta().getPackageName() + " version "
                            + apk.getApkMeta().getVersionCode() + " (" + apk.getApkMeta().getVersionName() + ")");
                } catch (Exception e) {
                    lines.add(rel + " appstore - not a readable APK: " + e.getMessage());
                }
            }
        }
        return lines;
    }

    /** ./run cloud-links DIR, or by hand: prints the share links of DIR's files. */
    public static void main(String[] args) throws IOException {
        for (String line : links(new File(args[0]))) {
            System.out.println(line);
        }
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String host = request.getHeader("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        MockResponse response;
        try {
            HttpUrl url = HttpUrl.get("https://" + host + request.getPath());
            response = handle(host, url, request);
        } catch (Exception e) {
            response = text(500, e.toString());
        }
        if ("HEAD".equals(request.getMethod())) {
            long length = response.getBody() == null ? 0 : response.getBody().size();
            response.setBody("").setHeader("Content-Length", length);
        }
        return response;
    }

    private MockResponse handle(String host, HttpUrl url, RecordedRequest request) throws IOException, JSONException {
        List<String> seg = url.pathSegments();
        String last = seg.get(seg.size() - 1);
        if (host.equals(store.host())) {
            return appStore(url);
        }
        if (host.endsWith(".sharepoint.com")) {
            return sharepoint(url, request);
        }
        switch (host) {
            case "www.dropbox.com":
            case "dl.dropboxusercontent.com": {
                // /scl/fi/<id>/<name>?rlkey=<key>: dl=1 redirects to the content host
                String rel = seg.size() == 4 && url.encodedPath().startsWith("/scl/fi/") ? find("dropbox", seg.get(2)) : null;
                if (rel == null || !token("rlkey", rel).equals(url.queryParameter("rlkey"))) {
                    return text(404, "That file isn't here anymore");
                }
                if (host.startsWith("dl.")) {
                    return file(rel);
                }
                if (!"1".equals(url.queryParameter("dl"))) {
                    return page(rel);
                }
                return redirect(url.newBuilder().host("dl.dropboxusercontent.com").build().toString());
            }
            case "api.onedrive.com": {
                // /v1.0/shares/u!<base64url of the share link>/root/[content]
                if (seg.size() < 5 || !url.encodedPath().startsWith("/v1.0/shares/u!") || !seg.get(3).equals("root")) {
                    return json(400, error("invalidRequest", "Invalid request"));
                }
                String link = new String(Base64.getUrlDecoder().decode(seg.get(2).substring(2)), StandardCharsets.UTF_8);
                Matcher matcher = Pattern.compile("^https://1drv\\.ms/[ux]/s!(.+)$").matcher(link);
                String rel = matcher.matches() ? find("onedrive", matcher.group(1)) : null;
                if (rel == null) {
                    return json(404, error("itemNotFound", "Item does not exist"));
                }
                if (last.equals("content")) {
                    return file(rel);
                }
                JSONObject item = new JSONObject().put("id", token("onedrive", "item:" + rel))
                        .put("name", name(rel)).put("size", new File(root, rel).length());
                String select = url.queryParameter("select");
                return json(200, select == null ? item : new JSONObject(item, select.split(",")));
            }
            case "we.tl": {
                // /t-<code> redirects to the transfer's download page
                String rel = last.startsWith("t-") ? find("we.tl", last.substring(2)) : null;
                if (rel == null) {
                    return text(404, "Transfer not found");
                }
                return redirect("https://wetransfer.com/downloads/" + token("wetransfer", rel) + "/"
                        + token("wetransfer-hash", rel));
            }
            case "wetransfer.com": {
                // POST /api/v4/transfers/<id>/download {"security_hash", "intent"} answers the direct link;
                // GET /downloads/<id>/<hash> is the transfer page
                boolean api = "POST".equals(request.getMethod()) && seg.size() == 5
                        && url.encodedPath().startsWith("/api/v4/transfers/") && last.equals("download");
                boolean downloads = seg.size() == 3 && seg.get(0).equals("downloads");
                String rel = api || downloads ? find("wetransfer", seg.get(downloads ? 1 : 3)) : null;
                JSONObject body = api ? new JSONObject(request.getBody().readUtf8()) : new JSONObject();
                String hash = downloads ? last : body.optString("security_hash");
                if (rel == null || !token("wetransfer-hash", rel).equals(hash)) {
                    return json(404, new JSONObject().put("message", "Transfer not found"));
                }
                if (downloads) {
                    return page(rel);
                }
                if (!"entire_transfer".equals(body.optString("intent"))) {
                    return json(400, new JSONObject().put("message", "Unknown intent"));
                }
                HttpUrl direct = new HttpUrl.Builder().scheme("https").host("download.wetransfer.com")
                        .addPathSegment(seg.get(3)).addPathSegment(name(rel))
                        .addQueryParameter("token", token("wetransfer-dl", rel)).build();
                return json(200, new JSONObject().put("direct_link", direct.toString()));
            }
            case "download.wetransfer.com": {
                // /<transfer id>/<name>?token=<token>
                String rel = seg.size() == 2 ? find("wetransfer", seg.get(0)) : null;
                if (rel == null || !token("wetransfer-dl", rel).equals(url.queryParameter("token"))) {
                    return text(403, "Access denied");
                }
                return file(rel);
            }
            case "drive.google.com":
            case "content.googleapis.com": {
                // /drive/v3/files/<id>?key=<key>[&alt=media]; drive.google.com/file/d/<id>/view is the page
                boolean view = host.startsWith("drive.");
                if (seg.size() != 4 || !url.encodedPath().startsWith(view ? "/file/d/" : "/drive/v3/files/")) {
                    return json(404, error(404, "Not found"));
                }
                // Only the key's presence is checked, never its value, and no OAuth bearer token
                // is accepted in its place, unlike the real Drive API.
                if (!view && (url.queryParameter("key") == null || url.queryParameter("key").isEmpty())) {
                    return json(403, error(403, "The request is missing a valid API key."));
                }
                String id = seg.get(view ? 2 : 3);
                String rel = find("gdrive", id);
                // On drive.google.com too, a missing file gets the API's JSON error, where the
                // real site answers with an HTML page.
                if (rel == null) {
                    return json(404, error(404, "File not found: " + id + "."));
                }
                if (view) {
                    return page(rel);
                }
                if ("media".equals(url.queryParameter("alt"))) {
                    return file(rel);
                }
                return json(200, new JSONObject().put("kind", "drive#file").put("id", id)
                        .put("name", name(rel)).put("mimeType", mimeType(rel)));
            }
            default:
                return text(404, "Unknown host " + host);
        }
    }

    /** Share links redirect to the document and set the cookie that the document asks for. */
    private MockResponse sharepoint(HttpUrl url, RecordedRequest request) {
        List<String> seg = url.pathSegments();
        boolean site = seg.size() == 4 && seg.get(0).equals(":u:") && seg.get(1).equals("s");
        boolean personal = seg.size() == 5 && seg.get(0).equals(":u:") && url.encodedPath().startsWith("/:u:/g/personal/");
        if (site || personal) {
            String token = seg.get(seg.size() - 1);
            String rel = token.startsWith("E") ? find("sharepoint", token.substring(1)) : null;
            if (rel == null) {
                return text(404, "This item might not exist or is no longer available");
            }
            String folder = site ? "/sites/" + seg.get(2) + "/Shared%20Documents/" : "/personal/" + seg.get(3) + "/Documents/";
            String location = folder + HttpUrl.get("https://x/").newBuilder().addPathSegment(name(rel)).build().encodedPath().substring(1);
            if (!"1".equals(url.queryParameter("download"))) {
                return page(rel);
            }
            return redirect(location).addHeader("Set-Cookie", "FedAuth=" + token("fedauth", rel) + "; path=/; secure; HttpOnly");
        }
        Matcher cookie = Pattern.compile("(?:^|;\\s*)FedAuth=([^;]+)").matcher(String.valueOf(request.getHeader("Cookie")));
        String rel = cookie.find() ? find("fedauth", cookie.group(1)) : null;
        if (rel == null || !name(rel).equals(seg.get(seg.size() - 1))) {
            return text(403, "Access denied");
        }
        return file(rel);
    }

    /** GET <base><package>?device=&version=latest|code|name answers JSON; with dl=1 the APK itself. */
    private MockResponse appStore(HttpUrl url) throws IOException, JSONException {
        String base = store.encodedPath();
        String files = store.resolve("../files/").encodedPath();
        String path = url.encodedPath();
        if (path.startsWith(files)) {
            String rel = path.substring(files.length());
            rel = HttpUrl.get("https://x/" + rel).pathSegments().stream().collect(Collectors.joining("/"));
            return rel.endsWith(".apk") && files(root).contains(rel) ? file(rel) : text(404, "Not found");
        }
        if (!path.startsWith(base) || path.length() == base.length()) {
            return text(404, "Not found");
        }
        String pkg = url.pathSegments().get(url.pathSegments().size() - 1);
        String version = url.queryParameter("version") == null ? "latest" : url.queryParameter("version");
        String best = null;
        long bestCode = -1;
        String bestName = null;
        for (String rel : files(root)) {
            if (!rel.endsWith(".apk")) {
                continue;
            }
            try (ApkFile apk = new ApkFile(new File(root, rel))) {
                long code = apk.getApkMeta().getVersionCode();
                String name = apk.getApkMeta().getVersionName();
                boolean wanted = version.equals("latest") ? code > bestCode
                        : version.equals(String.valueOf(code)) || version.equals(name);
                if (pkg.equals(apk.getApkMeta().getPackageName()) && wanted) {
                    best = rel;
                    bestCode = code;
                    bestName = name;
                }
            } catch (Exception ignore) {
                // not an APK the store can read
            }
        }
        if (best == null) {
            return json(404, new JSONObject().put("error", "No version " + version + " of " + pkg));
        }
        if ("1".equals(url.queryParameter("dl"))) {
            return redirect(store.resolve("../files/").newBuilder().addPathSegments(best).build().toString());
        }
        HttpUrl link = url.newBuilder().setQueryParameter("version", String.valueOf(bestCode))
                .setQueryParameter("dl", "1").build();
        return json(200, new JSONObject().put("package", pkg).put("version_code", bestCode)
                .put("version_name", bestName).put("link", link.toString()));
    }

    private String find(String kind, String token) {
        try {
            for (String rel : files(root)) {
                if (token(kind, rel).equals(token)) {
                    return rel;
                }
            }
        } catch (IOException ignore) {
            // an unreadable folder shares nothing
        }
        return null;
    }

    /** Relative paths ("a/b.txt") of the regular files under root. */
    private static List<String> files(File root) throws IOException {
        if (!root.isDirectory()) {
            return Collections.emptyList();
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(root.toPath())) {
            return walk.filter(Files::isRegularFile).map(p -> root.toPath().relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** A stable id of the kind's length, from SHA-256 of kind and path, in [0-9a-z]. */
    static String token(String kind, String rel) {
        // Ids here come from a hash of kind and path, so the same folder always gives the same
        // links, whereas the real services issue random ids.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((kind + "\n" + rel).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder(new BigInteger(1, digest).toString(36));
            while (s.length() < 50) {
                s.insert(0, '0');
            }
            return s.substring(0, TOKEN_LENGTH.getOrDefault(kind, 24));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(String rel) {
        return rel.substring(rel.lastIndexOf('/') + 1);
    }

    private static String mimeType(String rel) {
        String type = URLConnection.guessContentTypeFromName(name(rel));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Range headers are ignored and the whole file comes back with status 200, whereas the real
     * download hosts honour byte ranges.
     */
    private MockResponse file(String rel) {
        Buffer body = new Buffer();
        try (InputStream in = new FileInputStream(new File(root, rel))) {
            body.readFrom(in);
        } catch (IOException e) {
            return text(404, "Not found");
        }
        return new MockResponse().setHeader("Content-Type", mimeType(rel))
                .setHeader("Content-Disposition", "attachment; filename=\"" + name(rel) + "\"").setBody(body);
    }

    private static MockResponse page(String rel) {
        // Share pages here are bare HTML with the file name as title and body, not the services'
        // full pages.
        String name = name(rel).replace("&", "&amp;").replace("<", "&lt;");
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><title>" + name + "</title></head><body>" + name + "</body></html>");
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    private static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(message);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static JSONObject error(Object code, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }
}
