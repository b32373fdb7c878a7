package com.bramemex.gugurbungamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which stands in for the phone: the device's audio decoder
 * (it opens the real asset files, cached files and server URLs, and reads their ID3 tags), and the
 * system side that runs the services the app starts and answers its binds with the real services.
 */
public final class Host {
    static final String SERVER = "http://localhost:8765/";
    static final int TRACK_MS = 3000;

    private static Process server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public Host() {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerDecoder();
        bind(AudioService.class, "com.bramemex.gugurbungamp3offline.audio.action.START");
        bind(AudioService.class, "com.bramemex.gugurbungamp3offline.audio.action.PLAY");
        bind(AudioCacheService.class, "com.bramemex.gugurbungamp3offline.AudioCache.action.START");
    }

    /** Each test starts the app in a new process: the statics a process keeps start out empty again. */
    private static void freshProcess() {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Audio585833_PlaylistManager.class, "currentPlaylist", null);
        setStatic(Audio585834_PlaylistManager.class, "currentPlaylist", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        setStatic(AudioService.class, "instance", null);
        setStatic(AudioService.class, "pendingPlay", null);
        setStatic(Audio585833.class, "initialized", true);
        setStatic(Audio585834.class, "isFirstRun", true);
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the app's bind of this intent with the real service's own binder. */
    void bind(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls, intent).onBind(intent));
    }

    /** The running instance of a service class, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        Service s = services.get(cls);
        if (s == null) {
            s = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().get()
                    : Robolectric.buildService(cls, intent).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    /** Runs every service start the app asked for, then the main looper; once. */
    boolean step() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                Class<? extends Service> cls =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls, intent).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    /** Lets the app and its worker threads run for about this long. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds; fails after ten seconds. */
    void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached");
                }
                step();
                sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        step();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- the device's decoder ----

    private static void registerDecoder() {
        // A file descriptor is known by the file it is open on, as the device's decoder reads it.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> canOpen(keyOf(source))
                ? new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0) : null);
        File[] folders = new File("src/main/assets").listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
            for (File file : files == null ? new File[0] : files) {
                try {
                    addTags(file.getCanonicalPath(), Files.readAllBytes(file.toPath()));
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The decoder reads the tags of a remote file as it streams it. */
    static void registerRemoteTags(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            addTags(url, readAll(in));
        }
    }

    private static boolean canOpen(String source) {
        if (source.startsWith("http")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                connection.disconnect();
                return code / 100 == 2 && type != null && type.startsWith("audio/");
            } catch (IOException e) {
                return false;
            }
        }
        return new File(source.startsWith("file:") ? source.substring(5) : source).isFile();
    }

    private static String keyOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String pathOf(FileDescriptor fd) {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return new File("/proc/self/fd/" + field.getInt(fd)).getCanonicalPath();
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /** ID3v2 text frames: title, artist, album and year. */
    private static void addTags(String source, byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return;
        }
        int version = data[3];
        int end = 10 + synchsafe(data, 6);
        int at = 10;
        while (at + 10 <= end && at + 10 <= data.length && data[at] != 0) {
            String id = new String(data, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? synchsafe(data, at + 4)
                    : ((data[at + 4] & 0xff) << 24) | ((data[at + 5] & 0xff) << 16)
                    | ((data[at + 6] & 0xff) << 8) | (data[at + 7] & 0xff);
            int key = id.equals("TIT2") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : id.equals("TPE1") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : id.equals("TALB") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : id.equals("TYER") || id.equals("TDRC") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            if (key != -1 && size > 1) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key,
                        text(data, at + 10, size));
            }
            at += 10 + size;
        }
    }

    private static String text(byte[] data, int at, int size) {
        int encoding = data[at];
        String value = encoding == 1 ? new String(data, at + 1, size - 1, StandardCharsets.UTF_16)
                : encoding == 2 ? new String(data, at + 1, size - 1, StandardCharsets.UTF_16BE)
                : new String(data, at + 1, size - 1, encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        return value.replace("\u0000", "").trim();
    }

    private static int synchsafe(byte[] data, int at) {
        return ((data[at] & 0x7f) << 21) | ((data[at + 1] & 0x7f) << 14) | ((data[at + 2] & 0x7f) << 7) | (data[at + 3] & 0x7f);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- the stubs/ server ----

    /** Starts the stubs/ server unless one already answers on its port. */
    static synchronized void startServer() throws IOException, InterruptedException {
        if (serverAnswers()) {
            return;
        }
        server = new ProcessBuilder("java", "stubs/StubServer.java").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(Host::stopServer));
        for (int i = 0; i < 200 && !serverAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = null;
        }
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket("localhost", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
