// Stand-in for the publisher's feed and edition server (OPDS feed, edition Atom feeds, HTML pages,
// cache manifests, zip enclosures, covers, /pp-shared- assets, Publish_properties.json, config.zip).
// It serves the plain files of a data folder on 127.0.0.1 only, with ETag (SHA-1 of the content),
// Last-Modified and Cache-Control: no-cache, and answers 304 to a matching If-None-Match or
// If-Modified-Since. Start: java -cp target/classes stubs.server.ContentServer <data dir> [port]
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sends each request under /accounts/ to AccountApi, each under /digitaleditions/api/ to
 * OldAccountApi, and all others to handle, which accepts only GET and HEAD. handle resolves the
 * request path against the canonical root and answers 404 for any path that resolves outside root
 * or is not a plain file. The file is read whole on every request, so the ETag follows its
 * content. Last-Modified is cut to whole seconds so that a date sent back in If-Modified-Since
 * compares equal. A 304 still carries ETag, Last-Modified and Cache-Control, but not Content-Type.
 */
public class ContentServer {

    private final File root;
    private final HttpServer server;

    /** Binds 127.0.0.1:port (0 picks a free port) and serves the files under root. */
    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", this::handle);
        server.createContext("/accounts/", new AccountApi(this.root));
        server.createContext("/digitaleditions/api/", new OldAccountApi(this.root));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL with a trailing slash, e.g. http://127.0.0.1:8089/ */
    public String baseURL() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, null);
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                send(exchange, 404, null);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag = "\"" + sha1(body) + "\"";
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            if (notModified(exchange, etag, modified)) {
                send(exchange, 304, null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            send(exchange, 200, method.equals("HEAD") ? null : body);
        } finally {
            exchange.close();
        }
    }

    private static boolean notModified(HttpExchange exchange, String etag, long modified) {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            // If-None-Match wins over If-Modified-Since (RFC 7232 6).
            for (String tag : ifNoneMatch.split(",")) {
                tag = tag.trim();
                if (tag.startsWith("W/")) {
                    tag = tag.substring(2);
                }
                if (tag.equals("*") || tag.equals(etag)) {
                    return true;
                }
            }
            return false;
        }
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (ifModifiedSince != null) {
            try {
                return modified <= httpDate().parse(ifModifiedSince).getTime();
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // -1: no body (304, 404, HEAD); the headers still tell the length of a HEAD's file.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "xml":
            case "atom":
                return "application/atom+xml; charset=utf-8";
            case "manifest":
            case "appcache":
                return "text/cache-manifest; charset=utf-8";
            case "html":
                return "text/html; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "js":
                return "application/javascript; charset=utf-8";
            case "json":
                return "application/json; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
                return "image/jpeg";
            case "zip":
                return "application/zip";
            default:
                return "application/octet-stream";
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java -cp target/classes stubs.server.ContentServer <data dir> [port]");
            System.exit(2);
        }
        ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        server.start();
        System.out.println(server.baseURL());
    }
}
