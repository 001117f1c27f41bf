// A stand-in for the app's servers (maps.example, www.maps.example and the Yandex translate API),
// written for this project: one local HTTPS server on port 443 of the address that the hosts file gives maps.example
// (127.0.0.1 in stubs/hosts), for the tests and the start.
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInHosts {

    /** System property set once the server runs; system properties are shared by every
     *  Robolectric sandbox class loader, so the server starts once per JVM. */
    private static final String STARTED = "stubs.host.started";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    private StandInHosts() {
    }

    /** The stubs folder: system property stubs.dir, else ./stubs. */
    public static File stubsDir() {
        String dir = System.getProperty("stubs.dir");
        return dir != null && !dir.isEmpty() ? new File(dir) : new File("stubs");
    }

    /** Starts the stand-in HTTPS server on maps.example:443 unless it already runs in this JVM. */
    public static synchronized void start() {
        if (server != null || System.getProperty(STARTED) != null) {
            return;
        }
        try {
            File stubs = stubsDir();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(stubs, "tls/hosts.p12"))) {
                keys.load(in, PASSWORD);
            }
            // The JDK's own TLS provider, whatever provider Robolectric puts first.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            warmUp(tls);

            final File data = new File(stubs, "data");
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("maps.example"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(tls));
            s.createContext("/maps/", ex -> serveFile(ex, data));
            s.createContext("/sfm/", ex -> serveFile(ex, data));
            s.createContext("/api/v1.5/tr.json/translate", StandInHosts::translate);
            s.createContext("/", ex -> send(ex, 404, "application/json", json404()));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-hosts");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so
            // start from a daemon thread: the server never keeps the JVM alive.
            Thread starter = new Thread(s::start, "stand-in-hosts-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(STARTED, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in hosts could not start on maps.example:443", e);
        }
    }

    /** Robolectric puts Conscrypt first among the security providers, and the JDK's TLS
     *  tables then fail to build (Conscrypt rejects some curves the JDK lists). Build them once
     *  with Conscrypt set aside, then put it back where it was. */
    private static void warmUp(SSLContext tls) {
        Provider[] all = Security.getProviders();
        List<Provider> moved = new ArrayList<>();
        for (Provider p : all) {
            if ("Conscrypt".equals(p.getName())) {
                moved.add(p);
                Security.removeProvider(p.getName());
            }
        }
        try {
            tls.createSSLEngine();
        } finally {
            for (Provider p : moved) {
                Security.insertProviderAt(p, Arrays.asList(all).indexOf(p) + 1);
            }
        }
    }

    /** GET /maps/... and /sfm/...: a file below stubs/data, or 404. */
    private static void serveFile(HttpExchange ex, File data) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = new File(data, path.substring(1));
        boolean inside = file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator);
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json", "{\"error\":\"method not allowed\"}".getBytes(StandardCharsets.UTF_8));
        } else if (!inside || !file.isFile()) {
            send(ex, 404, "application/json", json404());
        } else {
            send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** Yandex translate v1.5: answers with "[target language] text". */
    private static void translate(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        addParams(q, ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                addParams(q, new String(readAll(in), StandardCharsets.UTF_8));
            }
        }
        String text = q.get("text");
        String lang = q.get("lang");
        if (text == null || lang == null || lang.isEmpty()) {
            String body = "{\"code\":400,\"message\":\"" + (text == null ? "text" : "lang") + " is missing\"}";
            send(ex, 400, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike the Yandex service, no key parameter is checked and nothing is translated: lang
        // "en-ru" with text "hi" gives "[ru] hi", and a lang without a dash is used whole.
        String target = lang.contains("-") ? lang.substring(lang.lastIndexOf('-') + 1) : lang;
        String body = "{\"code\":200,\"lang\":" + quote(lang) + ",\"text\":[" + quote("[" + target + "] " + text) + "]}";
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void addParams(Map<String, String> into, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(key, value);
            }
        }
    }

    /** A JSON string literal for s. */
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private static byte[] json404() {
        return "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // 0 would mean chunked
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
