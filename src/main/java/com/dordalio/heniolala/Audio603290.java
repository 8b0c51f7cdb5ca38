/*
 * Runs one audio screen: a track list with player controls that drives a bound playback service
 * and a bound cache service, and talks back and forth with them through local broadcasts. onCreate
 * builds a playlist from resource arrays or, for an expandable playlist, asks the playlist manager
 * service to load or expand it and waits for its broadcast. onStart binds both services and
 * registers the receivers, and onStop undoes all of it. The activity's Playlist object is the
 * shared state: it is handed to the player service and compared with isSameAs, so the controls
 * follow playback only when the service holds this list. Context-menu actions set system sounds
 * through a two-step permission flow, manage offline copies, and fetch track info through a
 * progress dialog and an async lookup.
 */
package com.dordalio.heniolala;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click, track-click and track-menu listener, so the adapter and the
 * control buttons all call back into the methods below.
 */
public class Audio603290 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  // Parent activities
  private static ParentChecker activityHelper = new ParentChecker();
  private static boolean enabled = true;

  // State
  private int appLabelId = -1;
  /**
   * Holds the background colour taken from onToolbarSwatchReady, which is also painted behind the
   * player controls; 0 until a swatch arrives.
   */
  private int toolbarColor = 0;
  /**
   * At most one sync task runs at a time: startCacheSync cancels the old one before starting
   * another, and onStop cancels it outright.
   */
  private CacheSyncTask syncTask;
  /**
   * May be replaced by the service's own instance when the service already holds the same list, or
   * by a list the playlist manager loaded or expanded. Every method here reads it again instead of
   * keeping a copy.
   */
  private Playlist playlist;
  /**
   * Null until playerConnection connects, and cleared again in onDestroy. Almost every control
   * path checks it first and does nothing while it is null.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Set only by playerConnection once the binder arrives; playTrackAt reads it to decide whether
   * it still has to bind.
   */
  private boolean serviceBound = false;
  /**
   * Covers the gap between bindService and onServiceConnected, so that onStart does not bind
   * twice. onStop unbinds when either flag is set.
   */
  private boolean serviceBindRequested = false;
  /**
   * First set from the return value of bindService in onStart, then set again on connect; onStop
   * unbinds only while it is true.
   */
  private boolean cacheBound;
  /**
   * The last text given to setTrackTitle. It is kept even when no title view exists and is saved
   * with the instance state. Several checks compare it with the no_track string to see whether a
   * real title is showing.
   */
  private String statusText;
  /**
   * Every receiver in this class is registered and unregistered through this manager, so they only
   * hear broadcasts sent inside the app.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Created together with the activity, so posted runnables run on the thread that runs the
   * activity. Track info callbacks use it to reach dialogs safely.
   */
  private final Handler handler = new Handler();
  /**
   * Written once in onCreate from the default display.
   */
  private int lastRotation = -1;

  // Track info
  AudioItem pendingItem;
  /**
   * The track info fields below are filled by fillTrackInfo, drawn by onPrepareDialog for dialog
   * 2, and saved and restored with the instance state so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  String trackInfoShoutcast;
  /**
   * Holds a stream URI. isNewHtml returns false when an item's URI equals it, and then the
   * live-stream lookup is skipped. Being volatile, a write from another thread is seen by the main
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * Inflated once in onCreateDialog for dialog 2 and kept so onPrepareDialog and
   * onSaveInstanceState can reach its child views.
   */
  View trackInfoView;
  /**
   * Scroll offset of the track info text. It is captured on save, restored after the dialog lays
   * out, and reset to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * The running info lookup task. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared by showTrackInfo when results arrive.
   */
  TrackInfoTask pendingTask;

  // Preferences
  private PlayerType playerType = PlayerType.STREAM;

  // Media controls / player UI
  private SeekBar seekBar;
  /**
   * The view references below are looked up lazily by their setters. onStop and playTrackAt null
   * titleView, and the next setter call looks it up again.
   */
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * BlinkTimer calls this runnable on each tick while the playlist is paused. With blinkVisible
   * starting false, the first tick hides the time, the next shows it, and so on.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Skips the toggle while the time view has not been looked up yet, so the flag does not flip
      // with nothing on screen.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Flipped after each toggle so the next tick does the opposite.
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Looked up in onCreate and used without a null check in several places, so the layout must
   * contain the recycler.
   */
  protected RecyclerView playlistView;
  /**
   * Also used for saving and restoring the scroll position and for jumping to the current track.
   */
  protected LinearLayoutManager layoutManager;

  // Track list loading / UI
  private boolean needRefreshAction;
  /**
   * Set when the refresh animation is asked for before the refresh menu item exists.
   * onCreateOptionsMenu starts the animation once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Null while the menu is not built or the refresh action is removed; both animation methods
   * check it.
   */
  private MenuItem refreshItem;
  /**
   * Set true when a configuration-change instance is retained and false again in onPause.
   */
  private boolean retainingInstance;

  // Playlist expansion, load, save
  private boolean playlistExpandable;
  /**
   * Set to null when the cache service disconnects.
   */
  private AudioCacheApi trackLoader;
  /**
   * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK and
   * cancel handlers and saved so a recreated activity shows it again.
   */
  boolean showingTrackInfo;

  // Track selection
  private boolean startPlaybackPending;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
   * once, either when the service connects or in refreshList, and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;

  // User preferences
  private int activeIconColor = 0xDFFFFFFF;
  /**
   * Both icon colours are replaced in onCreate by applyToolbarColors, which derives them from the
   * toolbar theme or a swatch.
   */
  private int inactiveIconColor = 0xDFFFFFFF;
  /**
   * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
   * instead of queuing new popups.
   */
  private Toast toast = null;

  // Context menu actions
  private boolean showRingtoneOption = true;
  /**
   * The option flags decide which context-menu entries and share actions appear.
   * onContextItemSelected checks them again before acting.
   */
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * Remembers which sound type was asked for (context-menu group 1, 2 or 3) while a permission
   * prompt or the write-settings screen is open; -1 means nothing is pending.
   */
  private int permissionRequestCode = -1;
  /**
   * The playlist position waiting for the permission result. It is always set and cleared together
   * with permissionRequestCode.
   */
  private int pendingItemId = -1;

  // Receivers
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * A non-null receiver field means that receiver is registered. onStart only registers into null
   * fields and onStop nulls them after unregistering.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Interface for managing AudioService connection.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    // Called once the player service is bound. It adopts or seeds the service's playlist, then
    // starts any playback that was queued before the binding finished.
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      // The service comes out of the binder's serviceRef and is cast directly, so the bound
      // service must be an AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      // Marked before the UI refresh so the rest of the activity treats the binding as live from
      // here on.
      serviceBound = true;

      // Refresh UI state based on service state
      refreshPlayerUi();

      // Blink the time display while this playlist is paused
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        // A paused playlist shows a blinking time display, which the Paused broadcast would
        // otherwise only start on the next state change.
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }

      // Validate object
      if ((playlist != null) && (audioService != null)) {
        // Try to restore reference to current playlist from service
        Playlist servicePlaylist = audioService.getPlaylist();

        // If a playlist exists in the service
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // If it's the same playlist we had before
          if (playlist.isSameAs(servicePlaylist)) {
            // Activate it
            playlist = servicePlaylist;

            // Reset the player
            audioService.startIndex = 0;
            // Once the activity and service share one Playlist instance, the service starts from
            // index 0 without auto-playing, so connecting alone never starts sound.
            audioService.setAutoPlay(false);

            // Update the adapter
            final PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());
            // The adapter is switched to the service's instance so rows show the service's current
            // index and states.
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Pass the playlist loaded in memory to the service
          audioService.setPlaylist(playlist);

          // Reset the player
          audioService.startIndex = 0;
          // The branch above handles a service that already holds a non-empty list. Here the
          // service had none or an empty one, so it is seeded with the activity's list in the same
          // paused, no-autoplay state.
          audioService.setAutoPlay(false);
        }

        // An index from the intent wins over the generic pending flag; both are cleared so the
        // request runs only once. For example, with AutoPlayTrack = 2, track 2 starts and
        // startPlaybackPending is dropped too.
        if (autoPlayTrackIndex >= 0) {
          // Start playback for the track requested by intent
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending) {
          // Start playback
          playTrackAt(0);
          startPlaybackPending = false;
        }
      }

      // Set active icon colors based on service state
      updateShuffleIcon(getShuffleMode());
      // Icons are refreshed after the service is known, since the getters fall back to the
      // service's modes when no playlist exists.
      updateRepeatIcon(getRepeatMode());
    }

    // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      // Lets playTrackAt bind again the next time a track is started.
      serviceBound = false;
    }
  };

  /**
   * Interface for managing CacheService connection.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Runs when the cache service binds. The sync is started only from here or from cache
    // broadcasts, because CacheSyncTask needs cacheService to be non-null.
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder binder) {
      // Taken from the binder's serviceRef and cast the same way as the player service.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // The current cache file is chosen before the merge and the sync below run against it.
      cacheService.setCurrentCache("audio_cache.dat");

      // Check for cached information that needs to be merged in
      cacheService.mergeAndDeleteCache("Audio603290_cache.dat");

      // Bring the tracks' cache states in line with the cache
      startCacheSync();
    }

    // Dropping the bound flag lets onStart bind again later.
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
      cacheBound = false;
      // The loader is cleared together with the connection.
      trackLoader = null;
    }
  };

  /**
   * Update the track title display.
   *
   * @param title
   */
  private void setTrackTitle(final String title) {
    // The text is stored even if the view is missing, so it can still be saved in
    // onSaveInstanceState and restored in onCreate.
    statusText = title;

    // Lookups are lazy because the reference is dropped in onStop and playTrackAt and must be
    // found again in the current layout.
    if (titleView == null) {
      titleView = ((TextView) findViewById(R.id.track_title));
    }

    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Update the total time display.
   *
   * @param time
   */
  private void setTotalTimeText(final String time) {
    // Same lazy lookup as setTrackTitle; a missing view makes the call a no-op.
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Update the current time display.
   *
   * @param time
   */
  private void setCurrentTimeText(final String time) {
    // This view is also the one the blink timer toggles, so both depend on this lookup having run.
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /** Whether the next blink step shows the current time display. */
  private boolean blinkVisible = false;

  /**
   * Stopping the timer alone could leave the time hidden mid-blink, so the view is forced visible
   * again. Nothing happens until the view has been looked up.
   */
  private void stopBlinking() {
    // Stop blinking the current time display
    if ((blinkTimer != null) && (currentTimeView != null)) {
      // Stopped only when the time view is known; otherwise the timer keeps running.
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Check which request we're responding to
    if (requestCode == 50) {
      // Make sure the request was successful
      if (canWriteSettings()) {
        // Reissue original request
        if ((permissionRequestCode != -1) && (pendingItemId != -1)) {
          // Request 50 comes back from the write-settings screen opened by promptWriteSettings.
          // The result code is not used; canWriteSettings is asked again, and when it now passes,
          // the saved sound type and track go through the storage-permission step.
          setSoundWithPermission(permissionRequestCode, pendingItemId);
        }
      }
      else {
        // Clear permissions request
        permissionRequestCode = -1;
        // Permission still missing, so the pending request is dropped and a later menu choice
        // starts over.
        pendingItemId = -1;
      }
    }
    // The base class still sees every result, including request 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Left to the base class; nothing here has to be stopped on back.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.PlaylistAdapter.TrackClickListener#onItemClick(int)
   */
  @Override
  public void onItemClick(final int index) {
    // Validate track object
    if (index < 0) {
      // Negative positions are ignored before any playlist or service state changes.
      return;
    }

    // Start playback for selected track
    playTrackAt(index);

    // The two analytics getters are called after each user-started playback.
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /*
   * (non-Javadoc)
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  @Override
  public void onClick(final View v) {
    // A null view has no id, so it is rejected before getId.
    if (v == null) {
      return;
    }

    // The id decides the action; views that match no branch are ignored.
    final int viewId = v.getId();

    // Start playback for currently selected track
    if (viewId == R.id.play) {
      // Play needs the bound service. It is handed the activity's playlist before the intent so
      // the intent's index refers to that list.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
            audioService.getClass());
        // Plays from the playlist's current index, or 0 when no playlist is loaded.
        playerIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex()
            : 0);
        // Player type 0 is the value every play intent and binding in this activity uses.
        playerIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
        // The command is sent through startService and not a direct call, so the service is kept
        // started even after this activity unbinds.
        startService(playerIntent);

        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    // Temporarily pause the current track
    else if (viewId == R.id.pause) {
      if (audioService != null) {
        // Pause and stop are both sent as service actions; the service's broadcasts later update
        // the buttons.
        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this,
            audioService.getClass());
        startService(playerIntent);
      }
    }
    // Stop the current track completely
    else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(playerIntent);
      }
    }
    // Play the previous track
    else if (viewId == R.id.prev) {
      // If we're currently playing
      if (isPlayingCurrentPlaylist()) {
        // Only while this playlist is playing does the service move to the previous track.
        Intent playerIntent = new Intent(audioService.getPrevAction(), null, this,
            audioService.getClass());
        startService(playerIntent);
      }
      // If we're not currently playing just select the previous track
      else {
        if (playlist != null) {
          // Not playing: only the selection moves, and the list is redrawn to show it; no sound
          // starts.
          playlist.previous();

          final RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    // Play the next track
    else if (viewId == R.id.next) {
      // If we're currently playing
      if (isPlayingCurrentPlaylist()) {
        Intent playerIntent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(playerIntent);
      }
      // If we're not currently playing just select the next track
      else {
        if (playlist != null) {
          // Advancing for the MANUAL reason lets Playlist pick the next track under its own rules,
          // which the shown code doesn't reveal.
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    // Toggle shuffle mode
    else if (viewId == R.id.indicator_shuffle) {
      // Get the current shuffle mode
      Playlist.ShuffleMode mode = getShuffleMode();

      // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
      // with a toast.
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    // Toggle repeat mode
    else if (viewId == R.id.indicator_repeat) {
      // Get the current repeat mode
      Playlist.RepeatMode mode = getRepeatMode();

      // Toggle to the next repeat mode
      switch (mode) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step stores the mode
      // and shows the matching toast.
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * com.dordalio.heniolala.PlaylistAdapter.TrackMenuListener#onCreateItemContextMenu(android.view.ContextMenu, int)
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int track) {
    // Check that we have a playlist loaded
    if ((playlist != null) &&
    // and that the track is valid
        (playlist.isValidIndex(track) == true)) {
      // Get the current track
      AudioItem item = playlist.getItem(track);

      // Set the title of the menu based on the track name
      if (item != null) {
        // The item id is always the track position and the group id picks the action, so
        // onContextItemSelected can tell the track and the action apart. For track 4, every entry
        // has id 4 and groups 6, 1, 2, 3 or 4.
        menu.setHeaderTitle(item.title);
        // Track info (group 6) is offered only when the playlist returns an item for the position.
        menu.add(6, track, 0,
            R.string.audio_context_menu_track_info);
      }
      else {
        // Otherwise set a default title string
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Enable set ringtone menu option only if telephony is available
      if (showRingtoneOption) {
        // Ringtone needs telephony, so devices whose phone type is none never see that entry.
        if (hasTelephony()) {
          menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
        }
      }

      // Notification and alarm sounds are offered on every device.
      if (showNotificationOption) {
        menu.add(2, track, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmOption) {
        menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
      }

      // Shares a "listening to" text for the pressed track, not for the one playing.
      if (showShareOption) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }

      // A remote file can be kept offline: the cache entries onContextItemSelected handles
      if ((item != null) && item.isCacheable()) {
        // Offline actions are added only for items that report themselves as cacheable.
        addCacheMenuEntries(menu, track);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id carries the track position set when the menu was built; -1 means an entry that
    // is not tied to a track and goes to the base class.
    int track = item.getItemId();
    if (track != -1) {
      Intent intent = null;
      // Groups 1 to 3 set a system sound, 4 shares, 6 shows info, 11 to 13 and 19 manage the
      // offline copy, 16 to 18 control the playing track, and 14 and 15 play it.
      switch (item.getGroupId()) {
      case 1:
        if (showRingtoneOption) {
          // Changing a system sound needs the write-settings permission first. If it is missing,
          // the user is sent to the settings screen and the request is resumed in
          // onActivityResult.
          if (canWriteSettings()) {
            // The request code passed on is the menu group, and it later picks the sound type: 1
            // ringtone, 2 notification, 3 alarm.
            setSoundWithPermission(1, track);
          }
          else {
            promptWriteSettings(1, track);
          }
        }
        break;

      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, track);
          }
          else {
            promptWriteSettings(2, track);
          }
        }
        break;

      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, track);
          }
          else {
            promptWriteSettings(3, track);
          }
        }
        break;

      case 4:
        if (showShareOption) {
          // Validate playlist
          if (playlist != null) {
            // Get the selected item
            AudioItem trackItem = playlist.getItem(track);

            // Shares a text for the pressed track. An empty formatted text falls back to the app
            // name, so the chooser never gets an empty message.
            if (trackItem != null) {
              // Format basic intent
              String message = formatNowPlaying(trackItem);

              // If no message was created
              if ((message == null) || (message.length() == 0)) {
                // Create a generic message with just the app name
                message = getString(R.string.listening_to,
                    AppDefaults.getAppName(this, appLabelId));
              }

              // Display share content picker window
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          // The chooser opens only when an intent was built; the error paths above only show a
          // toast.
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 6:
        // Validate playlist
        if (playlist != null) {
          // Get the selected item
          AudioItem trackItem = playlist.getItem(track);

          if (trackItem != null) {
            // The item is kept in a field because the lookup starts in onPrepareDialog, not here.
            pendingItem = trackItem;
            // Shows the progress dialog; its onPrepareDialog starts the info lookup for
            // pendingItem.
            showDialog(3);
          }
        }
        break;

      case 11:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(track);
          if ((trackItem != null) && trackItem.isCacheable()) {
            if (trackItem.type.isLiveStream() == false) {
              // Group 11 downloads the track and then plays it. Each PendingIntent gets a fresh
              // request code, so it does not match an earlier one and carry over stale extras,
              // which PendingIntent reuses when flags are 0.
              int requestCode = RequestCodes.next();

              // Create intent for the player
              Playlist currentList = playlist;
              // The title is read now because the intent will not run until the download finishes.
              String currentTitle = trackItem.title;
              Intent playIntent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this,
                  AudioService.class);
              // The play intent names the track index, playlist id and playlist manager so the
              // service can find the track even after this activity is gone.
              playIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", track);
              playIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
              if (currentList != null) {
                playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", currentList.id);
              }
              playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio603290_PlaylistManager.getActionPrefix());
              if ((currentTitle != null) && !currentTitle.isEmpty()) {
                playIntent.putExtra("com.dordalio.heniolala.extra.TITLE", currentTitle);
              }

              // Create an intent that will cause the playlist to get reloaded
              Intent playlistIntent = Audio603290_PlaylistManager.createLoadIntent(this,
                  "Audio603290_playlist.json");
              // Packed into the play intent so the service can ask the playlist manager to reload
              // the saved playlist file before playing.
              PendingIntent playlistPending = PendingIntent.getService(this,
                  RequestCodes.next(), playlistIntent, 0);
              playIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT", playlistPending);

              // Pass intent into cache service to start if download is successful
              PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestCode, playIntent, 0);
              // A missing PendingIntent leaves the user with an error toast and no download.
              if (pendingIntent != null) {
                // If there's a cache service running
                if (cacheService != null) {
                  // Start downloading with a pending intent to start playing
                  cacheService.download(trackItem.uri, false, true, pendingIntent);
                }
                else {
                  // Start cache service with a download request
                  Intent cacheIntent = new Intent(
                      "com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                      this.getApplicationContext(), AudioCacheService.class);
                  // When the cache service is not bound, it is started with the same URI, autoplay
                  // flag and PendingIntent carried in extras.
                  cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", trackItem.uri);
                  cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                  startService(cacheIntent);
                }

                getEventKey();
                getActivityTitleForAnalytics();
              }
              else {
                Toast
                    .makeText(this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;

      // Group 12 only downloads, without a play intent, and skips live streams just as group 11
      // does.
      case 12:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(track);
          if ((trackItem != null) && trackItem.isCacheable()) {
            if (trackItem.type.isLiveStream() == false) {
              // If there's a cache service running
              if (cacheService != null) {
                // A bound service starts the download directly; otherwise an intent starts the
                // service with AUTOPLAY set to false.
                cacheService.startDownload(trackItem.uri);
              }
              else {
                // Start downloading without a pending intent
                Intent cacheIntent = new Intent(
                    "com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);

                cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", trackItem.uri);
                cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound service; there is no start-service fallback as there is for
        // download and delete.
        if ((playlist != null) && (cacheService != null)) {
          AudioItem trackItem = playlist.getItem(track);

          if (trackItem != null) {
            cacheService.cancelDownload(trackItem.uri);
          }
        }
        break;

      case 19:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(track);
          if (trackItem != null) {
            // If there's a cache service running
            if (cacheService != null) {
              // Group 19 removes the offline copy, either directly or by starting the service with
              // a DELETE action.
              cacheService.deleteCachedFile(trackItem.uri);
            }
            else {
              // Start the cache service with a delete request
              Intent cacheIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", trackItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;

      case 16:
        // Groups 16 and 17 act only when the pressed track is the current one of the playlist the
        // service is playing, so pausing or stopping another row does nothing.
        if ((audioService != null) && (playlist != null)) {
          // If we're currently playing
          if ((isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track))) {
            // The player is reset to start at 0 without auto-play before the command, as the
            // connection handler does.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(playerIntent);
          }
        }
        break;

      case 17:
        if ((audioService != null) && (playlist != null)) {
          // If we're currently playing
          if ((isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track))) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(playerIntent);
          }
        }
        break;

      case 18:
        if ((audioService != null) && (playlist != null)) {
          // Group 18 rewinds the playing track to 0 and records a size of 0 for the track's URI in
          // the cache service. A track that is not playing only gets the size change, and only
          // when the cache service is bound.
          boolean changed = false;

          // If we're currently playing
          if ((isPlayingCurrentPlaylist() && playlist.isCurrentIndex(track))) {
            // Reset the player
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Reset the current song position to 0
            audioService.seekTo(0);

            if (cacheService != null) {
              // Looked up by URI, through playlist.getUri, not through the AudioItem.
              cacheService.setItemSize(playlist.getUri(track), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(track), 0);
            changed = true;
          }

          // The list is redrawn only when something changed, so a missing cache service leaves
          // rows as they are.
          if (changed) {
            // If the adapter has been instantiated
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 14:
      case 15:
        // Groups 14 and 15 both play the pressed track.
        playTrackAt(track);

        getEventKey();
        getActivityTitleForAnalytics();
        break;

      // Unknown groups go to the base class. Every known group returns true even when its checks
      // stopped it from doing anything.
      default:
        return super.onContextItemSelected(item);
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Every later step looks up views, so it has to follow super.onCreate.
    super.onCreate(savedInstanceState);

    // Get the local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set activity title
    setToolbarTitle(R.string.Audio603290_activity_title);

    // Inflate the player controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The controls stub is swapped for the music_controls layout. If it is missing, the controls
      // simply aren't there and each lookup below is null-checked.
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // -1 is View.NO_ID, so the inflated layout keeps the root id from its own XML and does not
        // take the stub's id.
        stub.setInflatedId(-1);
        View v = stub.inflate();
        // If nothing was inflated, the stub is hidden so it takes no space.
        if (v == null) {
          stub.setVisibility(View.GONE);
        }
      }

    // Register click listener for middle playback controls
    if (playButton == null) {
      // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
      // visibility; the other controls only need their listener.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Register click listener for prev / next playback controls
    ImageButton previous = (ImageButton) findViewById(R.id.prev);
    if (previous != null) {
      previous.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton stop = (ImageButton) findViewById(R.id.stop);
    if (stop != null) {
      stop.setOnClickListener(this);
    }

    // Register click listener for shuffle and repeat controls
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // Lookup the recyclerview in activity layout
    playlistView = (RecyclerView) findViewById(R.id.recycler);

    // Optimize the recyclerview size based on the content
    playlistView.setHasFixedSize(true);

    // Register layout manager for recyclerview
    layoutManager = new LinearLayoutManager(this);
    // A vertical linear layout manager, kept in a field so the scroll position can be saved and
    // restored.
    playlistView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      // Looked up once and used when sharing falls back to the app name.
      appLabelId = AppDefaults.getAppLabelId(this);
    }

    // Restore dialog and playlist state
    boolean showingTrackInfo = false;
    // showingTrackInfo above is a local that shadows the field; the field is also set below so
    // later dialog code sees the restored value.
    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      // Check whether the track info dialog was open when we destroyed the activity
      showingTrackInfo = savedInstanceState
          .getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;

      // Restore any dialog state
      lastBadHtml = savedInstanceState
          .getString("LastBad7Html");
      // The keys read here must match the keys written in onSaveInstanceState, including
      // "LastBad7Html".
      pendingItem = (AudioItem) savedInstanceState
          .getParcelable("GettingTrackInfo");
      // A restored pendingItem means an info lookup was under way, which also makes the playlist
      // load below skip its usual 24-hour max age.
      gettingTrackInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0 when the dialog was not open at save time, since the offset is only stored
      // then.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Pushes the restored title to the view and writes statusText again through setTrackTitle.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restore refreshing action state
      startProgressWhenReady = savedInstanceState
          .getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState
          .getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Get intent if relevant
    Intent intent = getIntent();
    // Intent extras are read only on first creation, so a rotation does not replay the auto-play
    // request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Nothing has queued generic playback at creation; only the intent index above can start a
    // track.
    startPlaybackPending = false;

    // Get playlist of tracks
    if (Audio603290_PlaylistManager.isLoading(this) == false) {
      // Checked only when the playlist manager is not already loading. Whether the playlist is
      // expandable comes from the track type and file arrays, and it decides between a managed,
      // cached playlist and one built here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio603290_track_types,
          R.array.Audio603290_track_files);

      if (playlistExpandable) {
        // Expandable playlists get the refresh menu action.
        needRefreshAction = true;

        // Only refresh if no dialogs were being displayed when the activity was destroyed.
        // Otherwise assume the user would expect the data to stay constant.
        long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;

        // Load expanded tracks from cache or expand if needed
        loadPlaylistWithMaxAge(maxAge);
      }
      else {
        // Set up the playlist builder
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The non-expandable path builds the playlist right away. Its folder and id match the ones
        // expandPlaylist uses, so playlists from both paths share the same id.
        builder.folder = "Audio603290/playlist_1";

        // Create a new list of tracks
        Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio603290_track_files,
            R.array.Audio603290_track_titles, R.array.Audio603290_track_descriptions,
            R.array.Audio603290_track_types);
        tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        // The stored shuffle and repeat modes are applied at build time so a fresh list does not
        // reset the user's choices.
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.id = getClass().getName();
        // Built synchronously, then bound to the list by refreshList.
        playlist = tracksBuilder.build();

        // Refresh the view
        refreshList();
      }
    }
    else {
      // If no previous state
      if (savedInstanceState == null) {
        // A load is already running. A fresh start works the flags out again here, while a
        // recreation keeps the values restored from the bundle; the list itself waits for the
        // PLAYLIST_LOADED broadcast.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio603290_track_types,
            R.array.Audio603290_track_files);
        // The refresh action appears only for expandable playlists.
        needRefreshAction = playlistExpandable;
      }

      // Check if refresh in progress
      if (Audio603290_PlaylistManager.isExpanding(this)) {
        // Restore the refresh progress indicator
        startRefreshAnimation();
      }
    }

    // Let the hardware volume controls affect the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The banner ad has to be loaded after the layout
    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Placed after the layout is set, because loadBanner needs the container view.
    AdManager.loadBanner(this, bannerLayout);

    // Get the default display for the device
    Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      // Recorded once from the default display; only this method writes it.
      lastRotation = defaultDisplay.getRotation();
    }

    // Apply the default toolbar colors
    applyToolbarColors(-1);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onCreateDialog(int)
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Dialog 2 is the track info dialog and 3 the progress dialog shown while info is fetched;
    // other ids go to the base class.
    Dialog dialog;
    switch (id) {
    case 2:
      LayoutInflater inflater = LayoutInflater.from(this);
      // Kept in trackInfoView so onPrepareDialog can fill it each time the dialog is shown.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag, so a later recreation does not reopen a dialog
              // the user closed.
              showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          }).create();
      break;

    case 3:
      // An indeterminate spinner shown while pendingTask runs. The task's listener closes it
      // through showTrackInfo.
      ProgressDialog prog = new ProgressDialog(this);
      dialog = prog;
      prog.setMessage(getString(R.string.getting_track_info));
      prog.setIndeterminate(true);
      prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog drops the task and the item, then removes the dialog so the next
          // request builds a fresh one. Nothing is removed when no task is running.
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;

            removeDialog(3);
          }
        }
      });
      break;

    // Ids other than 2 and 3 are built by the base class.
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The menu is inflated in full first, and entries that don't apply are then removed or
    // changed.
    MenuInflater inflater = getMenuInflater();

    // Inflate menu resources
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Show the share icon as a quick action
    if (showShareAction == true) {
      // The share entry is forced into the app bar with its own icon.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // refreshItem is kept only while the refresh action applies. An animation queued earlier
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      // Nulling the reference makes the start and stop animation calls no-ops while the action is
      // absent.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Handed on to the base class's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#onDelayedAdLoad()
   */
  @Override
  public void onDelayedAdLoad() {
    // The banner is reloaded each time the base class asks for a delayed ad load.
    super.onDelayedAdLoad();

    // The banner ad has to be loaded after the layout
    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, bannerLayout);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onDestroy()
   */
  @Override
  public void onDestroy() {
    // Dismiss pending request
    if (pendingTask != null) {
      // A running lookup is cancelled, so its listener does not show dialogs for a destroyed
      // activity.
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    // Only the reference is dropped here; the binding itself was released in onStop.
    audioService = null;

    // Stops the blink timer so no tick runs after destruction.
    blinkTimer.stop();
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Cases that leave handled false also go to the base class.
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.stop: {
      if (audioService != null) {
        Intent playerIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(playerIntent);
      }
      // Stop counts as handled even when the service is not bound.
      handled = true;
    }
      break;

    // The list position is saved before expansion so refreshList can scroll back to it once the
    // new list arrives.
    case R.id.refresh: {
      // Remember the current position before starting the playlist refresh
      saveListPosition();

      // Start the expansion process
      expandPlaylist();

      getEventKey();
      getActivityTitleForAnalytics();

      handled = true;
    }
      break;

    // The shuffle items leave handled false, so the base class also receives them after the mode
    // changes.
    case R.id.shuffle_mode_off: {
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    }
      break;

    case R.id.shuffle_mode_on: {
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
    }
      break;

    // The repeat items change the mode only when a playlist is loaded; otherwise the base class
    // gets the item.
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    }
      break;

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    }
      break;

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    }
      break;

    case R.id.share: {
      // Starts empty so the fallbacks below can tell whether any text was built.
      String message = "";

      // If a track is loaded in the player
      if ((audioService != null) && audioService.hasTrack()) {
        // Get the name of the current track
        String trackName = audioService.getNowPlayingText();

        // The service's now-playing text counts only when it is non-empty and not the no_track
        // placeholder.
        if ((trackName != null) && (trackName.length() > 0)
            && !trackName.equals(getString(R.string.no_track))) {
          message = getString(R.string.listening_to, trackName);
        }

        // Append the track link if applicable
        AudioItem currentItem = audioService.getCurrentItem();
        // Shareable items get their URI appended, separated by a space when text already exists.
        // For example "listening to Song A" becomes "listening to Song A x.mp3".
        if ((currentItem != null) && currentItem.isShareable()) {
          if (message.length() > 0) {
            message += " ";
          }

          // Adds only the URI when no usable now-playing text was found.
          message += currentItem.uri;
        }
      }
      else {
        // If a playlist exists
        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Format basic intent
          message = formatNowPlaying(playlist.getCurrentItem());
        }
      }

      // If no message was created
      if (message.length() == 0) {
        // The last fallback names the app, so the chooser always receives text.
        message = getString(R.string.listening_to,
            AppDefaults.getAppName(this, appLabelId));
      }

      // Display share content picker window
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, message);
      startActivity(intent);
      handled = true;
    }
      break;

    case R.id.goto_current_track: {
      // Scroll to the track the service holds from this playlist, or say there is none
      if (isPlayingCurrentPlaylist() && audioService.hasTrack() && (layoutManager != null)) {
        // Scrolls to the playlist's current index, placing it at the top with offset 0.
        layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
      }
      else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
      }
      // Counts as handled both when it scrolls and when it shows the "no current track" toast.
      handled = true;
    }
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause() {
    // The scroll position and playback state are saved on every pause, so they are there even if
    // the activity is never stopped.
    super.onPause();

    // Save the list position
    saveListPosition();

    // Cleared here; onRetainCustomNonConfigurationInstance sets it again only when the activity is
    // retained.
    retainingInstance = false;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs each time a managed dialog is about to be shown, so dialog 2 is refilled and dialog 3
    // starts a fresh lookup on every show.
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      // Fields are filled only while the flag is set and the view exists; otherwise the dialog
      // keeps whatever it showed last.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView textView = null;

        // An empty title still shows the "no title" text, so the title row never disappears.
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        textView = null;
        // Each optional field has a heading, a divider line and a text view. All three are shown
        // when the value is non-empty and hidden with GONE when it is empty, so no blank rows are
        // left.
        View heading = trackInfoView
            .findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView
            .findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView
            .findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView
            .findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView
            .findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        // The description is the only section with a restored scroll position, since it is the
        // only one inside the scroll view.
        if ((trackInfoDescription != null)
            && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Restore the scroll position
            final ScrollView scroll = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scroll != null) {
              // Posted so the scroll runs after the dialog has laid out the new text; scrolling
              // before layout has nothing to scroll through.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
      break;

    case 3:
      // Dialog 3 starts the lookup for pendingItem. If the item is gone, the dialog is removed in
      // a post.
      if (pendingItem != null) {
        // Check if the item is a live stream
        if (pendingItem.type.isLiveStream() == true) {
          // Verify that this is new data to analyze
          if (isNewHtml(pendingItem.uri) == true) {
            // Cache the current object to ensure it is valid when the task finishes
            final AudioItem item = pendingItem;

            // Create a callback to receive the resulting value from an asynchronous operation
            final ShoutcastInfoTask.Listener callback = new TrackMetadataCallback(this, item);

            // Analyze the stream
            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
            // Stored so the dialog cancel and onDestroy can stop it.
            pendingTask = task;
            // Live streams are looked up by stream URI; the item is fixed in the callback, so a
            // later change to pendingItem cannot change where results go.
            task.execute(new String[] { pendingItem.uri });
          }
          // Otherwise skip right to showing results
          else {
            // Skips the network check and shows the dialog with empty stream metadata.
            showTrackInfo(pendingItem, ShoutcastMetadata.empty());
          }
        }
        // Otherwise check if we have track file details to analyze
        else {
          // Cache the current object to ensure it is valid when the task finishes
          final AudioItem item = pendingItem;

          // Create a callback to receive the resulting value from an asynchronous operation
          final TrackInfoListener callback = new TrackInfoLoadedListener(this, item);

          // If the file is a packaged in our assets
          if (pendingItem.isAsset()) {
            // Analyze the file
            AssetInfoTask task = new AssetInfoTask(callback);
            // Packaged audio is read through an asset file descriptor; files that are not assets
            // go to FileInfoTask by URI.
            pendingTask = task;

            try {
              // Get the path for the asset
              String assetPath = pendingItem.uri;
              // Asset URIs are relative to the playlist folder, which defaults to the same folder
              // the builders use. For folder "Audio603290/playlist_1" and URI "a.mp3" the path is
              // "Audio603290/playlist_1/a.mp3".
              String assetFolder = (playlist != null) ? playlist.folder : "Audio603290/playlist_1";
              // An empty or null folder leaves the URI as the path unchanged.
              if ((assetFolder != null) && !"".equals(assetFolder)) {
                assetPath = assetFolder + "/" + assetPath;
              }

              // Decode the asset's basic info
              task.execute(new AssetFileDescriptor[] { getAssets()
                  .openFd(assetPath) });
            }
            catch (IOException e) {
              // A missing asset clears the lookup state and still shows the dialog with the item's
              // own title and description.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              // Update the main thread
              if (handler != null) {
                // Posted, because the dialog is being prepared right now and cannot be removed
                // from inside onPrepareDialog.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    // Dismiss the dialog
                    removeDialog(3);

                    showTrackInfo(item, ShoutcastMetadata.empty());
                  }
                });
              }
            }
          }
          // Otherwise the file is not an asset
          else {
            // Analyze the file
            FileInfoTask task = new FileInfoTask(callback);
            // Non-asset items are analysed from their URI string.
            pendingTask = task;
            task.execute(new String[] { pendingItem.uri });
          }
        }
      }
      else {
        // No item to look up, so the just-shown progress dialog is removed once preparation
        // returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Dismiss the dialog
              removeDialog(3);
            }
          });
        }
      }
      break;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#onPrepareOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Marks the shuffle submenu item that matches the current mode; any mode other than SEQUENTIAL
    // checks the "on" item.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        MenuItem subItem = submenu
            .findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    // The repeat submenu defaults to the "off" item, and the switch moves the check to single or
    // all.
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem subItem = submenu.findItem(id);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    // The base class can still change the menu afterwards.
    return super.onPrepareOptionsMenu(menu);
  }

  /*
   * (non-Javadoc)
   * @see
   * android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult
   * (int, java.lang.String[], int[])
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 come from setSoundWithPermission and carry the menu group, which is
    // turned into the RingtoneManager type here.
    int soundType = -1;
    switch (requestCode) {
    // If storage permission is granted, the saved track goes on to startSetRingtone; a denial
    // simply ends the request.
    case 1: {
      soundType = RingtoneManager.TYPE_RINGTONE;

      // If permission was granted
      if ((grantResults.length > 0)
          && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // Restart ringtone request
        startSetRingtone(pendingItemId, soundType);
      }
    }
      break;
    case 2: {
      soundType = RingtoneManager.TYPE_NOTIFICATION;

      // If permission was granted
      if ((grantResults.length > 0)
          && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // Restart ringtone request
        startSetRingtone(pendingItemId, soundType);
      }
    }
      break;
    case 3: {
      soundType = RingtoneManager.TYPE_ALARM;

      // If permission was granted
      if ((grantResults.length > 0)
          && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // Restart ringtone request
        startSetRingtone(pendingItemId, soundType);
      }
    }
      break;

    // Codes that are not ours go to the base class.
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Clear permissions request
    permissionRequestCode = -1;
    // Cleared after every result, including other request codes, so a later result never replays
    // an old request.
    pendingItemId = -1;
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRestart()
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are checked again when the user comes back.
    if (playlistExpandable) {
      // Ads are resumed on the same expandable-only path.
      AdManager.resume();

      // Check the state of the playlist cache
      PlaylistStatus currentStatus = Audio603290_PlaylistManager.readStatus(this);
      // The manager's stored status decides: EXPANDED starts a fresh expansion, SAVED reloads the
      // file with the 24-hour max age, and any other status leaves the list as it is.
      if (currentStatus == PlaylistStatus.EXPANDED) {
        // Start the expansion process
        expandPlaylist();
      }
      else if (currentStatus == PlaylistStatus.SAVED) {
        // Load expanded tracks from cache or expand if needed
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // No extra restore here; onCreate already read the bundle.
    super.onRestoreInstanceState(savedInstanceState);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that this instance is being retained across a configuration change; onPause clears the
   * mark again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Indicate that we're retaining the instance
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys written here are read back in onCreate and must stay in step with it.
    super.onSaveInstanceState(savedInstanceState);

    // Save the dialog state variables
    if (pendingItem != null) {
      // Saved only while a lookup is pending. On restore, a non-null item both restarts the lookup
      // and changes the playlist max age.
      savedInstanceState.putParcelable("GettingTrackInfo",
          pendingItem);
    }
    savedInstanceState.putString("LastBad7Html",
        lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo",
        showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise it
    // is not saved and restores as 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle",
        trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum",
        trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist",
        trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear",
        trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast",
        trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription",
        trackInfoDescription);

    // The animation and refresh flags are saved so a recreated activity rebuilds the same menu and
    // animation.
    savedInstanceState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction",
        needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable",
        playlistExpandable);
    // The title text is saved so onCreate can restore it to the view.
    savedInstanceState.putString("StatusText", statusText);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onStart()
   */
  @Override
  public void onStart() {
    // Services are bound and receivers registered on every start and released in onStop, so
    // broadcasts only reach a visible activity.
    super.onStart();

    // Initialize user preferences
    playerType = PodcastPreferences.getPlayerType(this);

    // If we haven't already bound to the service
    if ((serviceBound == false) && !serviceBindRequested) {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // again.
      serviceBindRequested = true;

      // Bind to the players service
      Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not already running.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service
    if (!cacheBound) {
      // A failed bind returns false, which leaves cacheBound false so onStart tries again next
      // time.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register broadcast receiver for cache events
    if (cacheReceiver == null) {
      // Loaded, downloaded and deleted cache events all lead to the same resync.
      IntentFilter filter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
      // Intents must carry the default category to match this filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Register broadcast receiver for player events
    if (audioReceiver == null) {
      // State, text, position, track and error broadcasts from the player all go to
      // AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.ERROR");

      // Specify that we only accept implicit intents
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the receiver and register it
      audioReceiver = new AudioServiceReceiver();

      // Registered right after creation; registration is skipped when the field is already set.
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    // Register broadcast receiver for setting ringtone events
    if (ringtoneReceiver == null) {
      // Listens for ringtone-set results and errors from SetRingtoneService.
      IntentFilter filter = new IntentFilter(
          "com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");

      // Specify that we only accept implicit intents
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the receiver and register it
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register broadcast receiver for playlist load and expand events
    if (playlistReceiver == null) {
      // The playlist manager reports load, save, expand and error results here, which is how a
      // list loaded in the background reaches the screen.
      IntentFilter filter = new IntentFilter("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.ERROR");

      // Specify that we only accept implicit intents
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Create the receiver and register it
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Start the UI in the proper state
    refreshPlayerUi();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Activity#onStop()
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save the playlist data
    if (playlistExpandable) {
      // Expandable playlists are written to disk on stop unless the manager is already saving
      // them.
      if (!Audio603290_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    // Stop any background processing
    if (syncTask != null) {
      // Stopped here because the task reads services that are unbound just below.
      syncTask.cancel(true);
      syncTask = null;
    }

    // Disconnect the activity from the service binding
    if (serviceBound == true || serviceBindRequested) {
      // Unbinds when a bind was only requested too, because bindService was already called; both
      // flags are reset so onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // Disconnect the activity from the cache service and its broadcasts
    if (cacheBound) {
      // The cache binding and its receiver are released together.
      unbindService(cacheConnection);
      cacheBound = false;
    }
    // Each receiver is unregistered and nulled so onStart registers a fresh one.
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Unregister the player BroadcastReceiver
    if (audioReceiver != null) {
      // Once unregistered, no player broadcast touches the views until the next start.
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister the ringtone BroadcastReceiver
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister the playlist BroadcastReceiver
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clear references
    titleView = null;

    // Clear the element references
    seekBar = null;

    // Cancel any active refresh animation
    stopRefreshAnimation();
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#onToolbarSwatchReady(int, int)
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int text) {
    // If we are applying a custom background color
    if (primary != -1) {
      // -1 means no custom colour. Otherwise the colour is kept and painted behind the controls.
      toolbarColor = primary;

      // Apply the same color to the controls below the toolbar if applicable
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      // Looked up by the stub's id, music_controls, and cast to LinearLayout.
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    // Set the text color to be visible against the background
    applyToolbarColors(text);
  }

  /**
   * Load the saved playlist data from a local playlist data file.
   *
   * @param maxAgeMillis The amount of time in milliseconds to allow the cache to persist before
   *          expiring.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    // Asks the playlist manager to load the JSON playlist file; the result comes back as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent playlistIntent = new Intent("com.dordalio.heniolala.Audio603290.PlaylistManager.action.LOAD", null, this,
        Audio603290_PlaylistManager.class);
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603290_playlist.json");
    // Sent as the max-age extra; onCreate passes 0 or 86400000 and onRestart always passes
    // 86400000.
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // Fire and forget: the activity does not wait here.
    startService(playlistIntent);
  }

  /**
   * Overridden with an empty body, so nothing runs when the user leaves the activity.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#getActivityTitleForAnalytics()
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    // The same title string as the toolbar, used for analytics.
    return getString(R.string.Audio603290_activity_title);
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#getActivityTypeForAnalytics()
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#getHandleCustomWindowColor()
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#getParentClassNamesArray()
   */
  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#isDetailActivity()
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#isParentReachable()
   */
  @Override
  protected boolean isParentReachable() {
    // Delegates the parent check to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#isToolbarEnabled()
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.dordalio.heniolala.AndromoActivity#setContentView()
   */
  @Override
  protected void setContentView() {
    // Load the activity layout
    setContentView(R.layout.audio_main);
  }

  /**
   * Update the player UI components based on the audio service state.
   */
  private void refreshPlayerUi() {
      // Looked up afresh on each call. Without a seek bar in the layout nothing below runs,
      // including the button and title updates.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      // Update the seekbar
      if (seekBar != null) {
        // If this playlist is loaded in the service
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
          // Enable seek control in case it's currently disabled
          seekBar.setEnabled(true);

          // If a track is playing or paused
          if (audioService.hasTrack()) {
            // The bar's maximum is the track duration, and progress is set in the same units from
            // getPosition.
            seekBar.setMax(audioService.getDuration());

            // If the track title display isn't initialized or it shows the default status message
            if ((titleView == null)
                || (statusText == null)
                || statusText.equals(getString(R.string.no_track))) {
              // Update the status area with the name of the current track
              setTrackTitle(audioService.getNowPlayingText());
            }

            // Get the current position
            int currentPos = audioService.getPosition();

            // A position of -1 means none is known, so the text stays "0:00" and the bar goes to
            // 0.
            String timeString = "0:00";
            if (currentPos != -1) {
              timeString = TimeFormatter.format(currentPos);

              // Update the seek bar
              seekBar.setProgress(currentPos);
            }
            else {
              // Update the seek bar
              seekBar.setProgress(0);
            }

            // Update the time display
            setCurrentTimeText(timeString);

            // Get total time
            currentPos = audioService.getDuration();

            // The duration is checked for -1 the same way; an unknown duration shows "0:00".
            if (currentPos != -1) {
              timeString = TimeFormatter.format(currentPos);
            }
            else {
              timeString = "0:00";
            }

            // Update the time display
            setTotalTimeText(timeString);

            // If the media player is playing
            if (audioService.isPlaying()) {
              // Update playback progress in one second
              seekBar.postDelayed(progressUpdater, 1000L);
            }
          }
          else {
            // Update the seek bar
            seekBar.setProgress(0);
          }

          // Seek when the user scrubs
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The listener is set again on each refresh. Only user drags seek, and only while this
            // playlist is playing; the time text follows the thumb either way.
            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                boolean fromUser) {
              // Progress changes made in code, such as the updater's, are ignored so they do not
              // cause seeks.
              if (fromUser) {
                if (audioService != null) {
                  // If we're currently playing
                  if (isPlayingCurrentPlaylist()) {
                    // Seek to the new position
                    audioService.seekTo(progress);
                  }

                  // Update the display
                  setCurrentTimeText(TimeFormatter.format(progress));
                }
              }
            }

            // Touch start and stop need no handling; seeking happens on each progress change.
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
          });

          // Update the UI
          updatePlayPauseButtons(((audioService != null) && audioService.isPlaying()));
        }
        else {
          // Shut off seeking until we resume playback
          seekBar.setEnabled(false);

          // Update the seek bar
          seekBar.setProgress(0);

          // Restore the play buttons
          updatePlayPauseButtons(false);

          // Clear the time displays
          setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
          setTrackTitle(getString(R.string.no_track));

          // Stop blinking the current time display
          stopBlinking();

          // Refresh the playlist display
          final RecyclerView.Adapter adapter = playlistView
              .getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
  }

  /**
   * Save the playlist data to a local playlist data file using the playlist manager service.
   */
  private void savePlaylist() {
    // The manager saves the playlist to the file named here.
    Intent intentMessage = new Intent("com.dordalio.heniolala.Audio603290.PlaylistManager.action.SAVE", null, this,
        Audio603290_PlaylistManager.class);
    // Uses the same file name as load and expand, so a save here is what the next load reads.
    intentMessage.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603290_playlist.json");

    // Hand the playlist to the manager
    Audio603290_PlaylistManager.setLoadedPlaylist(playlist);

    // Start the intent to persist the playlist data
    startService(intentMessage);
  }

  /** Runnable that updates the progress bar and currently playing time display. */
  private Runnable progressUpdater = new Runnable() {
    // Reposts itself every 1000 ms while playing. The chain ends once the service is gone, onStop
    // nulls the seek bar, or playback stops.
    @Override
    public void run() {
      // If the service hasn't been destroyed by the system
      if (audioService != null) {
        // If the UI elements haven't been released
        if (seekBar != null) {
          // Get the current position
          int currentPos = audioService.getPosition();

          // Same -1 rule as refreshPlayerUi: an unknown position leaves the time at "0:00".
          String timeString = "0:00";
          if (currentPos != -1) {
            // Update the display
            seekBar.setProgress(currentPos);
            timeString = TimeFormatter.format(currentPos);
          }
          else {
            // Passes the -1 straight to the seek bar.
            seekBar.setProgress(currentPos);
          }

          // Update the time display
          setCurrentTimeText(timeString);

          // If the media player is playing
          if (audioService.isPlaying()) {
            // Update again in one second
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Determine whether the playlist that the audio service is playing is the one currently loaded
   * into the activity display.
   *
   * @return <code>true</code> if the audio service is using the same playlist as displayed in the
   *         activity, <code>false</code> otherwise.
   */
  private boolean isPlayingCurrentPlaylist() {
    // The test used all over the class to decide whether service state belongs to this screen. It
    // needs both objects and compares them with Playlist.isSameAs, so it does not have to be the
    // same instance.
    return (audioService != null) && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Place a toast popup message on the screen. If the message is null or zero-length, no action is
   * taken.
   *
   * @param message The string to display in the toast popup.
   */
  private void showToast(String message) {
    // Null or empty messages show nothing, which lets the menu paths pass null to skip the toast.
    if ((message != null) && (message.length() > 0)) {
      // Created once with empty text and then reused by changing its text.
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
   * Show either the play or the pause button.
   *
   * @param playing <code>true</code> If the player is currently playing and the playlist shown
   *          in the activity is currently loaded, <code>false</code> otherwise.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when the caller says playing and this playlist is the one
    // playing; for example, playing = true with another list loaded still shows play.
    boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Get the appropriate shuffle mode to show in the UI.
   *
   * @return Returns an enum value indicating whether the shuffle mode is SHUFFLE or SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Initialize the shuffle mode
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    // loadSavedShuffleMode falls back to SEQUENTIAL whenever preferences exist, so the playlist
    // and service fallbacks below run only if getPrefs returns null.
    if (mode == null) {
      // Set default
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Read the stored shuffle mode.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    // A stored value that is not a ShuffleMode name makes valueOf throw.
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Set the appropriate shuffle mode to use and show in the UI.
   *
   * @param mode An enum value indicating whether the shuffle mode is SHUFFLE or SEQUENTIAL.
   * @param toast Text to show in a toast when mode is changed.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    // If the playlist has been instantiated
    if (playlist != null) {
      // Update the shuffle mode
      playlist.shuffleMode = mode;

      // Shuffle the tracks when switching to SHUFFLE
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // Turning shuffle on reshuffles the activity's list every time.
        playlist.shuffle();
      }
    }

    // Change the shuffle state in the media player
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist()
        : null;
    // The service's list gets the mode too. It is reshuffled only if its order differs from the
    // activity's list, so a shared instance shuffled just above is not shuffled twice.
    if (servicePlaylist != null) {
      // Synch the shuffle mode on the shared playlist object
      servicePlaylist.shuffleMode = mode;

      // Shuffle the service's playlist if it doesn't match the internal playlist
      if ((mode == Playlist.ShuffleMode.SHUFFLE)
          && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    // The icon is updated even when neither playlist exists, so the button always shows the chosen
    // mode.
    updateShuffleIcon(mode);

    // Store the current state so that it can be loaded in future calls to getShuffleMode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is stored before the next getShuffleMode reads
        // it.
        editor.commit();
      }
    }

    // Display a toast popup
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Update the shuffle mode icon based on the play mode.
   *
   * @param mode
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    // SEQUENTIAL resets the drawable and uses the inactive colour, while SHUFFLE keeps the current
    // drawable and uses the active colour.
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int color;
      switch (mode) {
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveIconColor;
        break;

      case SHUFFLE:
        color = activeIconColor;
        break;

      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Get the appropriate repeat mode to show in the UI.
   *
   * @return Returns an enum value indicating whether the repeat mode is ONE_TRACK, ALL_TRACKS, or
   *         OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Initialize the repeat mode
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    // As with shuffle, the stored value defaults to OFF, so the fallbacks run only without
    // preferences.
    if (mode == null) {
      // Set default
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Read the stored repeat mode.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    // A stored name that is not a RepeatMode makes valueOf throw.
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  /**
   * Set the appropriate repeat mode to use and show in the UI.
   *
   * @param mode An enum value indicating whether the repeat mode is ONE_TRACK, ALL_TRACKS, or OFF.
   * @param toast Text to show in a toast when mode is changed.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    // The service is told through its setter and the activity's list through its field, so both
    // follow the same mode.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // The icon follows even when neither player nor playlist exists yet.
    updateRepeatIcon(mode);

    // Store the current state so that it can be loaded in future calls to getRepeatMode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    // Display a toast popup
    if ((toast != null) && (toast.length() > 0)) {
      showToast(toast);
    }
  }

  /**
   * Update the repeat mode icon based on the play mode.
   *
   * @param mode
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
    // active colour, and ALL_TRACKS the plain icon in the active colour.
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int color;
      switch (mode) {
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveIconColor;
        break;

      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = activeIconColor;
        break;

      // The active colour set after the switch is the filter the icon ends up with.
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = activeIconColor;
        break;

      default:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Show the track info dialog for the given item once the lookup has finished.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
    // Clean up task state
    pendingTask = null;
    // Called by the lookup listeners when results arrive. Task state is cleared at once, and all
    // dialog work is posted to the handler's thread.
    pendingItem = null;

    // Update the main thread
    if (handler != null) {
      // Dialogs may only be touched on the main thread, and this method can be reached from task
      // callbacks.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Dismiss the progress dialog
          removeDialog(3);

          // The fields are filled before showDialog(2), because onPrepareDialog reads them while
          // showing.
          fillTrackInfo(item, metadata);

          // Reset scroller
          trackInfoScrollY = 0;

          // Set dialog state
          showingTrackInfo = true;

          // Display the dialog
          showDialog(2);

          // Runs after the dialog is shown; its result is not used.
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fill the track info fields from the item and its stream metadata.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
    // Metadata counts only when it is not null and not the very object returned by empty(), since
    // the check compares references.
    String shoutcast;

    // If the metadata has relevant data
    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
      // Uses the platform line separator. With item title "Radio" and song title "Song", the title
      // becomes "Radio", two line breaks, then "Song".
      String newline = System.getProperty("line.separator");

      // Format overall track name
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + newline + newline + metadata.getSongTitle() : item.title;

      // The stream block lists status, current and unique listeners, peak, maximum and bitrate,
      // one per line; a status of 0 shows as offline.
      shoutcast = getString(
          metadata.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
          + newline
          + getString(
              R.string.metadata_current_listeners,
              Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
          + newline
          + getString(
              R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.peakListeners))
          + newline
          + getString(
              R.string.metadata_max_listeners,
              Integer.valueOf(metadata.maxListeners))
          + newline
          + getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.bitrate));
    }
    else {
      // Without usable metadata only the item's own title is shown, and the stream section ends up
      // hidden.
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always cleared, so onPrepareDialog hides those three sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    // Set the description
    trackInfoDescription = item.description;
  }

  /**
   * Check whether the given stream URL differs from the one last found to have no useful
   * track info.
   *
   * @param html The stream URL to check.
   */
  private boolean isNewHtml(String html) {
    // A null URL counts as not new, so no lookup starts for it.
    return ((html != null) && !html.equals(lastBadHtml));
  }

  /**
   * Apply the active and inactive colors to the player controls.
   *
   * @param textColor The color to use, or -1 to use the toolbar theme's text color.
   */
  private void applyToolbarColors(int textColor) {
    // If no specific text color has been provided
    if (textColor == -1) {
      // Use default based on toolbar theme
      int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      // -1 asks for the toolbar theme's foreground colour. If the theme attribute does not
      // resolve, the active colour keeps its previous value.
      if (resID != 0) {
        textColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, resID));
        activeIconColor = textColor;
      }
    }
    else {
      // An explicit colour from the swatch becomes the active colour directly.
      activeIconColor = textColor;
    }

    // The inactive colour starts equal to the active one and is dimmed by the theme only when the
    // toolbar theme resolves.
    inactiveIconColor = activeIconColor;

    int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resID != 0) {
      // Derived from the active colour, so the two stay in step when the swatch changes.
      inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, resID),
          activeIconColor);
    }

    // Play, pause, title, times, previous and next use the active colour.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView track = (TextView) findViewById(R.id.track_title);
    if (track != null) {
      track.setTextColor(activeIconColor);
    }
    TextView time = (TextView) findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(activeIconColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
    // later switch them to active for the modes that are on.
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(activeIconColor);
    }
  }

  /**
   * AsyncTask that synchronizes the cache service's track states with the playlist.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    // Object references
    Audio603290 activity;

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      // Becomes true whenever a cache entry is changed, so onPostExecute only redraws when needed.
      boolean cacheUpdated = false;

      // The last cache entry read; reassigned for each track found in the cache.
      CacheItem item = null;

      // Validate object
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        // Get the user's cache settings
        boolean canLoadFromCache = CacheSettings.isCacheEnabled();
        // Both settings are read once per run, so every track in the pass sees the same values.
        boolean canCache = CacheSettings.isAutoDownloadEnabled();

        // If the service is available
        if (activity.audioService != null) {
          // Whether the service is using this playlist
          boolean isSamePlaylist = activity.playlist
              .isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, the current track is an empty item, so no track
          // in this list matches it.
          AudioItem currentTrack = isSamePlaylist ? activity.audioService
              .getCurrentItem() : AudioItem.empty();

          // Iterate over playlist entries, synching with cache metadata
          int trackCount = activity.playlist.size();
          // The loop checks for cancellation on each track, so startCacheSync or onStop can stop a
          // long pass early.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            // Reads the activity's playlist from the background thread; items that come back null
            // are skipped.
            AudioItem playlistItem = activity.playlist.getItem(i);

            if (playlistItem != null) {
              String audioUrl = playlistItem.uri;

              // Worked out once per track and used both for clearing stale play states and for
              // marking the current track.
              boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);

              // If the track is in the cache
              if (activity.cacheService.hasItem(audioUrl)) {
                // Get the track from the cache
                item = activity.cacheService.getCacheItem(audioUrl);
                // Entries marked available lose that mark when loading from cache is off or the
                // file name is empty or not on disk. In each of those cases the copy can't be
                // used.
                if (item.available) {
                  // If the track is cached locally and loading from the cache is enabled
                  boolean localTrackExists = false;
                  // Same test as used elsewhere in the pass: cache loading enabled, a non-empty
                  // file name, and the file present in the cache directory.
                  if ((canLoadFromCache == true) && (activity.cacheService != null)
                      && (item.fileName != null) &&
                      (item.fileName.length() > 0) &&
                      (new File(activity.cacheService.getCacheDirectory(), item.fileName).exists() == true)) {
                    localTrackExists = true;
                  }

                  // Only a change is counted; an available entry whose file exists is left as it
                  // is.
                  if (!localTrackExists) {
                    activity.cacheService.setItemAvailable(audioUrl,
                        false);

                    cacheUpdated = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // If the track is cached locally and loading from the cache is enabled
                  boolean localTrackExists = false;
                  if ((canLoadFromCache == true) && (activity.cacheService != null)
                      && (item.fileName != null) &&
                      (item.fileName.length() > 0) &&
                      (new File(activity.cacheService.getCacheDirectory(), item.fileName).exists() == true)) {
                    localTrackExists = true;
                  }

                  // A DOWNLOADED entry that is not yet available becomes available when its file
                  // exists, or falls back to NONE when it does not. Either way it counts as a
                  // change.
                  if (localTrackExists) {
                    activity.cacheService.setItemAvailable(audioUrl,
                        true);
                  }
                  else {
                    activity.cacheService.setItemState(audioUrl,
                        CacheItem.CacheState.NONE);
                  }

                  cacheUpdated = true;
                }

                // Get current state of the track in the cache
                CacheItem.CacheState state = item.state;

                // If downloads are enabled and the track is still queued
                if (canCache && (state == CacheItem.CacheState.QUEUED)) {
                  // Queued tracks start downloading only when auto-download is on and the item is
                  // cacheable and not a live stream.
                  if (playlistItem.isCacheable() && (playlistItem.type.isLiveStream() == false)) {
                    activity.cacheService.startDownload(playlistItem.uri);
                  }
                }
                // If the track is marked as playing but isn't the current track
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!isSamePlaylist || !isCurrentTrack)) {
                  // PLAYING or STREAMING left on a track that is not the service's current one is
                  // set to STOPPED.
                  activity.cacheService.setItemState(
                      audioUrl, CacheItem.CacheState.STOPPED);

                  cacheUpdated = true;
                }
              }

              // If the service is playing this playlist
              if (isSamePlaylist) {
                // If this is the currently selected playlist item
                if (isCurrentTrack) {
                  // Mark the cache track based on the playback state
                  if (activity.audioService.isPlaying()) {
                    // The current track is marked STREAMING or PLAYING according to the service,
                    // or PAUSED when paused. A stopped current track is left unchanged.
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setItemState(audioUrl,
                          CacheItem.CacheState.STREAMING);
                    }
                    else {
                      activity.cacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                    }

                    cacheUpdated = true;
                  }
                  else if (activity.audioService.isPaused()) {
                    // Paused is checked only when not playing, so one state wins for each track.
                    activity.cacheService.setItemState(audioUrl,
                        CacheItem.CacheState.PAUSED);

                    cacheUpdated = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Iterate over playlist entries, synching with cache metadata
          int trackCount = activity.playlist.size();
          // Without a bound player service only file presence is checked; play states are not
          // touched.
          for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);

            if (playlistItem != null) {
              String audioUrl = playlistItem.uri;

              // If the track is in the cache
              if (activity.cacheService.hasItem(audioUrl)) {
                // Get the track from the cache
                item = activity.cacheService.getCacheItem(audioUrl);

                if (item.available) {
                  // If the track is cached locally and loading from the cache is enabled
                  boolean localTrackExists = false;
                  if ((canLoadFromCache == true) && (activity.cacheService != null)
                      && (item.fileName != null) &&
                      (item.fileName.length() > 0) &&
                      (new File(activity.cacheService.getCacheDirectory(), item.fileName).exists() == true)) {
                    localTrackExists = true;
                  }

                  if (!localTrackExists) {
                    activity.cacheService.setItemAvailable(audioUrl,
                        false);
                  }
                  else {
                    // An available entry with its file present needs no change, so the rest of
                    // this track is skipped without marking an update.
                    continue;
                  }

                  cacheUpdated = true;
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // If the track is cached locally and loading from the cache is enabled
                  boolean localTrackExists = false;
                  if ((canLoadFromCache == true) && (activity.cacheService != null)
                      && (item.fileName != null) &&
                      (item.fileName.length() > 0) &&
                      (new File(activity.cacheService.getCacheDirectory(), item.fileName).exists() == true)) {
                    localTrackExists = true;
                  }

                  if (localTrackExists) {
                    activity.cacheService.setItemAvailable(audioUrl,
                        true);
                  }
                  else {
                    // Same DOWNLOADED handling as when the service is bound.
                    activity.cacheService.setItemState(audioUrl,
                        CacheItem.CacheState.NONE);
                  }

                  cacheUpdated = true;
                }
              }
            }
          }
        }
      }
      // If a loaded playlist exists
      else if (activity.playlist != null) {
        // Without the cache service no entry is touched, and the pass reports no update.
        AudioCacheService cacheService = activity.cacheService;
      }

      // Sent to onPostExecute on the main thread.
      return cacheUpdated;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled() {
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean cacheUpdated) {
      // If the task wasn't cancelled
      if (!isCancelled()) {
        // If there's something to update
        if (cacheUpdated && (activity.playlistView != null)) {
          // Update the track list adapter
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          // The redraw runs on the main thread, only when the task was not cancelled and something
          // changed.
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * BroadcastReceiver to handle state change messages sent from the media player service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Any broadcast is dropped unless the service is playing the playlist shown here, so another
     * list's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // Only handle messages for the playlist shown here
      if (isPlayingCurrentPlaylist() == false) {
        return;
      }

      // If this is a state changed notification
      if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action)) {
        // The state of the player for this specific broadcast
        String stateKey = intent
            .getStringExtra("com.dordalio.heniolala.extra.STATE");
        // The player type extra is read but not used.
        intent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

        // The STATE extra must hold a PlaybackState name; a missing or unknown name makes valueOf
        // throw.
        switch (AudioService.PlaybackState.valueOf(stateKey)) {
        // Preparing shows the pause button at once and resets progress so the last track's time
        // does not stay on screen while the new one loads.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Passing true while preparing shows pause before playback actually begins.
          updatePlayPauseButtons(true);

          // Turn off blinking
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        // Stopped resets progress and the buttons and stops the blink.
        case Stopped:
          // resetProgress finds the seek bar again if onStop released it.
          resetProgress();
          updatePlayPauseButtons(false);

          // Turn off blinking
          stopBlinking();
          // A real title is blanked; the no_track text is left as it is.
          if ((statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        // Playing runs a full refresh, which also restarts the one-second progress updates.
        case Playing:
          refreshPlayerUi();
          updatePlayPauseButtons(true);

          // Turn off blinking
          stopBlinking();
          break;

        // Paused shows play and starts blinking the time.
        case Paused:
          updatePlayPauseButtons(false);

          // Blink the time display while paused
          if (blinkTimer != null) {
            // The blink keeps going until stopBlinking runs on Preparing, Stopped, Playing or a UI
            // refresh with no current playlist.
            blinkTimer.start();
          }
          break;

        default:
          break;
        }

        // Refresh the track list
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        // Each state change redraws the rows so per-track play indicators follow the service.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      // Else if this is a seek position changed notification
      else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action)) {
        // Get the seek value from the broadcast intent
        if (seekBar != null) {
          // Position updates are applied only while the seek bar reference exists; a missing extra
          // gives 0.
          int position = intent
              .getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter
              .format(position));
        }
      }
      // Otherwise if the now playing text changed
      else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Change the status text based on the broadcast message
        String message = intent
            .getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no_track placeholder. When the service is stopped and a real
        // title is shown, the new text is swapped for an empty string, so a stopped player shows a
        // blank title instead of stale text.
        if ((message == null) || (message.length() == 0)) {
          message = getString(R.string.no_track);
        }
        else {
          // For example, in the Stopped state with the title "Song A" showing, an incoming "Song
          // B" is shown as "".
          if ((audioService != null)
              && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null)
              && !statusText.equals(getString(R.string.no_track))) {
            message = "";
          }
        }

        // Update the track title
        setTrackTitle(message);
      }
      // Otherwise if the track changed
      else if ("com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action)) {
      }
      // Otherwise if this is a player error message
      else if ("com.dordalio.heniolala.broadcast.ERROR".equals(action)) {
        // Error text from the service replaces the track title; a missing message changes nothing.
        String message = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");

        if (message != null) {
          // Show the error message in the track title display
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * BroadcastReceiver for messages sent from the cache service
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    // The cache index was loaded, or a file was downloaded or deleted: the tracks are checked again
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every cache event leads to a full resync of track states.
      startCacheSync();
    }
  }

  /**
   * Start a CacheSyncTask over the playlist, replacing one still running.
   */
  private void startCacheSync() {
    // A running pass is cancelled before a new one starts, so only the newest task redraws the
    // list.
    if (syncTask != null) {
      syncTask.cancel(true);
    }
    // An AsyncTask runs only once, so every sync uses a new instance.
    syncTask = new CacheSyncTask();
    // The activity reference must be set before execute, because doInBackground reads every field
    // through it.
    syncTask.activity = this;
    // Runs on the default AsyncTask executor.
    syncTask.execute();
  }

  /**
   * BroadcastReceiver to handle playlist management messages sent from the playlist manager service
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Load, expand and error results from the playlist manager arrive here. The loaded list is
     * taken from the manager's static holder, not from the intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // If the playlist has been loaded
      if ("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Check whether the service has no playlist or the same playlist as shown here
        boolean wasPlaylistSame = (audioService != null)
            && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist));

        // Remember the current playback state settings
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // The user's modes are captured before the playlist is swapped and copied onto the new
        // list, so a reload keeps them.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the loaded playlist
        Playlist newPlaylist = Audio603290_PlaylistManager.getLoadedPlaylist();

        // Validate playlist
        if (newPlaylist != null) {
          // The manager's list becomes the activity's list before it is handed to the service and
          // the adapter.
          playlist = newPlaylist;

          // Restore the repeat / shuffle settings to the new playlist
          playlist.repeatMode = repeatMode;
          // The same capture-and-restore order is used again in the expanded branch.
          playlist.shuffleMode = shuffleMode;

          // Hand the loaded playlist to the service
          syncServicePlaylist(playlist);

          // Update the active playlist
          refreshList();

          // Update shuffle and repeat icons
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // A freshly loaded list is written back through the manager at once.
          savePlaylist();

          // Computed before the swap: when the service had no list, or held the old one, it is
          // given the new list outright with index 0.
          if (wasPlaylistSame) {
            // audioService is not null here, since wasPlaylistSame is only true when it exists.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Clean up UI
          refreshPlayerUi();

          // Blink the time display while this playlist is paused
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
            // Restores the blink for a paused playlist, as the connection handler does.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      // Else if the playlist could not be loaded
      else if ("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start the expansion process
        expandPlaylist();
      }
      // Otherwise if the playlist has been expanded
      else if ("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Check whether the service has no playlist or the same playlist as shown here
        boolean wasPlaylistSame = (audioService != null)
            && ((audioService.getPlaylist() == null)
            || audioService.getPlaylist().isSameAs(playlist));

        // Remember the current playback state settings
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Same capture order as for a load, so an expansion keeps the user's shuffle and repeat
        // modes.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get the expanded playlist
        Playlist newPlaylist = Audio603290_PlaylistManager.getLoadedPlaylist();

        // Validate playlist
        if (newPlaylist != null) {
          // Replace the playlist with the expanded one
          playlist = newPlaylist;

          // Restore the repeat / shuffle settings to the new playlist
          playlist.repeatMode = repeatMode;
          // The expanded list is not saved here; expandPlaylist already asked the manager to save
          // after expanding.
          playlist.shuffleMode = shuffleMode;

          // Hand the expanded playlist to the service
          syncServicePlaylist(playlist);

          // Update the active playlist
          refreshList();

          // Update shuffle and repeat icons
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The refresh animation stops below whether or not a list arrived.
          if (wasPlaylistSame) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Stop the refresh animation
        stopRefreshAnimation();
      }
      // Otherwise the playlist was saved
      else if ("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Intentionally blank
      }
      // Otherwise if this is a playlist error message
      else if ("com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Parse results from service
        String statusString = intent
            .getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");

        // A missing status changes nothing; a status that is not a PlaylistStatus name makes
        // valueOf throw.
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          // Only an expansion error stops the animation; other errors are ignored here.
          switch (status) {
          case ERROR_EXPANDING:
            // Stop the refresh animation
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's set and error broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // The action is compared with both known names; no state or view changes either way.
      if (!"com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dordalio.heniolala.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Pass a newly loaded playlist to the audio service, keeping the service's current track
   * selected where possible.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a new playlist to the service while keeping its current track. A service playing a
    // different list keeps it untouched.
    if ((audioService != null) && (newPlaylist != null)) {
      // Read before any change, so the checks below compare against what the service holds now.
      Playlist servicePlaylist = audioService.getPlaylist();

      // A service with no playlist gets the new one directly below, without any index matching.
      if (servicePlaylist != null) {
        // Must be called before matches, which relies on it.
        Playlist.prepareComparison();

        // Lists that already match need no index repair; the playback state is still copied over
        // below.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            // The service holds a different playlist, so it is left alone and not handed this one.
            return;
          }

          // Find the service's current track within the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if its item is still the service's current item;
          // otherwise the position is searched for in the new list.
          if ((index == -1) || !AudioItem.isSame(
              servicePlaylist.getItem(index),
              audioService.getCurrentItem())) {
            // The service's current item is searched for by identity first, then by URI. For
            // example, a track at index 5 in the old list that now sits at index 3 selects index
            // 3.
            AudioItem current = audioService.getCurrentItem();

            if (current != null) {
              index = newPlaylist.indexOf(current);

              // Fall back to matching by URI
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              // With no current item there is nothing to match, so the selection is left as it is.
              index = -1;
            }
          }

          // Restore selection
          if (newPlaylist.isValidIndex(index)) {
            // An index that is not valid (including -1) leaves the new list's selection unchanged.
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state, so saveListPosition records the
        // right state.
        newPlaylist.playbackState = audioService.getState();
      }

      // Reached for a service with an empty playlist slot and for a service that held this same
      // list.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Stop the UI animation of the refresh button in the app bar.
   */
  private void stopRefreshAnimation() {
    // Collapsing the refresh item's action view ends the animation; nothing happens while the item
    // is missing.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Also drops any queued start, so a later onCreateOptionsMenu does not restart it.
    startProgressWhenReady = false;
  }

  /**
   * Start the UI animation of the refresh button in the app bar, or remember to start it once the
   * menu item is available.
   */
  private void startRefreshAnimation() {
    // Expanding the item's action view shows the progress animation; while the menu is not built,
    // the request is remembered.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      // onCreateOptionsMenu looks at this flag and starts the animation once the item exists.
      startProgressWhenReady = true;
    }
  }

  /**
   * Expand the current playlist asynchronously through the playlist manager service.
   */
  private void expandPlaylist() {
    // Rebuilds the list from the resource arrays through the playlist manager service; the result
    // comes back as PLAYLIST_EXPANDED.
    Intent playlistIntent = new Intent("com.dordalio.heniolala.Audio603290.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio603290_PlaylistManager.class);

    // Before the request, the manager is seeded with an empty list carrying the folder, expand
    // policy, modes and class-name id, which match the directly built playlist.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio603290/playlist_1";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // Set through the static holder, so the manager must read it when it handles the EXPAND
    // intent.
    Audio603290_PlaylistManager.setLoadedPlaylist(builder.build());

    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio603290_track_files);
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio603290_track_titles);
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio603290_track_descriptions);
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio603290_track_types);
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME",
        "Audio603290_playlist.json");
    // The expanded list is saved to the same JSON file, so the next load uses it.
    playlistIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The animation starts right after the request and stops on PLAYLIST_EXPANDED or an expansion
    // error.
    startService(playlistIntent);

    // Start the refresh animation
    startRefreshAnimation();
  }

  /**
   * Load the track list with the current playlist data and start any pending playback.
   */
  private void refreshList() {
    // Without the list view nothing is bound and no pending playback runs.
    if (playlistView == null) {
      return;
    }

    // The adapter is created once, with this activity as click and menu listener, and later only
    // has its playlist swapped.
    if (playlistView.getAdapter() == null) {
      // Create the adapter that displays the available tracks
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603290);
      playlistView.setAdapter(adapter);
    }
    else {
      // Reuses the adapter so the RecyclerView keeps its state.
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the list position
    restoreListPosition();

    // Pending playback needs both a playlist and a bound service; otherwise the requests stay for
    // the connection handler.
    if ((playlist != null) && (audioService != null)) {
      // If a track was requested by intent
      if (autoPlayTrackIndex >= 0) {
        // An intent index plays only when the service is stopped, or paused on another list, so it
        // never cuts off this list's own paused track. For example, index 2 with the service
        // paused on this list is dropped without playing.
        boolean wasPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !wasPlaylistSame)) {
          playTrackAt(autoPlayTrackIndex);
        }

        // The index is cleared whether or not playback started.
        autoPlayTrackIndex = -1;
      }
      else {
        // Returns before the flag is reset; with nothing pending, the flag is already false.
        if (!startPlaybackPending) {
          return;
        }

        // The generic request uses the same stopped-or-paused-elsewhere rule but always starts at
        // track 0.
        boolean wasPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !wasPlaylistSame)) {
          playTrackAt(0);
        }
      }

      // Reached only after a request was handled, so one request never plays twice.
      startPlaybackPending = false;
    }
  }

  /**
   * Play the track at the specified track position.
   *
   * @param index Position of the track to start playback of.
   */
  private void playTrackAt(int index) {
    // Set the current track
    if (playlist != null) {
      // The selection moves even when nothing will play, so the row shows as selected.
      playlist.setCurrentIndex(index);
    }

    // Get the track details being requested to play
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    // The item comes from the adapter at the same position, so playback needs the adapter to exist
    // and to return an item there.
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

    // Validate track object
    if (item != null) {
      // Load track into player service
      if (audioService != null) {
        // The service gets this playlist and the explicit index in the intent, with auto-play off
        // and a start index of 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        // Start playing the new track
        Intent serviceIntent = new Intent(
            audioService.getPlayAction(), null, this, audioService.getClass());
        // The intent carries only the index; the playlist was already given to the service
        // directly.
        serviceIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", index);
        startService(serviceIntent);

        // Clear the title
        titleView = null;

        // Perform fresh service binding if needed
        if (!serviceBound) {
          // A service that is not bound yet is bound with the same intent, and the UI catches up
          // when onServiceConnected runs.
          serviceBindRequested = true;

          // Bind to the players service
          bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          // Restore UI state for service
          refreshPlayerUi();
        }
      }
    }
  }

  /**
   * Get the preferences that store the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs() {
    // A shared preferences file under a fixed name, which holds the PLAYLIST_MODE and REPEAT_MODE
    // keys; mode 0 is MODE_PRIVATE.
    return getSharedPreferences("com.dordalio.heniolala.AudioActivity", 0);
  }

  /**
   * Scroll the track list to the stored position.
   */
  private void restoreListPosition() {
    // getPreferences is private to this activity, so the list position is kept apart from the
    // shared mode file.
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null) {
      // Defaults to the top row when nothing is saved yet.
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Store the track list position and the playlist state.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      // Saves the first fully visible row; -1 (none fully visible) is stored as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      // Position, playback state and current index are written together with commit, so they are
      // on disk before onPause returns.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // Playback state and current index are saved only when a playlist exists; the scroll
            // position is saved always.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reset the seek bar and the current time display.
   */
  private void resetProgress() {
    // Looks the seek bar up again if onStop released it, so a Stopped broadcast after a restart
    // still resets it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Check whether the external storage is available.
   *
   * @return <code>true</code> if the external storage available, <code>false</code> otherwise.
   */
  static private boolean isExternalStorageMounted() {
    // Sound files need mounted external storage; startSetRingtone checks this first.
    return Environment.MEDIA_MOUNTED.equals(Environment
        .getExternalStorageState());
  }

  /**
   * Set a track as a default system sound using the ringtone service.
   *
   * @param position Position of the track in the playlist.
   * @param type Type of the default sound. Can be one of the following:
   *          {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_ALARM},
   *          {@link RingtoneManager#TYPE_NOTIFICATION}.
   */
  private void startSetRingtone(int position, int type) {
    // Checks in order: storage mounted, playlist present, valid item, not a live stream, and
    // telephony for ringtones. Each failure shows its own toast.
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          // A live stream can't become a system sound; the toast names the sound type through
          // getSoundTypeName.
          if (item.type.isLiveStream() == true) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
          else {
            // Only the ringtone needs telephony; notification and alarm sounds work without it.
            if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // The item, the playlist folder for asset paths, and the RingtoneManager type go to
              // SetRingtoneService, which reports back by broadcast.
              Intent profileIntent = new Intent(this, SetRingtoneService.class);
              profileIntent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", item);
              profileIntent
                  .putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              profileIntent
                  .putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", type);
              startService(profileIntent);
            }
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Get the default sound name.
   *
   * @param type Type of the default sound. Can be one of the following:
   *          {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_ALARM},
   *          {@link RingtoneManager#TYPE_NOTIFICATION}.
   * @return Localized name of the selected default sound.
   */
  private String getSoundTypeName(int type) {
    // Maps a RingtoneManager type to its localized name for toasts.
    int resID;

    switch (type) {
    case RingtoneManager.TYPE_ALARM:
      resID = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      resID = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      resID = R.string.ringtone;
      break;
    default:
      // Only the three sound types are accepted; the callers here never pass anything else.
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resID);
  }

  /**
   * Format a string used to tell the user what song is playing.
   *
   * @param item The playlist entry to get the name and details from.
   * @return A string containing the track name and its details.
   */
  private String formatNowPlaying(AudioItem item) {
    // Stays empty when there is no item, or when both title and URI are empty; then the caller's
    // fallback applies.
    String subject = "";
    if (item != null) {
      String name = item.title;
      if ((name != null) && (name.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        // Determine whether we need to put the extended info together
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Non-empty artist, album and year go in brackets after the title, separated by commas.
        // For example title "Song", artist "A", album "B" gives "Song (A, B)", and album "B" alone
        // gives "Song (B)".
        if (hasArtist || hasAlbum || hasYear) {
          // Format the artist and album structure to display
          name += " (";
          if (hasArtist) {
            name += artist;
            if (hasAlbum) {
              name += ", " + album;
              if (hasYear) {
                name += ", " + year;
              }
            }
            else if (hasYear) {
              name += ", " + year;
            }
          }
          else if (hasAlbum) {
            name += album;
            if (hasYear) {
              name += ", " + year;
            }
          }
          else if (hasYear) {
            name += year;
          }
          name += ")";
        }

        // Append the track link if applicable
        if (item.isShareable()) {
          // Shareable items get their URI appended after a space.
          if (name.length() > 0) {
            name += " ";
          }

          name += item.uri;
        }

        // Titled items use the built name; items without a title fall back to the bare URI.
        subject = name;
      }
      else {
        // Fall back to the track URI
        if ((item.uri != null) && (item.uri.length() > 0)) {
          subject = item.uri;
        }
      }
    }

    // Non-empty text is wrapped in the listening_to string; an empty one is returned as is so
    // callers can detect it.
    return subject.length() > 0 ? getString(R.string.listening_to, subject) : subject;
  }

  /**
   * Set a track as a default sound, requesting the external storage permission first if needed.
   *
   * @param requestCode Context menu group of the requested sound type.
   * @param position Position of the track in the playlist.
   */
  private void setSoundWithPermission(int requestCode, int position) {
    // Set permissions request
    permissionRequestCode = requestCode;
    // The request is stored before any prompt, because the dialog listener and
    // onRequestPermissionsResult read these fields later.
    pendingItemId = position;

    // Check whether we can write to external storage
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Check whether we should display a dialog explaining why we need write access
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When a rationale is due, the permission request goes out only if the user confirms; any
        // other button or a cancel clears the pending request.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The request code used here is read from the field when the button is pressed,
                  // so it is the group stored above.
                  ActivityCompat.requestPermissions(Audio603290.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      permissionRequestCode);
                  break;
                default:
                  // Clear permissions request
                  permissionRequestCode = -1;
                  pendingItemId = -1;
                  break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Clear permissions request
                permissionRequestCode = -1;
                pendingItemId = -1;
              }
            });
      }
      else {
        // Without a rationale the system prompt is shown directly, and its answer arrives in
        // onRequestPermissionsResult under this group code.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else {
      // Start request
      switch (requestCode) {
      // With the permission already granted, groups 1, 2 and 3 map to ringtone, notification and
      // alarm, and the request runs at once.
      case 1:
        startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }

      // Clear permissions request
      permissionRequestCode = -1;
      // Cleared after the direct path as well, so no stale request remains.
      pendingItemId = -1;
    }
  }

  /**
   * Prompt user to enable the system write settings permission.
   */
  private void promptWriteSettings(final int requestCode, final int position) {
    // Set the permission request code
    permissionRequestCode = requestCode;
    // Saved before opening the settings screen; onActivityResult reads both values when it returns
    // under request 50.
    pendingItemId = position;

    // The user confirms first. Only the positive button opens the settings screen, and every other
    // outcome clears the request.
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the system screen for this app's write-settings permission.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.dordalio.heniolala"));
              // Request 50 is the code onActivityResult checks for.
              startActivityForResult(intent, 50);
              break;
            default:
              // Clear permissions request
              permissionRequestCode = -1;
              pendingItemId = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Clear permissions request
            permissionRequestCode = -1;
            pendingItemId = -1;
          }
        });
  }

  /**
   * Show an ok / cancel dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves both buttons and tells them apart by the which argument;
    // cancel by back or outside touch goes to the cancel listener.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);

    // Built and shown at once; no reference is kept.
    builder.create().show();
  }

  /**
   * Determine whether the app may modify system settings.
   *
   * @return <code>true</code> if write settings are enabled, <code>false</code> otherwise.
   */
  private boolean canWriteSettings() {
    // Below API 23 the permission is granted with the app, so true is returned without asking.
    boolean permitted = true;

    // From API 23 on, the system's canWrite decides.
    if (Build.VERSION.SDK_INT >= 23) {
      permitted = Settings.System.canWrite(this);
    }

    return permitted;
  }

  /**
   * Check whether or not the current device includes telephony.
   *
   * @return <code>true</code> if telephony is available, <code>false</code> otherwise.
   */
  private boolean hasTelephony() {
    // Defaults to true, so a missing telephony manager still counts as having telephony.
    boolean available = true;

    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      // Only a phone type of none marks the device as lacking telephony.
      if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        available = false;
      }
    }

    return available;
  }

  /**
   * Return the event key name for this activity type.
   */
  private static String getEventKey() {
    // Always "audio_event": the lowercased type name plus a suffix.
    return "Audio".toLowerCase() + "_event";
  }
}
