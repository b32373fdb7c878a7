/*
 * StubServer: the stand-in for the internet the app's audio screens reach. It is not part of the
 * app. The track arrays name http://localhost:8765/... addresses, and this program answers them on
 * this machine, with the JDK only:
 *
 *   GET /<name>        a file from the files folder, with its Content-Type (by extension: .mp3
 *                      audio/mpeg, .html text/html, ...) and Content-Length; 404 when missing.
 *                      A .html path gives an HTML answer, e.g. for a "not audio" download test.
 *   GET /live, /live2  (any path starting with /live) a live MP3 stream: live.mp3 from the files
 *                      folder sent over and over at its bit rate until the client leaves.
 *   GET /7.html        the SHOUTcast v1 status line, from this server's own state:
 *                      <html><body>currentListeners,status,peak,max,uniqueListeners,bitrate,songTitle</body></html>
 *                      currentListeners = open stream connections, status = 1 (a source is on air),
 *                      peak = most open stream connections so far, max = the max setting,
 *                      uniqueListeners = distinct client addresses among the open connections,
 *                      bitrate = the stream's kbps, songTitle = the stream's title.
 *                      A stream request beyond max open connections gets 503.
 *
 * Run from the project root:   java stubs/StubServer.java [port] [filesDir] [maxListeners]
 * Defaults: 8765, stubs/files, 32. It listens on the loopback address only. Stop it with Ctrl-C.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    /** The live stream's bit rate: live.mp3 is 32 kbps CBR. */
    static final int BITRATE_KBPS = 32;
    static final String SONG_TITLE = "Stand-in Radio - Live Announcement";

    final File dir;
    final int maxListeners;
    /** Client addresses of the open stream connections, one entry per connection. */
    final List<String> listeners = new ArrayList<>();
    int peak;

    StubServer(final File dir, final int maxListeners) {
        this.dir = dir;
        this.maxListeners = maxListeners;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        final File dir = new File(args.length > 1 ? args[1] : "stubs/files");
        final int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        final StubServer stub = new StubServer(dir, max);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer on http://localhost:" + port + "/ serving " + dir.getAbsolutePath()
                + " (max " + max + " listeners)");
    }

    void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        System.out.println(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestMethod() + " " + path);
        try {
            if ("/7.html".equals(path)) {
                sendText(exchange, 200, "text/html", statusPage(), head);
            } else if (path.startsWith("/live")) {
                stream(exchange, head);
            } else {
                sendFile(exchange, path, head);
            }
        } finally {
            exchange.close();
        }
    }

    /** The SHOUTcast v1 line, built from the open connections. */
    synchronized String statusPage() {
        final Set<String> unique = new HashSet<>(listeners);
        return "<html><body>" + listeners.size() + ",1," + peak + "," + maxListeners + "," + unique.size() + ","
                + BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
    }

    synchronized boolean join(final String address) {
        if (listeners.size() >= maxListeners) {
            return false;
        }
        listeners.add(address);
        peak = Math.max(peak, listeners.size());
        return true;
    }

    synchronized void leave(final String address) {
        listeners.remove(address);
    }

    void stream(final HttpExchange exchange, final boolean head) throws IOException {
        final File source = new File(dir, "live.mp3");
        if (!source.isFile()) {
            sendText(exchange, 404, "text/plain", "no live.mp3 in " + dir, head);
            return;
        }
        final byte[] audio = Files.readAllBytes(source.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (!join(address)) {
            sendText(exchange, 503, "text/plain", "server full", false);
            return;
        }
        try {
            // No length: the body is chunked and ends only when the client leaves.
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            final int chunk = BITRATE_KBPS * 1000 / 8 / 4;  // a quarter second of audio
            int offset = 0;
            while (true) {
                final int n = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, n);
                out.flush();
                offset = (offset + n) % audio.length;
                Thread.sleep(250);
            }
        } catch (final IOException | InterruptedException gone) {
            // the client closed the connection
        } finally {
            leave(address);
        }
    }

    void sendFile(final HttpExchange exchange, final String path, final boolean head) throws IOException {
        final File file = new File(dir, path).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) {
            sendText(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1>" + path + "</body></html>", head);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    static String contentType(final String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    static void sendText(final HttpExchange exchange, final int code, final String type, final String text,
            final boolean head) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
