/*
 * Runs every test once for each audio screen, pairing it with its title and file arrays and the
 * other screen's name. Each test starts a new Host and registers receivers for the screen's
 * playlist-manager broadcasts. It then launches the screen and waits on the rows, the saved JSON
 * file, the manager's STATUS preference, the audio service or the toasts. The saved file is the
 * screen name plus _playlist.json, with a tracks array of uri and title and an ownerClassName.
 * Reflection reaches the screen's playlist and refresh item.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist through the manager, shuffle and repeat, and share on each audio screen, driven
 * through the screen with Host doing the phone's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show every row
public class AudioPlaylistTest {
    /**
     * Screen names are appended to this to build class names, actions and preference names.
     */
    private static final String PKG = "com.bramemex.gugurbungamp3offline.";
    /**
     * Prefix of the extras in the playlist manager's broadcasts.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds; a file dated two days back is older than today.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds a screen name, its title and file arrays, and the other screen, whose
        // list is made to play when this one opens.
        return Arrays.asList(new Object[][] {
            { "Audio585833", R.array.Audio585833_track_titles, R.array.Audio585833_track_files, "Audio585834" },
            { "Audio585834", R.array.Audio585834_track_titles, R.array.Audio585834_track_files, "Audio585833" },
        });
    }

    private final String name;
    private final String otherName;
    private final String[] titles;
    private final String[] files;
    private final Class<? extends Activity> screen;
    private Host host;
    private List<Intent> saves;
    private List<Intent> errors;
    private int savesAtLaunch;

    public AudioPlaylistTest(String name, int titlesId, int filesId, String otherName)
            throws ClassNotFoundException {
        this.name = name;
        this.otherName = otherName;
        // The screen class is looked up by name, so a missing screen fails here, in the
        // constructor.
        this.screen = Class.forName(PKG + name).asSubclass(Activity.class);
        // The arrays are read through the application in the constructor, before any Host exists.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        this.titles = app.getResources().getStringArray(titlesId);
        this.files = app.getResources().getStringArray(filesId);
    }

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    // ---- the list through the playlist manager ----

    @Test
    public void firstStartExpandsFromTheArraysAndSavesTheFile() throws Exception {
        start();
        // There is no file before the first launch, so the list must come from the arrays.
        assertFalse(file().exists());
        settle(launch());
        // STATUS is read from the manager's shared preferences.
        assertEquals("SAVED", status());

        JSONObject saved = savedJson();
        assertEquals(files.length, saved.getJSONArray("tracks").length());
        for (int i = 0; i < files.length; i++) {
            // Order is kept: entry i of the file matches entry i of both arrays.
            assertEquals(files[i], saved.getJSONArray("tracks").getJSONObject(i).getString("uri"));
            assertEquals(titles[i], saved.getJSONArray("tracks").getJSONObject(i).getString("title"));
        }
        // The owner is the screen's full class name.
        assertEquals(screen.getName(), saved.getString("ownerClassName"));
    }

    @Test
    public void aFileOfTodayIsLoadedAndAnOlderOneIsExpandedAgain() throws Exception {
        start();
        // The first launch writes the file, and leaving saves it again.
        leave(settle(launch()));
        // Only the first title changes, so a load can be told from an expand, which would bring
        // back the array title.
        writeFirstTitle("Read from the file");

        ActivityController<? extends Activity> second = launch();
        // A save after this launch, plus the altered title in the first row, shows that the file
        // was loaded.
        host.until(() -> saves.size() > savesAtLaunch && "Read from the file".equals(firstRow(second.get())));
        leave(second);
        assertEquals("Read from the file", firstTitleInFile());

        // Two days back makes the file older than today, so the next launch expands from the
        // arrays again.
        assertTrue(file().setLastModified(System.currentTimeMillis() - 2 * DAY));
        Activity third = settle(launch()).get();
        assertEquals(titles[0], firstRow(third));
        // The fresh expand is saved as well and overwrites the altered title.
        assertEquals(titles[0], firstTitleInFile());
    }

    @Test
    public void refreshExpandsAgainAndTheSpinnerStops() throws Exception {
        start();
        Activity activity = settle(launch()).get();
        MenuItem refresh = refreshItem(activity);
        assertNotNull("refresh item in the options menu", refresh);
        // The spinner is the refresh item's action view, collapsed while nothing refreshes.
        assertFalse(refresh.isActionViewExpanded());
        writeFirstTitle("Stale text");

        int before = saves.size();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Expanded right after the click, before the app runs any further.
        assertTrue("spinner runs", refresh.isActionViewExpanded());
        // Waits for the save that ends the refresh; that refresh must restore the array title in
        // the file and collapse the spinner.
        host.until(() -> saves.size() > before);
        assertEquals(titles[0], firstTitleInFile());
        assertFalse("spinner stopped", refresh.isActionViewExpanded());
        assertEquals(Arrays.asList(titles), rowTitles(activity));
    }

    @Test
    public void theManagerReportsAMissingFilenameAndANullPlaylistOnSave() throws Exception {
        start();

        // The screen is left before its list arrives: it asks to save a list it does not have.
        ActivityController<? extends Activity> early = Robolectric.buildActivity(screen).create().start();
        early.stop();
        // Exactly one error: the failed save of a null playlist.
        host.until(() -> errors.size() == 1);
        assertEquals("ERROR_SAVING", status());
        assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        // The error names the file the save would have written.
        assertEquals(name + "_playlist.json", errors.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(file().exists());

        Activity activity = settle(launch()).get();
        // A LOAD request built by hand with no FILENAME extra, sent to the screen's own manager
        // class.
        activity.startService(new Intent(PKG + name + ".PlaylistManager.action.LOAD", null, activity,
                Class.forName(PKG + name + "_PlaylistManager")));
        host.until(() -> errors.size() == 2);
        assertEquals("ERROR_LOADING", status());
        assertEquals("ERROR_LOADING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves the screen's rows as they were.
        assertEquals(Arrays.asList(titles), rowTitles(activity));

        // A file that holds no playlist: the NOT_LOADED broadcast says it could not be loaded.
        List<Intent> notLoaded = received(".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // Text that is not JSON, written to the app's files under the name the request gives.
        Files.write(host.app.getFileStreamPath("broken.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        activity.startService(new Intent(PKG + name + ".PlaylistManager.action.LOAD", null, activity,
                Class.forName(PKG + name + "_PlaylistManager")).putExtra(EXTRA + "FILENAME", "broken.json"));
        host.until(() -> notLoaded.size() == 1);
        // NOT_LOADED carries the same ERROR_LOADING status.
        assertEquals("ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    // ---- shuffle and repeat ----

    @Test
    public void theButtonsChangeTheModesWithAToastAndTheModesOutliveTheScreen() throws Exception {
        start();
        ActivityController<? extends Activity> controller = settle(launch());
        Activity activity = controller.get();
        AudioService service = host.service(AudioService.class, null);

        // Clicking the shuffle indicator turns shuffle on in the service's playlist and shows a
        // toast.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // Repeat cycles through ONE_TRACK, ALL_TRACKS and OFF; four clicks cover the whole cycle
        // plus the wrap back, and the toasts line up with the modes by index.
        String[] toasts = { activity.getString(R.string.repeating_current_song),
            activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off),
            activity.getString(R.string.repeating_current_song) };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
            Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK };
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }

        // Leaving and launching again must keep both modes, so they are read back from the new
        // screen's playlist.
        leave(controller);
        Activity again = settle(launch()).get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screenPlaylist(again).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist(again).repeatMode);
        // Turning shuffle off on the new screen shows the mode was kept rather than reset.
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void theMenuItemsSetTheModesOfTheListTheServicePlaysWithoutAToast() throws Exception {
        start();
        AudioService service = host.service(AudioService.class, null);
        // The other screen's list is playing when this screen opens; it keeps playing.
        ActivityController<? extends Activity> other = Robolectric.buildActivity(
                Class.forName(PKG + otherName).asSubclass(Activity.class)).setup();
        host.until(() -> service.isPlaying());
        other.pause().stop().destroy();
        Activity activity = settle(launch()).get();
        // The service's list is not this screen's, so the menu items must act on what the service
        // plays.
        assertFalse(service.getPlaylist().isSamePlaylist(screenPlaylist(activity)));
        // Toast count before the clicks; it must be the same after them.
        int toasts = ShadowToast.shownToastCount();

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The screen's own list takes the repeat mode as well.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screenPlaylist(activity).repeatMode);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screenPlaylist(activity).shuffleMode);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ---- share ----

    @Test
    public void rowShareSendsTheTitleAndForARemoteItemItsUri() throws Exception {
        start();
        Activity activity = settle(launch()).get();
        // Position of the first remote row, from the screen's own track-types array.
        int remote = indexOfType("remote");

        // Row 0 is taken as not remote, so its share holds the title text only.
        assertEquals(activity.getString(R.string.listening_to, titles[0]), rowShare(activity, 0));
        // A remote row adds a space and its URI after the title text.
        assertEquals(activity.getString(R.string.listening_to, titles[remote]) + " " + files[remote],
                rowShare(activity, remote));
    }

    @Test
    public void optionsShareSendsThePlayingTrackAndForARemoteItemItsUri() throws Exception {
        start();
        Activity activity = settle(launch()).get();
        AudioService service = host.service(AudioService.class, null);
        int remote = indexOfType("remote");

        tap(activity, 0);
        // Waits until the service is prepared on track 0's URI before sharing.
        host.until(() -> service.isPrepared() && service.getCurrentItem().uri.equals(files[0]));
        String text = optionsShare(activity);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, titles[0])));
        // Track 0 is not remote, so its URI is not in the text.
        assertFalse(text, text.contains(files[0]));

        Host.startServer(); // the stand-in server is shared with other runs on this machine
        // Then the remote row: its share must end with a space and its URI.
        tap(activity, remote);
        host.until(() -> service.isPrepared() && service.getCurrentItem().uri.equals(files[remote]));
        text = optionsShare(activity);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, titles[remote])));
        assertTrue(text, text.endsWith(" " + files[remote]));
    }

    // ---- helpers ----

    /** A new app process with the host's part, listening to the manager's saves and errors. */
    private void start() {
        // Each test gets its own Host, and the receivers are registered on it, so the counts start
        // at zero.
        host = new Host();
        saves = received(".PlaylistManager.broadcast.PLAYLIST_SAVED");
        errors = received(".PlaylistManager.broadcast.ERROR");
    }

    private ActivityController<? extends Activity> launch() {
        // Recorded so settle waits for a save made after this launch, not an earlier one.
        savesAtLaunch = saves.size();
        return Robolectric.buildActivity(screen).setup();
    }

    /** Runs the app until the screen lists the arrays' tracks and the manager has saved them. */
    private ActivityController<? extends Activity> settle(ActivityController<? extends Activity> c) {
        // Needs both a new save and the rows showing the array titles in order; rowTitles is null
        // while rows are unlaid, and null never equals the list.
        host.until(() -> saves.size() > savesAtLaunch && Arrays.asList(titles).equals(rowTitles(c.get())));
        return c;
    }

    /** The user leaves the screen, which saves its list; the app runs until that is written. */
    private void leave(ActivityController<? extends Activity> c) {
        int before = saves.size();
        // A full teardown; the screen saves on leaving, so the save count must rise.
        c.pause().stop().destroy();
        host.until(() -> saves.size() > before);
    }

    private String status() {
        // Mode 0 is private mode; STATUS is null until the manager writes it.
        return host.app.getSharedPreferences(PKG + name + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private File file() {
        return host.app.getFileStreamPath(name + "_playlist.json");
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
    }

    private String firstTitleInFile() throws Exception {
        return savedJson().getJSONArray("tracks").getJSONObject(0).getString("title");
    }

    /** Alters the saved file so a load can be told from an expand; keeps its time stamp fresh. */
    private void writeFirstTitle(String title) throws Exception {
        JSONObject json = savedJson();
        json.getJSONArray("tracks").getJSONObject(0).put("title", title);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static RecyclerView rows(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles the rows show, or null while a row is not laid out. */
    private static List<String> rowTitles(Activity activity) {
        RecyclerView rows = rows(activity);
        // No adapter yet means the list has not arrived.
        if (rows.getAdapter() == null) {
            return null;
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            // A row with no holder is not bound yet, so the whole answer is null rather than a
            // short list.
            if (holder == null) {
                return null;
            }
            shown.add(((TextView) holder.itemView.findViewById(R.id.audio_row_title)).getText().toString());
        }
        return shown;
    }

    private static String firstRow(Activity activity) {
        List<String> shown = rowTitles(activity);
        // Null both while the rows are unlaid and when the list is empty.
        return shown == null || shown.isEmpty() ? null : shown.get(0);
    }

    private void tap(Activity activity, int position) {
        // Clicks the row's view as a tap would, then steps the app once.
        rows(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.step();
    }

    private int indexOfType(String type) {
        // Finds the screen's track-types array by name, since each screen has its own; the result
        // is -1 if no row is remote.
        String[] types = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_track_types", "array", host.app.getPackageName()));
        return Arrays.asList(types).indexOf(type);
    }

    /** Long-presses a row: its context menu is built by the screen and Share is chosen. */
    private String rowShare(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 4 is Share; if several items match, the last one wins.
            if (menu.getItem(i).getGroupId() == 4) {
                share = menu.getItem(i);
            }
        }
        assertNotNull("share in the row menu", share);
        // The share item's id is the row's position.
        assertEquals(position, share.getItemId());
        activity.onContextItemSelected(share);
        return sent(activity);
    }

    private String optionsShare(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.share);
        return sent(activity);
    }

    private static String sent(Activity activity) {
        // Takes the next activity intent the screen started; a share must be ACTION_SEND.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("share intent", intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private List<Intent> received(String broadcast) {
        final List<Intent> received = new ArrayList<>();
        // The action carries the package and the screen name, so each screen's manager broadcasts
        // stay apart.
        IntentFilter filter = new IntentFilter(PKG + name + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the rest of the test, and the caller keeps the list it
        // fills.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static Playlist screenPlaylist(Activity activity) throws Exception {
        // Reads the private playlist field declared on the screen class itself; getDeclaredField
        // does not search superclasses.
        Field f = activity.getClass().getDeclaredField("playlist");
        f.setAccessible(true);
        return (Playlist) f.get(activity);
    }

    /** The screen's refresh item (its only MenuItem field). */
    private static MenuItem refreshItem(Activity activity) throws Exception {
        // getDeclaredFields gives no fixed order, so the first MenuItem field found is taken.
        for (Field f : activity.getClass().getDeclaredFields()) {
            if (f.getType() == MenuItem.class) {
                f.setAccessible(true);
                return (MenuItem) f.get(activity);
            }
        }
        throw new AssertionError("no MenuItem field");
    }
}
