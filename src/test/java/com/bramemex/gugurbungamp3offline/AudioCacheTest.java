/*
 * Drives the cache services directly with intents and reads their results from local broadcasts.
 * start registers one receiver for every action these services send and records each intent in
 * arrival order. await then waits until an intent with a given action has arrived. The tests cover
 * failed and refused downloads, a load that meets entries already in memory, requests without
 * extras, a save and load round trip, and a missing versus an unreadable file.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.bramemex.gugurbungamp3offline.CacheItem.CacheState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Without a screen: the download errors of AudioCacheService and FileDownloader against the
 * stubs/ server, and the cache file as AudioCacheSaver writes it and AudioCacheLoader reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key used here; FROM_URI, FILE and FILENAME are appended to it.
     */
    private static final String EXTRA = "com.bramemex.gugurbungamp3offline.extra.";

    private Host host;
    /**
     * Filled by the receiver in arrival order; tests clear it before a step whose broadcasts they
     * must check on their own.
     */
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Before
    public void start() {
        host = new Host();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.ERROR");
        filter.addAction("com.bramemex.gugurbungamp3offline.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.ERROR");
        filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.bramemex.gugurbungamp3offline.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.bramemex.gugurbungamp3offline.FileDownloader.broadcast.CANCELLED");
        // Adding CATEGORY_DEFAULT lets broadcasts that carry it match; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The first broadcast of this action received so far, or null. */
    private Intent broadcast(String action) {
        for (Intent intent : received) {
            // Callers pass actions without the package prefix, which is added here.
            if (intent.getAction().equals("com.bramemex.gugurbungamp3offline." + action)) {
                return intent;
            }
        }
        return null;
    }

    private Intent await(String action) {
        host.until(() -> broadcast(action) != null);
        // Returns the first matching intent, so a test must clear received before it awaits a
        // repeat of the same action.
        return broadcast(action);
    }

    @Test
    public void missingFileAndHtmlAnswerEndInErrorWithNoFileLeft() {
        AudioCacheService cache = host.service(AudioCacheService.class, null);
        // A 404 and an HTML page; both must fail, and the error text must name the cause and the
        // URL.
        String[][] cases = {{"missing.mp3", "404"}, {"index.html", "text/html"}};
        for (String[] c : cases) {
            received.clear();
            String url = Host.SERVER + c[0];
            // Sent as an intent, the way a screen requests a download, not through startDownload.
            Intent download = new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD",
                    null, host.app, AudioCacheService.class);
            download.putExtra(EXTRA + "FROM_URI", url);
            host.app.startService(download);

            // The FILE extra of the error holds the message text.
            String message = await("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(c[1]) && message.contains(url));
            assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
            assertEquals(CacheState.ERROR, cache.getItem(url).state);
            assertEquals(false, cache.getItem(url).cached);
            String[] left = new File(cache.getCacheDirPath()).list();
            // A failed download leaves no partial file; a missing folder counts as empty.
            assertEquals(0, left == null ? 0 : left.length);
        }
        // Checked once, after both cases: with no download running, the service has left the
        // foreground.
        assertNull("out of the foreground once the downloads ended", shadowOf(cache).getLastForegroundNotification());

        // Nothing to download to: the request is refused and the service stays out of the foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.startDownload(Host.SERVER + "remote1.mp3", false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void entriesAddedBeforeTheFirstCacheFileAreKeptWhenItLoads() throws Exception {
        // Written under its own name, so the load is of a file this test controls.
        AudioCacheMap onDisk = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        onDisk.setItemValue(Host.SERVER + "on-disk.mp3", 10, CacheState.STOPPED);
        onDisk.save(host.app, "first.dat");
        AudioCacheService cache = host.service(AudioCacheService.class, null);
        // Added before the load, so the load must merge into the service's map rather than replace
        // it.
        cache.setItemValue(Host.SERVER + "in-memory.mp3", 20, CacheState.PAUSED);

        cache.loadCache("first.dat");
        await("AudioCacheLoader.broadcast.LOADED");
        // Takes one more step after LOADED before the entries are read.
        host.step();
        // Both values are present: 10 came from the file, and 20 stayed from memory.
        assertEquals(10, cache.getItem(Host.SERVER + "on-disk.mp3").value);
        assertEquals(20, cache.getItem(Host.SERVER + "in-memory.mp3").value);
    }

    @Test
    public void cancelsAndRequestsWithoutExtrasAreNoLoadsOrDownloads() {
        // The service is created but not started, and onHandleIntent is called directly, so each
        // intent is handled on the test thread in order.
        AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(new Intent(AudioCacheLoader.ACTION_CANCEL));
        // Gives any broadcast the cancel might post a chance to arrive before checking that none
        // did.
        host.step();
        assertNull("a cancel is no load", broadcast("AudioCacheLoader.broadcast.ERROR"));
        // An intent with no action and no file name is a failed load and is reported as ERROR.
        loader.onHandleIntent(new Intent());
        await("AudioCacheLoader.broadcast.ERROR");

        // A cancel naming no download cancels whatever runs.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent("com.bramemex.gugurbungamp3offline.FileDownloader.action.CANCEL"), 0, 1);
        await("FileDownloader.broadcast.CANCELLED");
    }

    @Test
    public void mapSavedBySaverLoadsBackEqualThroughLoader() {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A key with a space, a query and %41: the saver and the loader must keep it as is, not
        // decode it.
        map.setItemValue("http://localhost:8765/a b.mp3?x=1&y=%41", 0, CacheState.QUEUED);
        // Non-ASCII letters and a tab in the key, and a space, %20 and a newline in the file name
        // below; the equal round trip proves the format keeps them.
        map.setItemValue("http://localhost:8765/\u00e9t\u00e9\tnight.mp3", 123456, CacheState.DOWNLOADED);
        map.setDownloaded("http://localhost:8765/\u00e9t\u00e9\tnight.mp3", true);
        map.setFileName("http://localhost:8765/\u00e9t\u00e9\tnight.mp3", "0001_\u00e9t\u00e9 %20\nx.mp3");
        // Three entries with states QUEUED, DOWNLOADED and PAUSED and values 0, 123456 and 42.
        map.setItemValue("http://localhost:8765/paused.mp3", 42, CacheState.PAUSED);
        // The saver writes the map registered under the file name, so it is registered first.
        AudioCacheService.registerCacheMap("round.dat", map);

        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "round.dat"));
        assertEquals("round.dat", await("AudioCacheSaver.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Unregistered before loading, so any map found afterwards can only be the loader's.
        AudioCacheService.registerCacheMap("round.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "round.dat"));
        await("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("round.dat");
        assertNotNull(loaded);
        // A new object with the same snapshot: equal content, not the same instance.
        assertNotSame(map, loaded);
        assertEquals(map.snapshot(), loaded.snapshot());
        // A size of 3 rules out an equality of two empty snapshots.
        assertEquals(3, loaded.snapshot().size());
    }

    @Test
    public void loaderTellsAMissingFileFromBadData() throws Exception {
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "none.dat"));
        // A name with no file gives FILE_NOT_FOUND, which is a different broadcast from ERROR.
        await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // Text that is not in the cache format, written to the app's private files where the
            // loader looks.
            out.write("not a cache file\n".getBytes("UTF-8"));
        }
        // Cleared so the checks below see only the broadcasts for the bad file.
        received.clear();
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad.dat"));
        await("AudioCacheLoader.broadcast.ERROR");
        assertNull(broadcast("AudioCacheLoader.broadcast.LOADED"));
        // A failed load registers no map under the name.
        assertNull(AudioCacheService.getCacheMap("bad.dat"));
    }
}
