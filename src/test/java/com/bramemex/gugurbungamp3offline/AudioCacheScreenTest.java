/*
 * Runs once for each audio screen, paired with the remote file that screen lists. Each test
 * launches the screen and waits until the cache service offers its actions. It then picks a
 * context menu group by number and checks the service state, the cache folder, the saved map and
 * the items the row offers next. The shared file is read back into a fresh AudioCacheMap, so the
 * checks cover what was written to disk, not only what the service holds.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bramemex.gugurbungamp3offline.CacheItem.CacheState;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * For each audio screen: the cache actions of the row context menu (groups 11 to 19) on the
 * screen's remote track, through AudioCacheService and FileDownloader against the stubs/ server,
 * and the merge of the screen's own cache file into the shared audio_cache.dat.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioCacheScreenTest {
    /**
     * Adapter position of the row that holds the screen's remote track; item() passes it to
     * onCreateItemContextMenu.
     */
    private static final int REMOTE_ROW = 2;
    private static final String SHARED = "audio_cache.dat";
    /**
     * A key no screen lists, so it can reach the service only through the merged screen file.
     */
    private static final String OLD_KEY = "http://localhost:8765/old.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the test title, the screen class and the stubs/files name served for the
        // remote row; the remote URL is Host.SERVER plus that name.
        return Arrays.asList(new Object[][] {
                {Audio585833.class.getSimpleName(), Audio585833.class, "remote1.mp3"},
                {Audio585834.class.getSimpleName(), Audio585834.class, "remote2.mp3"}});
    }

    private final Class<? extends Activity> screenClass;
    private final String remote;
    private final String remoteFile;
    private Host host;
    private Activity screen;

    public AudioCacheScreenTest(String name, Class<? extends Activity> screenClass, String remoteFile) {
        this.screenClass = screenClass;
        this.remoteFile = remoteFile;
        this.remote = Host.SERVER + remoteFile;
    }

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Launches the screen and waits until the cache service offers the remote row's actions. */
    private ActivityController<? extends Activity> launch() {
        host = new Host();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Group 11 appears only once the service knows the remote row's state, so launch returns
        // only after that.
        host.until(() -> item(11) != null);
        host.run(500);
        return controller;
    }

    private AudioCacheService cache() {
        // Looked up on every call rather than kept, because a second launch replaces host and with
        // it the service.
        return host.service(AudioCacheService.class, null);
    }

    /** The remote row's context menu item of this group, as the long press builds it; or null. */
    private MenuItem item(int group) {
        // A fresh menu on every call, so the answer reflects the row's current cache state; null
        // means the action is not offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.OnItemContextListener) screen).onCreateItemContextMenu(menu, REMOTE_ROW);
        for (int i = 0; i < menu.size(); i++) {
            // Matches on group id, not item id, and returns the first item of that group.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int group) {
        MenuItem item = item(group);
        assertNotNull("group " + group + " offered", item);
        // onContextItemSelected must report that it handled the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    private File cachedFile() {
        // localPath is relative to the cache folder that the service reports.
        return new File(cache().getCacheDirPath(), cache().getItem(remote).localPath);
    }

    private byte[] served() throws Exception {
        // The bytes as served, read from stubs/files relative to the working directory, so the
        // cached copy can be compared byte for byte.
        return Files.readAllBytes(new File("stubs/files", remoteFile).toPath());
    }

    /** The files in the cache folder, finished or partial. */
    private String[] cacheFolder() {
        String[] names = new File(cache().getCacheDirPath()).list();
        // File.list is null when the folder does not exist yet, which counts as empty.
        return names == null ? new String[0] : names;
    }

    private AudioCacheMap load(String name) throws Exception {
        // A separate map loaded straight from the file, so the assertions see what is on disk, not
        // the service's memory.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.load(host.app, name, new CancelSignal());
        return map;
    }

    @Test
    public void downloadAndPlayCachesTheTrackSavesTheRecordAndPlaysTheFile() throws Exception {
        launch();
        select(11);
        AudioService audio = host.service(AudioService.class, null);
        // All three must hold before any assertion: playback has started, it is of this row's URI,
        // and the shared file exists.
        host.until(() -> audio.isPlaying() && audio.getCurrentItem() != null
                && remote.equals(audio.getCurrentItem().uri)
                && host.app.getFileStreamPath(SHARED).exists());

        assertFalse("plays the cached file, not the stream", audio.isStreaming());
        CacheItem record = cache().getItem(remote);
        assertTrue(record.cached);
        File file = cachedFile();
        // The cache sits in the app's external files folder, under audio_cache, built here from
        // the storage root.
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.bramemex.gugurbungamp3offline/files/audio_cache"), file.getParentFile());
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
        // Exactly one file remains, so no partial download lies beside the finished one.
        assertEquals(Arrays.asList(file.getName()), Arrays.asList(cacheFolder()));

        AudioCacheMap saved = load(SHARED);
        assertTrue(saved.hasCachedFile(remote));
        assertEquals(record.localPath, saved.getCachedFileName(remote));
        // The row now offers delete in place of download.
        assertNull(item(11));
        assertNotNull(item(19));
    }

    @Test
    public void queueDownloadsWithoutPlayingAndDeleteRemovesTheFile() throws Exception {
        launch();
        select(12);
        // Group 12 only queues, so the state is QUEUED right after the selection, before any
        // waiting.
        assertEquals(CacheState.QUEUED, cache().getItem(remote).state);
        host.until(() -> cache().getItem(remote).cached);
        File file = cachedFile();
        assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
        // The screen plays its first track on opening; a queued download does not take over.
        AudioItem current = host.service(AudioService.class, null).getCurrentItem();
        assertTrue(current == null || !remote.equals(current.uri));

        select(19);
        host.until(() -> !cache().getItem(remote).cached);
        assertFalse(file.exists());
        // Deleting returns the row to READY, not CANCELLED, and leaves the folder empty.
        assertEquals(CacheState.READY, cache().getItem(remote).state);
        assertEquals(0, cacheFolder().length);
        assertNotNull("download offered again", item(11));
    }

    @Test
    public void unqueueCancelsTheQueuedDownload() throws Exception {
        launch();
        select(12);
        assertEquals(CacheState.QUEUED, cache().getItem(remote).state);
        // Once the download is queued, queueing is no longer offered; group 13 is offered instead.
        assertNull(item(12));
        select(13);
        // Waits for CANCELLED and then keeps running, so a download that still finished would show
        // up in cached or in the folder.
        host.until(() -> cache().getItem(remote).state == CacheState.CANCELLED);
        host.run(500);
        assertEquals(CacheState.CANCELLED, cache().getItem(remote).state);
        assertFalse(cache().getItem(remote).cached);
        assertEquals(0, cacheFolder().length);
        assertNotNull("download offered again", item(11));
    }

    @Test
    public void screenCacheFileIsMergedIntoTheSharedFileOnceAndDeleted() throws Exception {
        // The screen's own file is its simple class name plus _cache.dat; it is written before
        // launch so the first start finds it.
        String own = screenClass.getSimpleName() + "_cache.dat";
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // 4200 is a marker value that the merge must carry over unchanged.
        old.setItemValue(OLD_KEY, 4200, CacheState.STOPPED);
        old.save(RuntimeEnvironment.getApplication(), own);

        ActivityController<? extends Activity> controller = launch();
        // The merge counts as done only when the key is in the service and the screen file is
        // gone.
        host.until(() -> cache().hasItem(OLD_KEY) && !host.app.getFileStreamPath(own).exists());
        assertEquals(4200, cache().getItem(OLD_KEY).value);

        // The system ends the cache service once the screen leaves: it saves the merged map.
        controller.pause().stop().destroy();
        // onDestroy is called directly to stand in for the system ending the service.
        cache().onDestroy();
        host.until(() -> host.app.getFileStreamPath(SHARED).exists());
        assertEquals(4200, load(SHARED).getItem(OLD_KEY).value);

        // A later start of the app does not merge a screen file of that name again.
        AudioCacheMap again = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A different key marks this second file, so any merge would show up as that key in the
        // service.
        again.setItemValue(OLD_KEY + "?again", 1, CacheState.STOPPED);
        again.save(host.app, own);
        launch();
        host.until(() -> cache().hasItem(OLD_KEY));
        host.run(500);
        // The merge runs once per file name: the new key is absent and the file stays in place.
        assertFalse(cache().hasItem(OLD_KEY + "?again"));
        assertTrue(host.app.getFileStreamPath(own).exists());
    }
}
