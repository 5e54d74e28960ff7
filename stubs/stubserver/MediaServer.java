// Stand-in for the app's media host and session server (media-host.example, media-files.example),
// which cannot be reached here. It serves a folder on loopback over HTTP and HTTPS and computes
// every answer from the request and the folder. The code's host names reach it through a hosts
// file (-Djdk.net.hosts.file=src/test/resources/hosts) and its certificate is trusted through
// -Djavax.net.ssl.trustStore; the code is not edited for either.
//
// GET <path>   the file <root>/<path>: 200 with Content-Length; with "Range: bytes=a-b", "a-" or
//              "-n" 206 with Content-Range (416 past the end); a missing file or a folder 404.
// POST /session/<kind>   the session exchange (kind: info, watch, progress; body: the payload
//              JSON). The title id is the payload's "id" or "mediaId". The answer comes from the
//              first of <root>/session/<id>/ and <root>/session/ that holds a file <kind>.*:
//              <kind>.json  200, body = the file (a message: the ads config),
//              <kind>.error 403, body = the file (an error message),
//              <kind>.finish 410, body = the file (finish the player);
//              no such file: 204, no body.
// Every request is added to `requests` ("GET /path" or "POST /path <body>").
//
// Ports: stub.http.port (80), stub.https.port (443), bound to stub.bind (127.0.0.1). Certificate:
// the JKS keystore stub.keystore (target/stub-keystore.jks), password stub.storepass (changeit);
// when the file is missing, it is made with keytool (alias stub, SAN media-host.example,
// media-files.example, localhost, 127.0.0.1) and its certificate is added as a trusted entry, so
// the same file serves as the trust store.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MediaServer {
    static final Pattern ID = Pattern.compile("\"(?:id|mediaId)\"\\s*:\\s*\"?([\\w.-]+)");
    static final String[] ANSWERS = {"json", "error", "finish"};
    static final int[] CODES = {200, 403, 410};

    final File root;
    HttpServer http;
    HttpsServer https;
    ExecutorService executor;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    MediaServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
    }

    public static MediaServer start(File root) throws Exception {
        MediaServer server = new MediaServer(root);
        String bind = System.getProperty("stub.bind", "127.0.0.1");
        server.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        };
        server.http = HttpServer.create(new InetSocketAddress(bind, Integer.getInteger("stub.http.port", 80)), 50);
        server.https = HttpsServer.create(new InetSocketAddress(bind, Integer.getInteger("stub.https.port", 443)), 50);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer s : new HttpServer[]{server.http, server.https}) {
            s.createContext("/", handler);
            s.setExecutor(server.executor);
            s.start();
        }
        return server;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("stub.keystore", "target/stub-keystore.jks"));
        char[] password = System.getProperty("stub.storepass", "changeit").toCharArray();
        if (!file.exists()) {
            makeKeystore(file, new String(password));
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void makeKeystore(File file, String password) throws Exception {
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=media-host.example",
                "-ext", "SAN=dns:media-host.example,dns:media-files.example,dns:localhost,ip:127.0.0.1",
                "-keystore", file.getPath(), "-storetype", "JKS", "-storepass", password, "-keypass", password)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password.toCharArray());
        }
        keyStore.setCertificateEntry("stub-trusted", keyStore.getCertificate("stub"));
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.startsWith("/session/")) {
                session(exchange, path.substring("/session/".length()));
            } else if (method.equals("GET")) {
                requests.add("GET " + path);
                file(exchange, path);
            } else {
                requests.add(method + " " + path);
                exchange.sendResponseHeaders(405, -1);
            }
        } finally {
            exchange.close();
        }
    }

    void file(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring("bytes=".length()).split("-", 2);
            if (ends[0].trim().isEmpty()) {
                from = Math.max(0, length - Long.parseLong(ends[1].trim()));
            } else {
                from = Long.parseLong(ends[0].trim());
                if (ends.length > 1 && !ends[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(ends[1].trim()));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        if (count <= 0) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            while (count > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, count))) > 0) {
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    void session(HttpExchange exchange, String kind) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String payload = body.toString("UTF-8");
        requests.add("POST /session/" + kind + " " + payload);
        Matcher m = ID.matcher(payload);
        String id = m.find() ? m.group(1) : "";
        File sessionDir = new File(root, "session");
        if (kind.matches("\\w+")) {
            for (File dir : new File[]{id.matches("\\w[\\w.-]*") ? new File(sessionDir, id) : null, sessionDir}) {
                for (int i = 0; dir != null && i < ANSWERS.length; i++) {
                    File answer = new File(dir, kind + "." + ANSWERS[i]);
                    if (answer.isFile()) {
                        byte[] bytes = Files.readAllBytes(answer.toPath());
                        exchange.getResponseHeaders().set("Content-Type", contentType(answer.getName()));
                        exchange.sendResponseHeaders(CODES[i], bytes.length > 0 ? bytes.length : -1);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(bytes);
                        }
                        return;
                    }
                }
            }
        }
        exchange.sendResponseHeaders(204, -1);
    }

    static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            case "jpg": return "image/jpeg";
            case "png": return "image/png";
            case "json": return "application/json";
            case "gz": return "application/gzip";
            case "txt": case "srt": case "error": case "finish": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // Start: java -cp <classes> stubserver.MediaServer [folder] (default src/test/resources/media).
    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "src/test/resources/media");
        MediaServer server = start(root);
        System.out.println("stub server: " + server.root + " on http " + server.http.getAddress()
                + " and https " + server.https.getAddress());
    }
}
