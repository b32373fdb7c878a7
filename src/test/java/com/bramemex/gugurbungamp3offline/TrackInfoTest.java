/*
 * For each audio screen class given by the parameters, checks how the track-info lookup from a
 * row's context menu ends. The cases are file rows (asset and remote), the live row while the
 * server answers and while it does not, cancelling the progress dialog, and recreating the screen
 * around the dialogs. Each test starts the server and a Host, launches the screen and waits for
 * its playlist, picks the group-6 entry through lookUp, and then waits in awaitInfo for dialog 2
 * to show. The dialog is read through section, which also demands that a section's text, heading
 * and line share one visibility, and the screen's private state is read through field by
 * reflection.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For each audio screen: the row context menu's "Track info" entry (group 6) opens the
 * "Getting track info…" progress dialog, whose lookup (asset tags, remote tags, or the live
 * stream's /7.html status line) ends in the info dialog.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist positions the tests use; launch waits until the list holds more than LIVE_ROW
     * items, so all three exist.
     */
    private static final int ASSET_ROW = 0;
    private static final int REMOTE_ROW = 2;
    private static final int LIVE_ROW = 3;
    /**
     * The platform line separator, by which the live test joins the expected title and splits the
     * stream text.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Audio585834 shows the file's tags; Audio585833's fillTrackInfo blanks artist, album and
     * year on every path, so its file tracks show only their title and description.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry holds the test name, the screen class, and the expected artist, album and
        // year for the asset row and then the remote row; null means those three sections must be
        // hidden.
        return Arrays.asList(new Object[][] {
                {Audio585833.class.getSimpleName(), Audio585833.class, null, null},
                {Audio585834.class.getSimpleName(), Audio585834.class,
                        new String[] {"Stand-in Voice", "More Songs Sampler", "2022"},
                        new String[] {"Stub Server", "Remote Sampler", "2019"}}});
    }

    private final Class<? extends Activity> screenClass;
    private final String[] assetTags;
    private final String[] remoteTags;
    private Host host;

    public TrackInfoTest(String name, Class<? extends Activity> screenClass, String[] assetTags, String[] remoteTags) {
        this.screenClass = screenClass;
        this.assetTags = assetTags;
        this.remoteTags = remoteTags;
    }

    @Before
    public void host() throws Exception {
        // Before each test: one test stops the server, and the server that answered may have
        // been another run's, since gone.
        Host.startServer();
        host = new Host();
    }

    @Test
    public void fileTracksShowTheirTitleAndTags() throws Exception {
        // Both file rows are checked in one test, but each on a freshly launched screen.
        for (int row : new int[] {ASSET_ROW, REMOTE_ROW}) {
            // One lookup per screen: Robolectric prepares a managed dialog only when it creates it.
            Activity screen = launch().get();
            // The item is read before the lookup, so its title and description serve as the
            // expected values.
            AudioItem item = listOf(screen).getItem(row);
            lookUp(screen, row);
            // Dialog 3 is the progress dialog; its message must be the getting_track_info string.
            ProgressDialog progress = (ProgressDialog) shadowOf(screen).getDialogById(3);
            assertTrue(progress.isShowing());
            assertEquals(host.app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());

            Dialog info = awaitInfo(screen);
            // The progress dialog was removed (Robolectric's removeDialog only forgets it).
            assertNull(shadowOf(screen).getDialogById(3));
            // For example, on Audio585834 the remote row expects Stub Server, Remote Sampler and
            // 2019; on Audio585833 both arrays are null, so artist, album and year must all be
            // hidden.
            String[] tags = row == ASSET_ROW ? assetTags : remoteTags;
            // The title has no heading or line, so 0 skips those checks.
            assertEquals(item.title, section(info, R.id.title_text, 0, 0));
            assertEquals(tags == null ? null : tags[0], section(info, R.id.artist_text, R.id.artist_heading, R.id.artist_line));
            assertEquals(tags == null ? null : tags[1], section(info, R.id.album_text, R.id.album_heading, R.id.album_line));
            assertEquals(tags == null ? null : tags[2], section(info, R.id.year_text, R.id.year_heading, R.id.year_line));
            // File rows show no stream section.
            assertNull(stream(info));
            assertEquals(item.description, section(info, R.id.description_text, R.id.description_heading, R.id.description_line));
            // Once the info dialog shows, the screen must have dropped its task and pending item.
            assertNull(field(screen, "infoTask"));
            assertNull(field(screen, "pendingItem"));
        }
    }

    @Test
    public void liveStreamShowsTheServersStatusLine() throws Exception {
        Activity screen = launch().get();
        AudioItem live = listOf(screen).getItem(LIVE_ROW);
        // A listener of our own on the stream, so the server counts at least one.
        HttpURLConnection listener = (HttpURLConnection) new URL(Host.SERVER + "live").openConnection();
        try {
            // Reading the response code opens the stream, which is what makes the server count
            // this listener before the lookup asks for the status.
            assertEquals(200, listener.getResponseCode());
            lookUp(screen, LIVE_ROW);
            Dialog info = awaitInfo(screen);
            // What the server reports: listeners,status,peak,max,unique,bitrate,song title.
            String[] status;
            // The \A delimiter reads the whole body as one token; stripping the tags leaves the
            // comma fields, and the limit of 7 keeps any comma in the song title inside the last
            // field.
            try (Scanner in = new Scanner(new URL(Host.SERVER + "7.html").openStream(), "UTF-8")) {
                status = in.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").split(",", 7);
            }

            // The title is the item's title, a blank line, and then the song title from field 6.
            assertEquals(live.title + NL + NL + status[6], section(info, R.id.title_text, 0, 0));
            String[] lines = stream(info).split(NL);
            // Five lines: status, listeners, peak, max and bitrate.
            assertEquals(5, lines.length);
            assertEquals("Online", lines[0]);
            Matcher listeners = Pattern.compile("Listeners: (\\d+) \\((\\d+) unique\\)").matcher(lines[1]);
            assertTrue(lines[1], listeners.matches());
            int current = Integer.parseInt(listeners.group(1));
            int unique = Integer.parseInt(listeners.group(2));
            // Counts are checked as ranges rather than exact values, since other connections to
            // the server also count.
            assertTrue(lines[1], current >= 1 && unique >= 1 && unique <= current);
            Matcher peak = Pattern.compile("Peak listeners: (\\d+)").matcher(lines[2]);
            assertTrue(lines[2], peak.matches());
            assertTrue(lines[2], Integer.parseInt(peak.group(1)) >= current);
            // 32 is the server's default maximum number of listeners.
            assertEquals("Max listeners: 32", lines[3]);
            // Field 5 is the bit rate in kbps.
            assertEquals("Bitrate: " + status[5] + " kbps", lines[4]);
            assertEquals(live.description, section(info, R.id.description_text, R.id.description_heading, R.id.description_line));
            assertNull("a status line is no rejected page", field(screen, "lastBadHtml"));
        } finally {
            // Disconnecting ends this stream connection, after which the server drops it from its
            // count.
            listener.disconnect();
        }
    }

    @Test
    public void streamWhoseServerDoesNotAnswerShowsThePlainTitle() throws Exception {
        Activity screen = launch().get();
        AudioItem live = listOf(screen).getItem(LIVE_ROW);
        // Stopped after launch, so the playlist is already loaded and only the lookup meets the
        // missing server.
        Host.stopServer();
        try {
            // 8765 is the port the server listens on by default.
            if (answers(8765)) {
                // Another run's server, which this run cannot stop: the stream is moved to a port
                // where nothing listens, which the lookup meets the same way.
                live.uri = "http://localhost:" + freePort() + "/live";
            }
            lookUp(screen, LIVE_ROW);
            Dialog info = awaitInfo(screen);

            // With no status line, the title stays plain and neither tags nor the stream section
            // show.
            assertEquals(live.title, section(info, R.id.title_text, 0, 0));
            assertNull(stream(info));
            assertNull(section(info, R.id.artist_text, R.id.artist_heading, R.id.artist_line));
            assertEquals(live.description, section(info, R.id.description_text, R.id.description_heading, R.id.description_line));
            // No page is no rejected page: the stream is asked again next time.
            assertNull(field(screen, "lastBadHtml"));
        } finally {
            // Restarted in finally, so the server runs again whatever the test's outcome.
            Host.startServer();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Activity screen = launch().get();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is held instead of run, so the lookup is still
        // pending when the dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        lookUp(screen, LIVE_ROW);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(screen, "infoTask");
        // infoTask is read by reflection and must be a MetadataTask.
        assertTrue(task instanceof MetadataTask);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());

        // cancel() runs the dialog's cancel listener, as the back key would, before it dismisses
        // the dialog.
        progress.cancel();
        // Dialog posts its cancel and dismiss messages, so the main looper must idle before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(field(screen, "infoTask"));
        assertNull(field(screen, "pendingItem"));

        // The worker reaching the cancelled lookup later opens no info dialog.
        for (Runnable runnable : held) {
            runnable.run();
        }
        host.run(300);
        // Dialog 2, the info dialog, must never have been created.
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(Boolean.FALSE, field(screen, "showingTrackInfo"));
    }

    @Test
    public void infoDialogComesBackAfterTheScreenIsRecreated() throws Exception {
        // The controller is kept so the screen can be recreated later.
        ActivityController<? extends Activity> controller = launch();
        lookUp(controller.get(), LIVE_ROW);
        List<String> shown = contents(awaitInfo(controller.get()));
        // Index 4 is the stream section, which the live row must have shown before the recreate.
        assertNotNull("stream section shown", shown.get(4));

        // recreate saves the state, destroys the screen and builds a new instance from that state.
        controller.recreate();
        Activity again = controller.get();
        host.step();
        // The framework re-shows a managed dialog that was showing (restoreManagedDialogs);
        // Robolectric keeps its dialogs outside Activity's own list, so the host does that step.
        again.showDialog(2);
        Dialog restored = shadowOf(again).getDialogById(2);
        assertTrue(restored.isShowing());
        // The re-shown dialog must hold the same six section values, compared as lists.
        assertEquals(shown, contents(restored));
        // The flag is read on the new instance.
        assertEquals(Boolean.TRUE, field(again, "showingTrackInfo"));
    }

    @Test
    public void lookupShownAgainBeforeTheListIsBackEndsInTheInfoDialog() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        AudioItem asset = listOf(controller.get()).getItem(ASSET_ROW);
        // Every AsyncTask submitted from here on is discarded, so the first lookup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        lookUp(controller.get(), ASSET_ROW);

        controller.recreate();
        Activity again = controller.get();
        // Right after the recreate, the new screen's playlist field is still null.
        assertNull("the list is still loading", listOf(again));
        // The framework prepares the restored progress dialog again (restoreManagedDialogs).
        again.showDialog(3);
        // The info dialog must still arrive, although the first lookup was discarded and the list
        // was not yet back.
        Dialog info = awaitInfo(again);
        assertEquals(asset.title, section(info, R.id.title_text, 0, 0));
        assertEquals(asset.description, section(info, R.id.description_text, R.id.description_heading, R.id.description_line));
    }

    // ---- helpers ----

    private ActivityController<? extends Activity> launch() {
        // The wait needs more than LIVE_ROW items, so rows 0 to 3 are all present.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        Activity screen = controller.get();
        host.until(() -> listOf(screen) != null && listOf(screen).size() > LIVE_ROW);
        return controller;
    }

    /** Picks "Track info" in the row's context menu, as a long press builds it. */
    private void lookUp(Activity screen, int row) {
        // The menu is built outside any view and filled by the screen's own callback for the row,
        // as on a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.OnItemContextListener) screen).onCreateItemContextMenu(menu, row);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            // Group 6 marks the track-info entry; if several entries had it, the last would be
            // taken.
            if (menu.getItem(i).getGroupId() == 6) {
                entry = menu.getItem(i);
            }
        }
        assertNotNull("track info offered", entry);
        // The entry's item id must carry the row position.
        assertEquals(row, entry.getItemId());
        assertEquals("Track info", entry.getTitle().toString());
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(entry));
    }

    private Dialog awaitInfo(Activity screen) {
        // Polls through the host until dialog 2 exists and shows, then looks the dialog up again
        // to return it.
        host.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    /** A section's text, or null when its text (and heading and line, if given) are hidden. */
    private static String section(Dialog dialog, int text, int heading, int line) {
        // text, heading and line are view ids; 0 for heading or line means the section has no such
        // part.
        TextView view = dialog.findViewById(text);
        int visibility = view.getVisibility();
        for (int id : new int[] {heading, line}) {
            if (id != 0) {
                // For example, a hidden artist text with a visible artist heading fails here, so a
                // half-shown section cannot pass as hidden.
                assertEquals("section parts shown together", visibility, dialog.findViewById(id).getVisibility());
            }
        }
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give null.
        return visibility == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String stream(Dialog dialog) {
        return section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line);
    }

    private static List<String> contents(Dialog dialog) {
        // Six sections in a fixed order (title, artist, album, year, stream, description), so two
        // lists compare section by section and index 4 is the stream.
        return Arrays.asList(section(dialog, R.id.title_text, 0, 0),
                section(dialog, R.id.artist_text, R.id.artist_heading, R.id.artist_line),
                section(dialog, R.id.album_text, R.id.album_heading, R.id.album_line),
                section(dialog, R.id.year_text, R.id.year_heading, R.id.year_line),
                stream(dialog),
                section(dialog, R.id.description_text, R.id.description_heading, R.id.description_line));
    }

    private static Playlist listOf(Activity screen) {
        // Read by reflection; launch waits until this is non-null and holds enough items.
        return (Playlist) field(screen, "playlist");
    }

    private static Object field(Activity screen, String name) {
        try {
            // getDeclaredField looks only in the screen's own class, not its superclasses, so each
            // parameterized screen must declare these fields itself.
            Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private static boolean answers(int port) {
        // A successful connect means something listens there; try-with-resources closes the socket
        // at once.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; the socket is closed on return, leaving that
        // port unused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
