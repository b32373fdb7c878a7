/*
 * Runs once for each of the two audio screens. Each test opens a screen through launch, which on
 * first use creates one Host and binds AudioService. launch then waits until the screen's playlist
 * and its RecyclerView adapter agree on a non-empty row count. Actions go through the real views
 * and menu items, and each is followed by host.step() or a host.until wait before the service's
 * state, position and current item are compared with the screen's controls. Time moves only by
 * idling the main looper, and the playlist is read through reflection on the screen's private
 * playlist field.
 */
package com.bramemex.gugurbungamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback on each audio screen, through the screen's own controls and the real
 * AudioService as Host binds and starts it. A fresh screen plays its first row by itself.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * One run per row; the {0} pattern puts the screen class into each run's name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio585833.class}, {Audio585834.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final Class<? extends Activity> otherClass;
    /**
     * Both are set lazily by the first launch in a test, so every screen opened in that test
     * shares one Host and one AudioService.
     */
    private Host host;
    private AudioService service;

    public PlaybackTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
        // The other audio screen, used where a second list must already be playing when this
        // screen opens.
        this.otherClass = screenClass == Audio585833.class ? Audio585834.class : Audio585833.class;
    }

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test in the class; the remote rows' URIs start with Host.SERVER, as
        // the error test checks.
        Host.startServer();
    }

    @Test
    public void rowTapPlaysThatTrack() {
        Activity screen = openPlaying();
        tap(screen, 1);
        awaitPlaying(screen, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTitle(screen, 1);
        assertEquals("0:03", text(screen, R.id.time_total));
    }

    @Test
    public void pauseResumeAndStop() {
        Activity screen = openPlaying();
        // 1200 ms of playback puts the position past the 1000 ms checked below, so resuming can be
        // told apart from a restart at 0.
        advance(1200);
        screen.findViewById(R.id.pause).performClick();
        host.step();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        // A paused track blinks its time.
        advance(600);
        // 600 ms after the pause falls in a hidden phase of the blink; a different blink period
        // would change the visibility seen here.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Play resumes the paused track where it was, it does not start it again.
        screen.findViewById(R.id.play).performClick();
        host.step();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // The position must match where playback paused, within assertNear's 300 ms, so a restart
        // from 0 fails.
        assertNear(pausedAt, service.getCurrentPosition());
        // Reference check: the resumed item is the very object in row 0 of this screen's list.
        assertSame(listOf(screen).getItem(0), service.getCurrentItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Stop must reset the time to 0:00, clear the title and remove the notification with id 1
        // that notification() reads.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.step();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(null, notification());
    }

    @Test
    public void nextAndPreviousWhileThisListPlays() {
        Activity screen = openPlaying();
        screen.findViewById(R.id.next).performClick();
        awaitPlaying(screen, 1);
        assertTitle(screen, 1);
        screen.findViewById(R.id.prev).performClick();
        awaitPlaying(screen, 0);
        assertTitle(screen, 0);
    }

    @Test
    public void nextAndPreviousWhileAnotherListPlays() {
        Activity other = openPlaying(otherClass);
        Playlist otherList = listOf(other);
        AudioItem playing = service.getCurrentItem();
        // This screen opens while the other list plays: it shows its list and leaves the player.
        Activity screen = open(screenClass, null);
        Playlist list = listOf(screen);

        // Only the list's own selection moves (the first press selects a row when none is).
        screen.findViewById(R.id.next).performClick();
        host.step();
        // The first press may only select a row, so the index is read after it and only the moves
        // from there are checked.
        int from = list.getCurrentIndex();
        assertTrue(from >= 0);
        screen.findViewById(R.id.next).performClick();
        host.step();
        assertEquals(from + 1, list.getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        host.step();
        assertEquals(from, list.getCurrentIndex());

        // The service still holds the other screen's Playlist object and item, so moving this
        // list's selection never redirects playback.
        assertSame(otherList, service.getPlaylist());
        assertSame(playing, service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekMovesThePosition() {
        Activity screen = openPlaying();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in ms, so a progress of 2100 is a position of
        // 2100 ms, shown as 0:02.
        assertEquals(Host.TRACK_MS, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The three listener calls mirror a user drag: start, a change marked fromUser, then stop;
        // the position is checked only after the stop.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(2100);
        listener.onProgressChanged(seekBar, 2100, true);
        listener.onStopTrackingTouch(seekBar);
        host.step();
        assertEquals(2100, service.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void eachRepeatModeAtTrackEnd() throws Exception {
        Activity screen = openPlaying();
        Playlist list = listOf(screen);
        int last = list.size() - 1;

        // ONE_TRACK: the track that ended plays again from its start.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(screen, 1);
        awaitPlaying(screen, 1);
        // endTrack idles TRACK_MS + 200 ms, enough to pass the end of a track that started at 0.
        endTrack();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertSame(list.getItem(1), service.getCurrentItem());
        // Under 1000 ms right after the end shows the same row started over instead of moving on.
        assertTrue(service.getCurrentPosition() < 1000);

        // ALL_TRACKS: after the last track (the live stream) the list starts again at the first.
        Host.startServer();  // the server that answered may have been another run's, since gone
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tap(screen, last);
        awaitPlaying(screen, last);
        endTrack();
        // Waits instead of checking at once, since the wrap to row 0 need not be playing yet when
        // endTrack returns.
        host.until(() -> service.isPlaying());
        assertSame(list.getItem(0), service.getCurrentItem());
        assertEquals(0, list.getCurrentIndex());
        assertTitle(screen, 0);

        // OFF: an ended track goes on to the next; after the last one playback stops.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Row 0 is playing after the wrap above; ending it with repeat off must move on to row 1.
        endTrack();
        assertSame(list.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        tap(screen, last);
        awaitPlaying(screen, last);
        // Ending the last row with repeat off leaves the service stopped and the screen showing
        // its play button.
        endTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void sourceThatCannotOpenShowsTheError() {
        Activity screen = openPlaying();
        AudioItem remote = listOf(screen).getItem(2);
        assertTrue(remote.uri.startsWith(Host.SERVER));
        // ShadowMediaPlayer throws this IOException when row 2's URI is set as the data source,
        // which sends playback down its error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.uri), new IOException("refused"));
        tap(screen, 2);
        // Polls until the title shows the error; the exact text is error_unable_to_play formatted
        // with the row's title.
        host.until(() -> text(screen, R.id.track_title).startsWith("Unable"));
        assertEquals(screen.getString(R.string.error_unable_to_play, remote.title), text(screen, R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void notificationReopensTheScreenWithoutPlayingAgain() {
        ActivityController<? extends Activity> first = launch(screenClass, null);
        awaitPlaying(first.get(), 0);
        tap(first.get(), 1);
        awaitPlaying(first.get(), 1);
        Notification shown = notification();
        assertNotNull(shown);
        assertEquals("audio_player", shown.getChannelId());
        // The test reopens the screen with this exact intent later, so its target class and
        // fromNotification extra are checked here first.
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));

        // The user leaves the screen while the track plays, then taps the notification.
        advance(1000);
        // The first screen is destroyed while the service keeps playing; item and position are
        // captured after that, for comparison with the reopened screen.
        first.pause().stop().destroy();
        int position = service.getCurrentPosition();
        AudioItem item = service.getCurrentItem();
        Activity screen = open(screenClass, intent);
        // A 300 ms window in which an unwanted autoplay of row 0 would show; the item and
        // assertNear checks then rule it out.
        host.run(300);
        assertSame(item, service.getCurrentItem());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertNear(position, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceNotAgainWhenTheScreenIsRecreated() {
        // AutoPlayTrack asks for row 1 instead of the first row that a fresh screen plays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = launch(screenClass, intent);
        awaitPlaying(controller.get(), 1);
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        host.step();

        // The recreated screen gets the same intent with AutoPlayTrack again; staying stopped
        // afterwards shows the extra played only once.
        controller.recreate();
        // The new screen's list is waited for first, so a replay would have had its chance within
        // the following 300 ms.
        host.until(() -> listOf(controller.get()) != null && listOf(controller.get()).size() > 0);
        host.run(300);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    // ---- helpers ----

    private Activity openPlaying() {
        return openPlaying(screenClass);
    }

    /** Opens a fresh screen, which plays its first row by itself. */
    private Activity openPlaying(Class<? extends Activity> cls) {
        Activity screen = open(cls, null);
        awaitPlaying(screen, 0);
        return screen;
    }

    private Activity open(Class<? extends Activity> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    private ActivityController<? extends Activity> launch(Class<? extends Activity> cls, Intent intent) {
        // The service is bound once per test, on the first launch, with a null argument; later
        // screens in the same test reuse it.
        if (host == null) {
            host = new Host();
            service = host.service(AudioService.class, null);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity screen = controller.get();
        // Waits until the adapter holds as many rows as the playlist, so taps and row lookups find
        // their ViewHolders.
        host.until(() -> listOf(screen) != null && rows(screen).getAdapter() != null
                && rows(screen).getAdapter().getItemCount() == listOf(screen).size()
                && listOf(screen).size() > 0);
        return controller;
    }

    /** Waits until the service plays row index of this screen's list and the screen shows it. */
    private void awaitPlaying(Activity screen, int index) {
        // Reference equality: the service must hold the very AudioItem of this screen's playlist,
        // not an equal item from another list.
        host.until(() -> service.isPlaying() && listOf(screen).getCurrentIndex() == index
                && service.getCurrentItem() == listOf(screen).getItem(index));
    }

    private void tap(Activity screen, int index) {
        RecyclerView rows = rows(screen);
        // An exact 1080x1920 measure and layout create ViewHolders for the visible rows; without
        // it findViewHolderForAdapterPosition returns null and the click throws.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.step();
    }

    /** Lets the decoder's clock run past the end of the playing track. */
    private void endTrack() {
        advance(Host.TRACK_MS + 200);
        host.step();
    }

    private void advance(long millis) {
        // Idles the main looper for this many ms, which is also what moves playback positions
        // forward and ends tracks in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Where playback went on from (the decoder's clock may step a few ms); a restart would be near 0. */
    private static void assertNear(int expected, int actual) {
        // For example, paused at 1234: 1240 passes, while 1534 and 10 both fail.
        assertTrue(expected + " vs " + actual, actual >= expected && actual < expected + 300);
    }

    private void assertTitle(Activity screen, int index) {
        String shown = text(screen, R.id.track_title);
        assertEquals(service.getNowPlayingText(), shown);
        // The title must equal the service's now-playing text and begin with the row's title, so
        // more text may follow the title.
        assertTrue(shown, shown.startsWith(listOf(screen).getItem(index).title));
    }

    private Notification notification() {
        NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1, or null once it has been cancelled.
        return shadowOf(manager).getNotification(1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView rows(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /** The list the screen shows (read only). */
    private static Playlist listOf(Activity screen) {
        try {
            // getClass() is the screen's concrete class, so the field must be declared there; an
            // inherited field would not be found.
            Field field = screen.getClass().getDeclaredField("playlist");
            field.setAccessible(true);
            return (Playlist) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
