/*
 * Shows one fixed set of audio tracks as a list and drives playback through a bound AudioService.
 * The screen owns a Playlist that is either built straight from resource arrays or loaded and
 * expanded by Audio585833_PlaylistManager, whose outcome comes back through local broadcasts.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * unbinds and unregisters each of them, so each visible period has exactly one set. The playlist
 * field is shared by the list adapter, the service and a background cache-sync task, and
 * serviceHoldsPlaylist decides whether buttons, the seek bar and service broadcasts affect the
 * service or only the list. Long-pressing a row offers track info, setting the track as a system
 * sound after the needed permissions, sharing, caching and per-row playback. Shuffle and repeat
 * choices persist in shared preferences and take precedence over the playlist's own modes.
 */
package com.bramemex.gugurbungamp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the transport buttons and as row-click and row-context-menu listener
 * for the AudioListAdapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, both with the adapter position.
 */
public class Audio585833 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
                                                   AudioListAdapter.OnItemContextListener {
  private static boolean initialized = true;

  /**
   * Shared by every instance of the screen; isParentReachable asks it with the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * -1 means not yet resolved; onCreate resolves it once through AppTitle, and both share paths
   * use the resulting text when no track text can be built.
   */
  int appTitleId = -1;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * At most one sync task is kept: syncCache cancels the previous one before starting a new one,
   * and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  private AudioCacheService cacheService;

  /**
   * Set in onStart as soon as the bind is requested, so it can be true before cacheService is
   * assigned; code using the service tests cacheService itself.
   */
  private boolean cacheBound;

  private int toolbarColor;

  /**
   * Sound request (1 ringtone, 2 notification, 3 alarm) and row index kept across the
   * write-settings screen and the storage permission prompt; -1 in either means nothing is
   * pending, and every deny, cancel or finished result resets both.
   */
  private int pendingRequestCode = -1;

  private int pendingTrackIndex = -1;

  /**
   * Mirrors the last text given to setTrackTitle; several branches compare it with the no_track
   * string to decide whether a real title is showing, and it is saved and restored with the
   * instance state.
   */
  private String statusText;

  private View trackInfoView;

  /**
   * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it, and
   * onCreate uses the restored value to pick the playlist load age.
   */
  boolean showingTrackInfo;

  /**
   * Scroll offset of the info dialog's scroll view, captured when state is saved and reapplied by
   * onPrepareDialog once the description has been laid out.
   */
  int trackInfoScrollY;

  /**
   * These six strings feed the sections of the info dialog; onPrepareDialog hides any section
   * whose string is null or empty.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * Item whose info is being fetched: set before showDialog(3), consumed by onPrepareDialog,
   * cleared when the result is shown or the fetch is cancelled, and parcelled into saved state so
   * a recreated screen runs the fetch again.
   */
  AudioItem pendingItem;

  /**
   * The running info fetch; the progress dialog's cancel handler and onDestroy cancel it, and
   * showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask infoTask;

  /**
   * Uri of the last live stream whose fetched page was replaced by empty info; isNewHtml refuses
   * to fetch that uri again, and the value survives recreation through saved state.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable reports the resource arrays need the playlist manager; then
   * the playlist is loaded or expanded asynchronously, saved in onStop and reloaded in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * One-shot request to start the first track, set only on a fresh launch not coming from a
   * notification; whichever of onServiceConnected or refreshAdapter first has both a playlist and
   * a service consumes it.
   */
  private boolean autoPlayPending;

  private boolean configChanging;

  private AudioService audioService;
  /**
   * Becomes true only in onServiceConnected, while bindRequested is set at bindService time;
   * together they keep onStart from binding twice while a connection is still pending and let
   * onStop unbind in either case.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver audioReceiver;

  private MenuItem refreshItem;
  /**
   * Remembers that a refresh spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts it once the item is found, and needRefreshAction decides whether
   * that item stays in the menu.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView titleView;
  private CacheLoader cacheLoader;
  /**
   * Both are recomputed by applyThemeColors: activeColor tints the transport icons, time labels
   * and title, inactiveColor tints the shuffle and repeat icons while those modes are off.
   */
  private int activeColor = ThemeUtils.DEFAULT_ACTIVE_COLOR;
  private int inactiveColor = ThemeUtils.DEFAULT_ACTIVE_COLOR;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  /**
   * Toggled by each blink tick, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Row to play once the service is ready, read from the launch intent's "AutoPlayTrack" extra
   * only on a fresh create; -1 means none, and when set it takes precedence over autoPlayPending.
   */
  private int autoPlayTrack = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;

  /**
   * These four flags and shareOptionEnabled are only read in this class; they decide which
   * context-menu and options-menu entries appear and whether the matching handlers act.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  private boolean shareOptionEnabled = true;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast is reused by showToast so rapid mode changes replace the message instead of
   * queueing one toast per tap.
   */
  private Toast toast = null;

  /**
   * Each tick flips the current-time label between visible and invisible, making the time flash
   * while playback is paused; Paused states start it, and resetBlink stops it and leaves the label
   * visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Called once the bind completes; reconciles the service's playlist with this screen's and then
   * performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
      // The binder carries a reference to the service; the result may be null, which is why each
      // following step tests audioService before use.
      audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
      serviceBound = true;
      // Run first so the seek bar, times and buttons reflect the service state before any
      // auto-play changes it.
      updatePlaybackUi();

      // If the service is already paused on this playlist, the blinking paused time is resumed
      // just as the Paused broadcast would do.
      if (audioService != null && serviceHoldsPlaylist()) {
        AudioService.PlayerState state = audioService.getState();
        if (state == AudioService.PlayerState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      // Three cases: the service holds a non-empty list that is the same playlist, so the screen
      // adopts the service's instance and its current position; it holds another non-empty
      // playlist, which is left alone; or it holds nothing or an empty list, so it is given this
      // screen's playlist.
      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if (svcPlaylist != null && svcPlaylist.size() != 0) {
          if (playlist.isSamePlaylist(svcPlaylist)) {
            playlist = svcPlaylist;
            // Resets the service's start offset to 0 and turns resume off before any play request
            // made from here.
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
        }

        // The explicit track from the launch intent wins over the generic start-at-first request;
        // both flags are cleared so only one play is sent. playTrack hands the service this
        // playlist even when it held another one.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons follow the stored preference first, then the playlist, then the service, as
      // getShuffleMode and getRepeatMode decide.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag is cleared; audioService keeps its last reference, so later code still reaches
    // that object until onDestroy drops it.
    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * Loads the shared cache file first and then merges this screen's own cache file into it, and
   * only then reconciles cache records against files on disk through syncCache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder rawBinder) {
      cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
      cacheBound = true;
      cacheService.loadCache("audio_cache.dat");
      cacheService.mergeCache("Audio585833_cache.dat");
      syncCache();
    }

    // Clearing cacheBound lets the next onStart bind again.
    @Override public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheLoader = null;
    }
  };
  /**
   * Created on the thread that builds the activity, so runnables posted to it change dialogs on
   * that thread's queue after the current callback returns.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshes the seek bar and current time once, then reschedules itself after 1000 ms only while
   * the service reports playing; it stops on pause, on stop, or once onStop has nulled seekBar. A
   * position of -1 is passed to the bar as is but shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  private int displayRotation = -1;

  /**
   * Negative positions, such as an adapter's no-position value, are ignored.
   */
  @Override public final void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio585833_activity_title);
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A swatch of -1 means no toolbar colour was found, so the controls keep their background;
   * recommendedColor is passed on, where -1 again means derive colours from the toolbar theme.
   */
  @Override protected void onToolbarSwatchReady(int swatch, int recommendedColor) {
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(recommendedColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The write-settings screen gives no useful result code, so the permission is checked again; if
   * granted and a sound request is pending, the flow continues to the storage permission step,
   * otherwise the pending request is dropped. Every request code still reaches super.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // returning from the system "modify system settings" screen
      case 50: {
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onClick(View v) {
    if (v != null) {
      final int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the service this screen's playlist and starts the playlist's current row
          // (row 0 when there is no playlist), so this button plays this list even if the service
          // was playing another one.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause and stop go through startService with the service's own action strings, leaving
          // state handling to the service's command path.
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // Unless the service holds this playlist, prev and next only move the highlighted track in
        // the list.
        if (serviceHoldsPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (serviceHoldsPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle flips between its two modes, toasting the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
        // each step.
        Playlist.RepeatMode currentMode = getRepeatMode();
        switch (currentMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  @Override public void onPause() {
    super.onPause();
    // The first fully visible row is stored now so restoreListScroll can return to it when the
    // adapter is filled again.
    saveListScroll();
    configChanging = false;
  }

  /**
   * Only an expandable playlist is refreshed on restart: an EXPANDED status runs the expansion
   * again, a SAVED status reloads the saved copy if it is less than a day old, and other statuses
   * leave the list as it is.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Audio585833_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // Everything saved here is read back in onCreate under the same keys, including the unusual
    // "LastBad7Html" key, so the two must change together.
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll position is captured only while the info dialog is showing; otherwise
    // the last stored offset is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override public void onStart() {
    super.onStart();

    // Read on every start so a preference change made elsewhere is picked up.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binding is requested once per start; BIND_AUTO_CREATE creates the service if needed, and
    // bindRequested lets onStop undo the bind even before onServiceConnected runs.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent audioIntent = new Intent("com.bramemex.gugurbungamp3offline.audio.action.START", null, this,
              AudioService.class);
      audioIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound beside it; cacheConnection then picks the cache files.
    // It is started too, so a download goes on after the last unbind.
    if (!cacheBound) {
      Intent cacheIntent = new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.START", null, this,
              AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      // Set now, so onStop also undoes a bind still waiting for its connection.
      cacheBound = true;
    }

    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so one registration exists per start and stop pair. The broadcasts come through
    // LocalBroadcastManager, so only this process delivers them.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.bramemex.gugurbungamp3offline.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.bramemex.gugurbungamp3offline.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, audioFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.bramemex.gugurbungamp3offline.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter(
              "com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Uses whatever service reference is held at this point; onServiceConnected refreshes the
    // controls again once the bind completes.
    updatePlaybackUi();
  }

  @Override public void onStop() {
    super.onStop();
    // Saving is skipped while the manager is itself saving or expanding, so a save does not
    // overlap that work.
    if (playlistExpandable && !Audio585833_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task reads activity fields from the background, so it is cancelled before the
    // services it uses are unbound.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Both flags are reset so the next onStart binds again. A bind still waiting for its
    // connection is undone too.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Nulling seekBar stops progressUpdater from rescheduling itself, and nulling titleView makes
    // setTrackTitle look the view up again; a running refresh spinner is collapsed while the menu
    // is not visible.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share entry becomes an always-visible toolbar action when enabled and is removed
    // otherwise.
    if (shareOptionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when the playlist can be expanded; a spinner requested before
    // this point is started now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops the references so no late callback acts on a destroyed
   * screen.
   */
  @Override public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // Refresh stores the scroll position and runs a full expansion, which also starts the
        // spinner.
        saveListScroll();
        expandPlaylist();
        consumed = true;
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;

      case R.id.share:
        // Share text comes from the service when it has a prepared track, from the playlist's
        // current row otherwise, and falls back to the app title. For a prepared remote track
        // titled "Song" with uri "u" it becomes the listening_to text for "Song", then a space,
        // then "u".
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
          String songTitle = audioService.getNowPlayingText();
          // The service's placeholder text for no track is not treated as a title.
          if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, songTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppTitle.getText(this, appTitleId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        consumed = true;
        break;

      case R.id.goto_current_track:
        // This entry does not scroll the list; it only shows the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        consumed = true;
        break;
    }

    return consumed || super.onOptionsItemSelected(item);
  }

  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    // Must be set before onStart registers the local receivers.
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio585833_activity_title);

    // The stub is replaced by the music controls layout; with NO_ID as inflated id, the inflated
    // root keeps the id from its own layout, which onToolbarSwatchReady later looks up to colour.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View controls = musicControls.inflate();
      if (controls == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The list uses a fixed-size linear layout; the adapter is attached later by refreshAdapter
    // once a playlist exists.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appTitleId == -1) {
      appTitleId = AppTitle.getResId(this);
    }

    boolean showingInfo = false;
    // A restored pending fetch also counts as showing info, which makes the playlist load below
    // use a max age of 0 instead of one day.
    if (savedState != null) {
      showingInfo = savedState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingItem = savedState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) showingInfo = true;
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // Auto-play extras are honoured only on a fresh create, so a rotation does not start the
      // track again; a launch from the notification suppresses starting the first track.
      autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = savedState == null && !fromNotification;

    // When the manager is not already loading or expanding, the screen either asks it to load the
    // saved copy (expandable case) or builds the playlist right away from the four resource
    // arrays.
    if (!Audio585833_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio585833_track_types, R.array.Audio585833_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Example: on a normal launch maxAge is one day; with the info dialog showing or a fetch
        // restored it is 0.
        long maxAge = !showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistWithMaxAge(maxAge);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same id that expandPlaylist gives its placeholder, so both ways of building the list
        // name the same playlist.
        playlistBuilder.id = "Audio585833/playlist_1";
        playlistBuilder =
            playlistBuilder.addTracks(this, R.array.Audio585833_track_files, R.array.Audio585833_track_titles,
                R.array.Audio585833_track_descriptions, R.array.Audio585833_track_types);

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        playlist = playlistBuilder.build();
        refreshAdapter();
      }
    } else {
      // The manager is busy, so its result will arrive through the playlist receiver; on a fresh
      // start the expandable and refresh flags are computed here, while a restored state already
      // carries them.
      if (savedState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio585833_track_types, R.array.Audio585833_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio585833_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to take colours from the toolbar theme until a swatch arrives.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: id 2 is the track info and id 3 the fetch progress; both are built once and
   * filled in onPrepareDialog each time they are shown.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;

      // track info dialog
      case 2:
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                })

                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;

      // progress dialog shown while the track info is fetched
      case 3:
        {
          ProgressDialog infoDialog = new ProgressDialog(this);
          dialog = infoDialog;
          infoDialog.setMessage(getString(R.string.getting_track_info));
          infoDialog.setIndeterminate(true);
          // Cancelling the progress dialog stops the fetch and removes the dialog so the next
          // showDialog(3) builds a fresh one.
          infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
              if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
              }
            }
          });
        }
        break;
    }

    return dialog;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Each of the artist, album, year, stream and description sections shows its heading,
      // underline and text only when its string is non-empty, and hides all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
          String title;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }

          view.setText(title);
        }

        View artistBar = trackInfoView.findViewById(R.id.artist_heading);
        View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistBar != null) {
            artistBar.setVisibility(View.VISIBLE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoArtist);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistBar != null) {
            artistBar.setVisibility(View.GONE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View albumBar = trackInfoView.findViewById(R.id.album_heading);
        View albumUnderline = trackInfoView.findViewById(R.id.album_line);
        view = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumBar != null) {
            albumBar.setVisibility(View.VISIBLE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoAlbum);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumBar != null) {
            albumBar.setVisibility(View.GONE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View yearBar = trackInfoView.findViewById(R.id.year_heading);
        View yearUnderline = trackInfoView.findViewById(R.id.year_line);
        view = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearBar != null) {
            yearBar.setVisibility(View.VISIBLE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoYear);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearBar != null) {
            yearBar.setVisibility(View.GONE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastBar != null) {
            shoutcastBar.setVisibility(View.VISIBLE);
          }
          if (shoutcastUnderline != null) {
            shoutcastUnderline.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoShoutcast);
            view.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastBar != null) {
            shoutcastBar.setVisibility(View.GONE);
          }
          if (shoutcastUnderline != null) {
            shoutcastUnderline.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }

        View descriptionBar = trackInfoView.findViewById(R.id.description_heading);
        View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
        view = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionBar != null) {
            descriptionBar.setVisibility(View.VISIBLE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setText(trackInfoDescription);
            view.setVisibility(View.VISIBLE);
            final ScrollView scroll =
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // Posted so the restored scroll offset is applied after the description text has
              // been laid out.
              scroll.post(new Runnable() {
                @Override public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionBar != null) {
            descriptionBar.setVisibility(View.GONE);
          }
          if (descriptionUnderline != null) {
            descriptionUnderline.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Preparing the progress dialog is what starts the fetch for pendingItem; the chosen task
      // depends on the item kind and each one ends in showTrackInfo.
      final AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        // Live streams fetch their status page unless this uri is the one recorded in lastBadHtml,
        // in which case empty info is shown at once.
        if (audioItem.type.isLiveStream()) {
          if (isNewHtml(audioItem.uri)) {
            TrackInfoTask.OnTrackInfoTaskDone callback =
                new TrackInfoTask.OnTrackInfoTaskDone() {

                  @Override public void onTrackInfoTaskDone(String html) {
                    ShoutcastInfo info = ShoutcastInfo.parse(html, false);

                    // Parsed info is shown when its status is 0 or the page lacks the phrase
                    // "These features"; otherwise empty info is shown and the uri is recorded so
                    // it is not fetched again.
                    if (info.status == 0 || !info.rawHtml.contains("These features")) {
                      showTrackInfo(audioItem, info);
                    } else {
                      info = ShoutcastInfo.empty();
                      showTrackInfo(audioItem, info);
                      lastBadHtml = audioItem.uri;
                    }
                  }
                };
            MetadataTask metadataTask = new MetadataTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, ShoutcastInfo.empty());
          }
        } else {
          // Non-stream tracks ignore the fetched text; showTrackInfo gets null info, so the dialog
          // shows only the item's title and description.
          final TrackInfoTask.OnTrackInfoTaskDone callback =
              new TrackInfoTask.OnTrackInfoTaskDone() {
                @Override public void onTrackInfoTaskDone(String html) {
                  showTrackInfo(audioItem, null);
                }
              };

          if (audioItem.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            infoTask = assetTask;
            AssetFileDescriptor afd = null;
            try {
              String assetName = audioItem.uri;
              // Asset paths are relative to the playlist folder when it has one: folder "sounds"
              // and uri "a.mp3" open "sounds/a.mp3". Before the list is back (a restored dialog),
              // the asset is not found and the catch below shows the item.
              String assetDir = playlist != null ? playlist.folder : null;
              if (assetDir != null && !"".equals(assetDir)) {
                assetName = assetDir + "/" + assetName;
              }
              afd = getAssets().openFd(assetName);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override public final void run() {
                    removeDialog(3);
                    trackInfoTitle = audioItem.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          } else {
            RemoteTrackTask remoteTask = new RemoteTrackTask(callback);
            infoTask = remoteTask;
            remoteTask.execute(audioItem.uri);
          }
        }
      } else {
        // With no pending item, as after a cancelled fetch, the progress dialog is just removed;
        // the removal is posted because this runs while the dialog is being prepared.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override public final void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the current shuffle and repeat modes each time the menu
   * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();

      if (shuffleMenu != null) {
        Playlist.ShuffleMode state = getShuffleMode();

        int id = state == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;

        MenuItem item = shuffleMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();

      if (repeatMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();

        int id = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }

          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }

          default: {
            break;
          }
        }

        MenuItem item = repeatMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // request codes: 1 ringtone, 2 notification sound, 3 alarm sound
    switch (requestCode) {
      case 1:
        // A grant continues with the track saved in pendingTrackIndex; a denial does nothing
        // further.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Pending values are cleared for every request code, including those passed to super.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request first because the write-settings screen returns through onActivityResult
   * with code 50, where these values are needed again.
   */
  private void showWriteSettingsDialog(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the settings page for this app's own package.
            intent.setData(Uri.parse("package:com.bramemex.gugurbungamp3offline"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface cancelledDialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Both buttons use the same listener, which tells them apart by the which argument; dismissing
   * the dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
    builder.create().show();
  }

  @Override public void onResume() {
    super.onResume();
  }

  /**
   * Before Android M no runtime check for writing system settings exists, so true is returned.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }

    return Settings.System.canWrite(this);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.bramemex.gugurbungamp3offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old one: the service takes the new list only if it held none or held this screen's
        // playlist.
        boolean replaceServicePlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The loaded list's own modes are replaced by the screen's current modes, read before the
        // swap.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist audioPlaylist = Audio585833_PlaylistManager.getCurrentPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;

          playlist.repeatMode = repeat;

          playlist.shuffleMode = shuffle;

          // Runs before the adapter refresh so the new list already carries the service's current
          // row and player state when it is drawn.
          syncPlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // After a load the list is saved again, while the expanded branch below skips this
          // because the expand request asked the manager to save after expanding.
          savePlaylist();

          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          updatePlaybackUi();
          if (audioService != null && serviceHoldsPlaylist()) {
            AudioService.PlayerState state = audioService.getState();
            if (state == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // No usable saved copy, so the list is expanded from the resource arrays instead.
        expandPlaylist();
      } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean replaceServicePlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();

        Playlist audioPlaylist = Audio585833_PlaylistManager.getCurrentPlaylist();
        if (audioPlaylist != null) {
          playlist = audioPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncPlaylist(playlist);

          refreshAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING changes anything
        // here, by stopping the spinner.
        String status = intent.getStringExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every service broadcast is ignored unless the service holds this activity's playlist, so
      // another screen's playback never changes these controls.
      if (!serviceHoldsPlaylist()) {
        return;
      }
      if ("com.bramemex.gugurbungamp3offline.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.STATE");
        // Preparing shows the title and pause button and zeroes the bar; Stopped zeroes everything
        // and blanks a real title; Playing refreshes all controls, which also restarts the
        // progress updater; Paused starts the blinking time.
        switch (AudioService.PlayerState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            resetBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Rows show per-track playback state, so the list is redrawn after each state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.bramemex.gugurbungamp3offline.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.bramemex.gugurbungamp3offline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.bramemex.gugurbungamp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.NOW_PLAYING_TEXT");
        // An empty or null text becomes the no_track placeholder; a text that arrives while the
        // service is stopped and a real title is showing becomes blank instead.
        if (nowPlayingText != null && nowPlayingText.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      if ("com.bramemex.gugurbungamp3offline.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.bramemex.gugurbungamp3offline.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * With -1 the active colour comes from the toolbar theme when that attribute resolves, otherwise
   * the current value stays; any other value is used as is. The inactive colour is then derived
   * from the active one through the same theme, and SRC_IN replaces each icon's colour with the
   * tint.
   */
  private void applyThemeColors(int recommendedColor) {
    if (recommendedColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeColor =
            ThemeUtils.getActiveColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      activeColor = recommendedColor;
    }

    inactiveColor = activeColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveColor =
          ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }

    ImageView prevIcon = (ImageView)findViewById(R.id.prev);
    if (prevIcon != null) {
      prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextIcon = (ImageView)findViewById(R.id.next);
    if (nextIcon != null) {
      nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }


    ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the icon and stores the mode name
   * with a blocking commit; callers pass a null message to change the mode without a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both in the active colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      int color = inactiveColor;
      switch (mode) {
        case OFF: {
          repeatImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }

        case ONE_TRACK: {
          repeatImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }

        case ALL_TRACKS: {
          repeatImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));

          repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }

        default: {
          repeatImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The stored preference is read first; since it defaults to SEQUENTIAL whenever a preferences
   * object is returned, the playlist and service are consulted only when none is.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = readShufflePref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: preference first, defaulting to OFF, then the playlist, then the
   * service.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = readRepeatPref();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.bramemex.gugurbungamp3offline.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode readRepeatPref() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      // The stored name must match a RepeatMode constant, because valueOf throws
      // IllegalArgumentException for any other string.
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(name);
    }
    return result;
  }

  private Playlist.ShuffleMode readShufflePref() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(name);
    }
    return result;
  }

  /**
   * The local list is shuffled first; the service's list is shuffled only if its order differs
   * from the local one or no local list exists. Example: when both hold the same Playlist object,
   * the first shuffle already gives them the same order, so it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
        serviceList.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only switches the tint to the active colour, while SEQUENTIAL also resets the drawable
   * and uses the inactive colour.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      int color = inactiveColor;
      switch (mode) {
        case SHUFFLE: {
          color = activeColor;
          break;
        }

        case SEQUENTIAL: {
          shuffleImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }

        default: {
          shuffleImage.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Moves the playlist's current row first, then acts only if the adapter has an item at that
   * index and a service reference is held: the service gets this playlist and a play intent for
   * the index.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Nulling titleView makes updatePlaybackUi replace the title with the service's
        // now-playing text.
        titleView = null;
        // If the connection had dropped, the play intent is also used to bind again, and
        // onServiceConnected refreshes the controls.
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * True only when a service and a playlist exist and the service's list is the same playlist, as
   * Playlist.isSamePlaylist decides; most controls and all service broadcasts check this first.
   */
  private boolean serviceHoldsPlaylist() {
    return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The seek bar is looked up again on each call because onStop nulls it; with the service on this
   * playlist the bar is enabled and filled from the service, otherwise every control is reset to
   * the idle state.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && serviceHoldsPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // The bar's maximum is the track duration, so progress values are positions in the
          // service's own units; positions of -1 show as "0:00".
          seekBar.setMax(audioService.getDuration());

          // The title is replaced only when none is shown yet or it is the no_track placeholder,
          // so error or status text already showing is kept.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);

          int totalTime = audioService.getDuration();
          timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
          setTotalTimeText(timeText);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        } else {
          seekBar.setProgress(0);
        }

        // The listener is replaced on each call.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override public final void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only when the service holds this playlist. The time
            // label follows the thumb either way.
            if (fromUser && audioService != null) {
              if (serviceHoldsPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows instead of play only when the service is playing this screen's playlist;
    // playback of another list leaves the play button visible.
    boolean displayPauseAndHidePlay = isPlaying && serviceHoldsPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (displayPauseAndHidePlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (displayPauseAndHidePlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Requires currentTimeView to have been looked up already; before that the timer is left
   * running.
   */
  private void resetBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Stores the request before any prompt, because the permission result arrives later in
   * onRequestPermissionsResult. Without storage permission the user either sees an explanation
   * first or gets the system prompt at once; with it the sound is set now and the pending values
   * are cleared.
   */
  private void setSoundWithPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored request code, so the permission result maps back to the right
                // sound type.
                ActivityCompat.requestPermissions(Audio585833.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface cancelledDialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Returns true when no telephony manager is returned or the phone type is anything but
   * PHONE_TYPE_NONE.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Builds the share text from title, artist, album and year, adding the uri for remote items.
   * Example: title "Song", artist "A", no album, year "2000" gives "Song (A, 2000)". Without a
   * title the uri alone is used. The result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String track = "";
    if (audioItem != null) {
      track = audioItem.title;
      if (track != null && track.length() > 0) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        if (artist != null && artist.length() > 0) {
          hasArtist = true;
        }
        if (album != null && album.length() > 0) {
          hasAlbum = true;
        }
        if (year != null && year.length() > 0) {
          hasYear = true;
        }

        if (hasArtist || hasAlbum || hasYear) {
          track += " (";
          if (hasArtist) {
            track += artist;
            if (hasAlbum) {
              track += ", " + album;
            }
            if (hasYear) {
              track += ", " + year;
            }
          } else if (hasAlbum) {
            track += album;
            if (hasYear) {
              track += ", " + year;
            }
          } else if (hasYear) {
            track += year;
          }
          track += ")";
        }

        if (audioItem.isRemote()) {
          if (track.length() > 0) {
            track += " ";
          }
          track += audioItem.uri;
        }

      } else {
        track = audioItem.uri;
        if (track == null || track.length() == 0) {
          track = "";
        }
      }
    }

    return getString(R.string.listening_to, track);
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
   * and a phone radio for ringtones; the first failed check shows its message and ends the call.
   * Otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
   */
  private void setRingtoneFromTrack(int index, int soundType) {
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.bramemex.gugurbungamp3offline.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(ringtoneIntent);

        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException for
   * any other value.
   */
  private String getSoundTypeLabel(int soundType) {
    int resId = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * statusText is updated even when the title view cannot be found, so later comparisons still see
   * the intended text.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * A null uri counts as not new, so no fetch is started for it.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Runs a new CacheSyncTask in place of one still running, once the cache service is bound.
   */
  private void syncCache() {
    if (cacheService != null) {
      if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }

  /**
   * True only when the cache service is bound and a file exists at the path it gives for the
   * non-empty name.
   */
  private boolean isCachedFile(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Info that is null or is the object ShoutcastInfo.empty() returns (compared by reference)
   * yields just the item title and no stream text. Otherwise a non-empty song title is appended
   * after a blank line, e.g. "Radio" and "Tune" give "Radio", an empty line, then "Tune", and five
   * status lines are built. Artist, album and year are always blanked here.
   */
  private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
    String shoutcastText;
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
              ? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
      shoutcastText = new StringBuilder()
              .append(getString(info.status != 0 ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)).append(newline)
              .append(getString(R.string.metadata_current_listeners,
                      info.currentListeners, info.uniqueListeners)).append(newline)
              .append(getString(R.string.metadata_peak_listeners,
                      info.peakListeners)).append(newline)
              .append(getString(R.string.metadata_max_listeners,
                      info.maxListeners)).append(newline)
              .append(getString(R.string.metadata_bitrate,
                      info.bitrate)).toString();
    } else {
      trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
    // Cleared at once so a state save before the posted runnable does not restart the fetch.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      // Posted to the handler so the dialog switch happens on the handler's queue, outside the
      // fetch callback.
      handler.post(new Runnable() {
        @Override public final void run() {
          removeDialog(3);
          fillTrackInfo(audioItem, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * The manager loads the named JSON file if its copy is no older than maxAge and reports through
   * the playlist broadcasts.
   */
  private void loadPlaylistWithMaxAge(long maxAge) {
    Intent loadIntent = new Intent("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.LOAD",
            null, this, Audio585833_PlaylistManager.class);
    loadIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585833_playlist.json");
    loadIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Before expansion starts, the manager is given an empty placeholder playlist carrying this
   * screen's id, owner and modes; the resource arrays and file name go with the intent, and
   * SAVE_AFTER_EXPANDING has the result written to that file.
   */
  private void expandPlaylist() {
    Intent populateIntent = new Intent("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio585833_PlaylistManager.class);

    Playlist.PlaylistBuilder defaultBuilder = new Playlist.PlaylistBuilder(this);
    defaultBuilder.id = "Audio585833/playlist_1";
    defaultBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    defaultBuilder.shuffleMode = getShuffleMode();
    defaultBuilder.repeatMode = getRepeatMode();
    defaultBuilder.ownerClassName = getClass().getName();
    Playlist defaultPlaylist = defaultBuilder.build();
    Audio585833_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio585833_track_files);

    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio585833_track_titles);

    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio585833_track_descriptions);

    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio585833_track_types);

    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585833_playlist.json");
    populateIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(populateIntent);

    startRefreshAnimation();
  }

  /**
   * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
   * starts the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * The manager saves its static current playlist, so it is set to this screen's list before the
   * save is started.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.bramemex.gugurbungamp3offline.Audio585833.PlaylistManager.action.SAVE",
            null, this, Audio585833_PlaylistManager.class);

    saveIntent.putExtra("com.bramemex.gugurbungamp3offline.PlaylistManager.extra.FILENAME", "Audio585833_playlist.json");
    Audio585833_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Attaches or updates the adapter, reconciles the cache, restores the scroll and then consumes
   * any one-shot auto-play. Auto-play starts only when the service is stopped, or paused on
   * another playlist; when it is playing, both flags are still cleared, so the request is dropped.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio585833));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    syncCache();

    restoreListScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused() && !serviceIsSame) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean serviceIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused() && !serviceIsSame) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when no position was stored.
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListScroll() {
    if (layoutManager != null) {
      // When no row is fully visible, row 0 is stored.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);

          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());

            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Gives the service the new playlist while keeping its current position. If the service holds a
   * different object that is another playlist, nothing changes. Otherwise the current row is taken
   * from the service's list when it matches the service's current item, else found in the new list
   * by item and then by uri; the service's state is copied and the new list handed over.
   */
  private void syncPlaylist(Playlist audioPlaylist) {
    if (audioService != null && audioPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.ensureInitialized();
        if (!serviceList.equals(playlist)) {
          if (!serviceList.isSamePlaylist(audioPlaylist)) {
            return;
          }
          // Example: the service list's current row is 3 but the service is playing an item now at
          // row 5 of the new list; the item lookup gives 5, and that becomes the new list's
          // current row.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = audioPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = audioPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (audioPlaylist.isValidIndex(index)) {
            audioPlaylist.setCurrentIndex(index);
          }
        }
        audioPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(audioPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Static so it holds no implicit outer reference; the activity is set by syncCache before
   * execute. It reconciles each track's cache record with files on disk and, when a service is
   * known, with its playback state, returning whether any record changed.
   */
  static final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
    Audio585833 activity;

    @Override protected final void onCancelled() {
    }

    @Override protected final Boolean doInBackground(Void... params) {
      boolean changed = false;

      Playlist playlist = activity.playlist;
      if (playlist != null && activity.cacheService != null) {
        boolean cachingOn = CachePreferences.isCachingEnabled();
        boolean downloadOn = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean serviceIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service holds another playlist, a placeholder empty item is compared instead
          // of the service's item.
          AudioItem serviceItem = serviceIsSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean isSame = item.isSameAs(serviceItem);

              if (activity.cacheService.hasItem(itemUri)) {
                CacheItem cacheItem =
                    activity.cacheService.getItem(itemUri);

                // A record marked cached whose file is gone, or with caching turned off, is marked
                // not downloaded; a DOWNLOADED record not yet marked cached becomes downloaded if
                // its file exists, or NONE otherwise.
                if (cacheItem.cached) {
                  if (!(cachingOn && activity.isCachedFile(cacheItem.localPath))) {
                    activity.cacheService.setDownloaded(itemUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cachingOn && activity.isCachedFile(cacheItem.localPath)) {
                      activity.cacheService.setDownloaded(itemUri, true);
                    } else {
                      activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued records start downloading when auto-download is on and the track is
                // cacheable and not a live stream; playing or streaming records that are not the
                // service's current item of this playlist become STOPPED.
                if (downloadOn && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  if (!serviceIsSame || !isSame) {
                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current item of this playlist gets STREAMING or PLAYING while
              // playing, or PAUSED while paused.
              if (serviceIsSame && isSame) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the file checks run; playback states are left as they are.
          final int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount  && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;

              if (activity.cacheService.hasItem(itemUri)) {
                CacheItem cacheItem =
                    activity.cacheService.getItem(itemUri);

                if (cacheItem.cached) {
                  if (cachingOn && activity.isCachedFile(cacheItem.localPath)) {
                    continue;
                  } else {
                    activity.cacheService.setDownloaded(itemUri, false);
                    changed = true;
                  }

                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (cachingOn && activity.isCachedFile(cacheItem.localPath)) {
                      activity.cacheService.setDownloaded(itemUri, true);
                    } else {
                      activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                }
              }
            }
          }
        }

      }
      return changed;
    }

    @Override protected final void onPostExecute(Boolean result) {
      boolean changed = result;

      // The list is redrawn only if the task was not cancelled and at least one record changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the row position, which onContextItemSelected reads back as the
    // index.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);

        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio.
      if (ringtoneEnabled && hasCellularRadio()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }

      // Groups 11 to 19 are offered only where onContextItemSelected acts on them: the cache
      // actions for remote files that are not live streams, by the record's state; the playback
      // actions by this row's state in the service.
      if (audioItem != null) {
        // current, playing and paused describe only this row as seen by the service holding this
        // playlist, so rows of a list the service is not playing are offered just play.
        boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();

        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          CacheItem.CacheState cacheState = cacheService != null
                  ? cacheService.getItem(audioItem.uri).state : CacheItem.CacheState.NONE;

          // Queued or downloading records offer unqueue; tracks without a cached file (or with no
          // cache service bound) offer download-and-play and queue; cached tracks offer delete.
          if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_unqueue);
          } else if (cacheService == null || !cacheService.hasCachedFile(audioItem.uri)) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_queue);
          } else {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached);
          }
        }

        // A paused row offers resume, an idle row play, a playing row pause, and a playing or
        // paused row also stop and restart.
        if (paused) {
          menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
        } else if (!playing) {
          menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (playing) {
          menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
          menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
          menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the row position set in onCreateItemContextMenu; an id of -1 goes straight
    // to super.
    final int index = item.getItemId();
    if (index != -1) {
      boolean handled = true;
      int group = item.getGroupId();
      switch (group) {
        // track info
        case 6: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Only records the item; showing the progress dialog makes onPrepareDialog start the
              // fetch.
              pendingItem = audioItem;
              showDialog(3);
            }
          }

          break;
        }
        // ringtone
        case 1: {
          if (ringtoneEnabled) {
            // Settings write access comes first; without it the user is sent to the system screen,
            // and the storage permission step follows on return.
            if (canWriteSettings()) {
              setSoundWithPermission(1, index);
            } else {
              showWriteSettingsDialog(1, index);
            }
          }
          break;
        }

        // notification sound
        case 2: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, index);
            } else {
              showWriteSettingsDialog(2, index);
            }
          }

          break;
        }

        // alarm sound
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, index);
            } else {
              showWriteSettingsDialog(3, index);
            }
          }
          break;
        }

        // share
        case 4: {
          if (shareEnabled) {
            Intent shareIntent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText =
                      getString(R.string.listening_to, AppTitle.getText(this, appTitleId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }

        // download the track and start playing it once it is cached
        case 11: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Two separate request codes come from RequestCodes.next because PendingIntents that
              // differ only in extras match and are reused; unique codes keep each download's play
              // target apart.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              // The play intent names the row, playlist id, manager prefix and title, plus a
              // pending reload of the saved playlist, so it can be sent after the download ends
              // without this screen.
              Intent playIntent = new Intent("com.bramemex.gugurbungamp3offline.audio.action.PLAY",
                      null, this, AudioService.class);
              playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
              if (currentPlaylist != null) {
                playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio585833_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.TITLE", title);
              }
              Intent loadIntent = Audio585833_PlaylistManager.createLoadIntent(this, "Audio585833_playlist.json");
              playIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service gets the pending play directly; otherwise a DOWNLOAD
                // intent with autoplay carries it to the service.
                if (cacheService != null) {
                  cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent downloadIntent = new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }

        // download the track without playing it
        case 12: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // With no bound cache service the download is requested by intent with autoplay off.
              if (cacheService == null) {
                Intent cacheIntent =
                    new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.AUTOPLAY", false);
                startService(cacheIntent);
              } else {
                cacheService.download(audioItem.uri);
              }
            }
          }
          break;
        }

        case 13: {
          // Unqueueing needs a bound cache service; with none nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }

        // play the track
        case 14:
        case 15: {
          // Resume and play both go through playTrack, which hands the service this playlist and
          // plays the row.
          playTrack(index);
          break;
        }

        // pause the track if it is the current one
        case 16: {
          // Pause is sent only when the row is the service's current row of this playlist.
          boolean isCurrent =
              audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);

          if (isCurrent) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        }

        // stop the track if it is the current one
        case 17: {
          boolean isCurrent =
              audioService != null
                  && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist())
                  && playlist.isCurrentIndex(index);

          if (isCurrent) {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        }

        // rewind the track to its start
        case 18: {
          // For the service's current row the service seeks to 0 and the cached value is reset to
          // 0; for any other row only the cached value is reset. The list is redrawn after either
          // change.
          if (audioService != null && playlist != null) {
            boolean changed = false;
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);

            if (isCurrent) {
              audioService.startPosition = 0;
              audioService.setResumePlayback(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemValue(playlist.getItemUri(index), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setItemValue(playlist.getItemUri(index), 0);
              changed = true;
            }

            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        // delete the downloaded file
        case 19: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Without a bound cache service the delete is requested by intent.
              if (cacheService == null) {
                Intent deleteIntent =
                    new Intent("com.bramemex.gugurbungamp3offline.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.bramemex.gugurbungamp3offline.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              } else {
                cacheService.deleteFromCache(audioItem.uri);
              }
            }
          }
          break;
        }

        default: {
          handled = false;
          break;
        }
      }
        // Known groups are consumed here; other groups fall through to super.
        if (handled) {
          return true;
        }
    }
    return super.onContextItemSelected(item);
  }
}
