/*
 * StubServer: the stand-in for the internet the app's audio screens reach. It is not part of the
 * app. The track arrays name http://localhost:8765/... addresses, and this program answers them on
 * this machine, with the JDK only:
 *
 *   GET /<name>        a file from the files folder, with its Content-Type (by extension: .mp3
 *                      audio/mpeg, .html text/html, ...) and Content-Length; 404 when missing.
 *                      A .html path gives an HTML answer, e.g. for a "not audio" download test.
 *   GET /live, /live2  (any path starting with /live) a live MP3 stream: the audio of live.mp3
 *                      from the files folder (its ID3 tag left out) sent over and over at its bit
 *                      rate until the client leaves.
 *   GET /7.html        the SHOUTcast v1 status line, from this server's own state:
 *                      <html><body>currentListeners,status,peak,max,uniqueListeners,bitrate,songTitle</body></html>
 *                      currentListeners = open stream connections, status = 1 while live.mp3
 *                      exists (a source is on air), else 0, peak = most open stream connections so
 *                      far, max = the max setting, uniqueListeners = distinct client addresses
 *                      among the open connections, bitrate = the kbps of live.mp3's first MPEG
 *                      frame header (also sent as icy-br and used to pace the stream), songTitle =
 *                      the ID3v2 title of live.mp3, else its file name.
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
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    /**
     * Bit rates in kbps by bitrate index 1 to 14: MPEG-1 layers I, II, III, then MPEG-2 and 2.5
     * layer I, and layers II and III.
     */
    static final int[][] BITRATES = {
            {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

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

    /** The SHOUTcast v1 line, built from the open connections and live.mp3 as it is now. */
    synchronized String statusPage() throws IOException {
        final Set<String> unique = new HashSet<>(listeners);
        final File source = new File(dir, "live.mp3");
        final byte[] data = source.isFile() ? Files.readAllBytes(source.toPath()) : new byte[0];
        final String title = id3Title(data);
        return "<html><body>" + listeners.size() + "," + (source.isFile() ? 1 : 0) + "," + peak + ","
                + maxListeners + "," + unique.size() + "," + bitrateKbps(data) + ","
                + (title != null ? title : source.getName()) + "</body></html>";
    }

    /** Where the audio starts: after the ID3v2 tag (and its footer), if there is one. */
    static int audioStart(final byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return Math.min(data.length, 10 + synchsafe(data, 6) + ((data[5] & 0x10) != 0 ? 10 : 0));
    }

    /** The bit rate of the first MPEG audio frame header after the tag; 0 if there is none. */
    static int bitrateKbps(final byte[] data) {
        for (int i = audioStart(data); i + 2 < data.length; i++) {
            final int version = (data[i + 1] >> 3) & 3;  // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5, 1 reserved
            final int layer = (data[i + 1] >> 1) & 3;    // 3 layer I, 2 layer II, 1 layer III, 0 reserved
            final int index = (data[i + 2] >> 4) & 15;  // 0 free format, 15 bad
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0 && version != 1 && layer != 0
                    && index != 0 && index != 15) {
                return BITRATES[version == 3 ? 3 - layer : layer == 3 ? 3 : 4][index - 1];
            }
        }
        return 0;
    }

    /** The TIT2 frame of an ID3v2.3 or v2.4 tag; null if there is none. */
    static String id3Title(final byte[] data) {
        final int end = audioStart(data);
        int at = 10;
        while (end > 0 && at + 10 <= end && data[at] != 0) {
            final int size = data[3] >= 4 ? synchsafe(data, at + 4) : ByteBuffer.wrap(data, at + 4, 4).getInt();
            if (new String(data, at, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && size > 1
                    && at + 10 + size <= end) {
                final int encoding = data[at + 10];
                return new String(data, at + 11, size - 1, encoding == 0 ? StandardCharsets.ISO_8859_1
                        : encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2 ? StandardCharsets.UTF_16BE
                        : StandardCharsets.UTF_8).replace("\u0000", "");
            }
            at += 10 + size;
        }
        return null;
    }

    static int synchsafe(final byte[] data, final int at) {
        return ((data[at] & 0x7f) << 21) | ((data[at + 1] & 0x7f) << 14) | ((data[at + 2] & 0x7f) << 7)
                | (data[at + 3] & 0x7f);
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
        final byte[] data = Files.readAllBytes(source.toPath());
        final byte[] audio = Arrays.copyOfRange(data, audioStart(data), data.length);
        final int bitrate = bitrateKbps(data);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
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
            final int chunk = bitrate * 1000 / 8 / 4;  // a quarter second of audio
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
