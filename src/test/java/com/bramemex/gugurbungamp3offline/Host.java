package com.bramemex.gugurbungamp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which stands in for the phone: the device's audio decoder
 * (it opens the real asset files, cached files and server URLs, and reads their ID3 tags), its
 * media store, and the system side that runs the services the app starts and answers its binds
 * with the real services.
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
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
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

    private void registerDecoder() {
        // A file descriptor is known by the file it is open on and where the track starts in it,
        // as the device's decoder reads it.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> canOpen(keyOf(source))
                ? new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0) : null);
        try {
            // Robolectric lists every asset by its whole path.
            for (String name : app.getAssets().list("")) {
                if (name.endsWith(".mp3")) {
                    AssetFileDescriptor afd = app.getAssets().openFd(name);
                    try (InputStream in = afd.createInputStream()) {
                        addTags(pathOf(afd.getFileDescriptor()) + "@" + afd.getStartOffset(), readAll(in));
                    }
                }
            }
            // The stubs/ server's tracks (live* is its stream), read over HTTP as the decoder
            // streams them, once it answers.
            File[] served = new File("stubs/files").listFiles(
                    (dir, name) -> name.endsWith(".mp3") && !name.startsWith("live"));
            for (File file : serverAnswers() && served != null ? served : new File[0]) {
                try (InputStream in = new URL(SERVER + file.getName()).openStream()) {
                    addTags(SERVER + file.getName(), readAll(in));
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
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
        String path = source.startsWith("file:") ? source.substring(5) : source;
        return new File(path.contains("@") ? path.substring(0, path.lastIndexOf('@')) : path).isFile();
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

    /**
     * The phone's media store: rows kept in memory, typed by their MIME_TYPE, files opened from
     * their DATA path.
     */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        private ContentValues row(Uri uri) {
            int id = (int) ContentUris.parseId(uri);
            return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows.size());
        }

        @Override public String getType(Uri uri) {
            ContentValues row = row(uri);
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            ContentValues row = row(uri);
            if (row == null) {
                return null;
            }
            String[] columns = row.keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Object value = row.get(columns[i]);
                // As SQLite keeps them: booleans are 1 or 0.
                values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (args != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, new ContentValues());
                    count++;
                }
            }
            return count;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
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
