// Stand-in for the app's servers, which can't be had: serves the REST API and chunked uploader of
// Api.java over HTTP, and plays the Amazon S3 endpoint that aws-android-sdk-s3 calls (create
// bucket, put object; the bucket in the host name or in the path) over HTTPS on port 443 with a
// self-signed key made by the JDK's keytool at start. S3 objects and assembled upload chunks land
// in one in-memory store, which the API serves as the photos' images.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Starts the servers: {@link Api} over HTTP, and S3 on port 443. */
public final class Backend implements HttpHandler {

    /** Object key to bytes, shared by every backend started in this process, as S3 is one service. */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Set<String> BUCKETS = ConcurrentHashMap.newKeySet();
    private static ServerSocket sS3 = null;
    /** App config items (name to value) that every backend of this process serves over its own, as an admin sets them. */
    public static final Map<String, String> CONFIG = new ConcurrentHashMap<>();

    private final Api mApi = new Api(FILES);
    private final Gson mGson = new Gson();

    /**
     * Starts a backend on port (0 picks a free one), with s3 also the S3 endpoint on port 443 (once
     * per process). Returns the base URL without a trailing '/', e.g. http://127.0.0.1:PORT.
     */
    public static String start(int port, boolean s3) throws Exception {
        Backend backend = new Backend();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", backend);
        http.setExecutor(executor());
        http.start();
        if (s3) {
            startS3();
        }
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** {@code java backend.Backend PORT [s3]} */
    public static void main(String[] args) throws Exception {
        System.out.println("Backend at " + start(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("s3")));
    }

    private static synchronized void startS3() throws Exception {
        if (sS3 != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        File store = File.createTempFile("s3-", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3", "-keyalg", "RSA", "-validity", "7",
                "-dname", "CN=s3.amazonaws.com", "-ext", "SAN=dns:s3.amazonaws.com,dns:*.s3.amazonaws.com,dns:localhost,ip:127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(password))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // aws-android-sdk-s3 2.2.22 connects through HttpsURLConnection with the JVM's trust, so
        // this process (where the app runs) trusts this key, and only it, for HTTPS connections.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("s3", keys.getCertificate("s3"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        sS3 = ssl.getServerSocketFactory().createServerSocket(443);
        ExecutorService pool = executor();
        pool.execute(() -> {
            while (true) {
                try {
                    Socket socket = sS3.accept();
                    pool.execute(() -> s3(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static ExecutorService executor() {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            int code = 200;
            Object out;
            try {
                out = mApi.dispatch(new Api.Req(ex, body));
            } catch (Api.Fail f) {
                code = f.mCode;
                out = f.mBody;
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | NumberFormatException
                    | ParseException e) {
                code = 400;
                out = Api.msg("Bad request: " + e);
            }
            if (out instanceof byte[]) {
                byte[] bytes = (byte[]) out;
                boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
                send(ex, code, png ? "image/png" : "image/jpeg", bytes);
            } else {
                send(ex, code, "application/json; charset=utf-8", mGson.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"_messages\":[\"Server error\"]}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * One S3 call as the SDK sends it: PUT of a bucket creates it, PUT of a key stores the object
     * (answering its MD5 as ETag). Answered by hand on the socket, as the SDK reads
     * header names case-sensitively (ETag), which com.sun.net.httpserver would write as "Etag".
     */
    private static void s3(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] request = line(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            String host = headers.getOrDefault("Host", "").replaceAll(":\\d+$", "");
            String path = URI.create(request[1]).getPath().replaceFirst("^/", "");
            int dot = host.indexOf(".s3");
            int slash = path.indexOf('/');
            String bucket = dot > 0 ? host.substring(0, dot) : slash < 0 ? path : path.substring(0, slash);
            String key = dot > 0 ? path : slash < 0 ? "" : path.substring(slash + 1);
            String method = request[0], extra = "";
            int code = 200;
            byte[] reply = new byte[0];
            if (method.equals("PUT") && key.isEmpty()) {
                BUCKETS.add(bucket);
                extra = "Location: /" + bucket + "\r\n";
            } else if (!BUCKETS.contains(bucket)) {
                code = 404;
                reply = s3Error("NoSuchBucket", bucket);
            } else if (method.equals("PUT")) {
                FILES.put(key, body);
                extra = "ETag: \"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"\r\n";
            } else {
                code = 405;
                reply = s3Error("MethodNotAllowed", key);
            }
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n" + extra + "Content-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** One header line without its CRLF. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    private static byte[] s3Error(String error, String resource) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + error
                + "</Message><Resource>" + resource + "</Resource><RequestId>0</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
