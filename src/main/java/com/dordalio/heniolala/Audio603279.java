/*
 * Shows one playlist of audio tracks and drives a bound playback service, a bound cache service
 * and a playlist-manager service, all of which report back through local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks the manager to load a saved
 * JSON copy or expand the arrays; the manager's broadcasts then install the result and sync it
 * into the playback service. onStart binds the playback service and registers four receivers, and
 * onStop undoes both, so the broadcast-driven UI updates only run while the screen is started.
 * Shuffle and repeat modes live in shared preferences and are pushed into both the local and the
 * service playlist. Each row's context menu can set a system sound (through write-settings and
 * storage permission steps), share, cache, control playback or open a track info dialog filled by
 * background tasks.
 */
package com.dordalio.heniolala;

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
 * Serves as the click listener for the player buttons and as both the row-click and the row
 * context-menu listener of PlaylistAdapter; refreshPlaylistView passes this activity in all three
 * roles when it creates the adapter.
 */
public class Audio603279 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  /**
   * Launch-intent extra holding a track index to play. onCreate reads it only when there is no
   * saved state, so a recreated screen does not play the track a second time.
   */
  private static final String EXTRA_TRACK = "AutoPlayTrack";

  /**
   * Ids for the managed dialogs: onCreateDialog builds each one, onPrepareDialog fills it on each
   * showDialog call. DIALOG_WORKING is the spinner shown while track info is fetched;
   * DIALOG_TRACK_INFO replaces it once the data is ready.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_WORKING = 3;
  /**
   * These three values are both the requestType kept in pendingRequestType and the request code
   * passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which
   * system sound to set from the code alone.
   */
  private static final int RINGTONE_REQ_ID = 1;
  private static final int NOTIFICATION_SOUND_REQ_ID = 2;
  private static final int ALARM_SOUND_REQ_ID = 3;

  /**
   * Context menu group ids. The item id of each entry is the track position (see
   * onCreateItemContextMenu).
   */
  private static final int RINGTONE_MENU_BUTTON = 1;
  private static final int NOTIFICATION_SOUND_MENU_BUTTON = 2;
  private static final int ALARM_SOUND_MENU_BUTTON = 3;
  private static final int SHARE_AUDIO_MENU_BUTTON = 4;
  /**
   * TRACK_INFO_MENU_BUTTON is tested before the switch in onContextItemSelected, so it is handled
   * on its own path; each group id must differ from the others for that switch to route correctly.
   */
  private static final int TRACK_INFO_MENU_BUTTON = 6;
  private static final int CACHE_MENU_BUTTON = 11;
  private static final int AUDIO_CACHE_ALT_MENU_BUTTON = 12;
  private static final int CANCEL_DOWNLOAD_MENU_BUTTON = 13;
  private static final int INSTANT_PLAY_MENU_BUTTON = 14;
  private static final int INSTANT_PLAY_ALT_MENU_BUTTON = 15;
  private static final int PAUSE_MENU_BUTTON = 16;
  private static final int STOP_MENU_BUTTON = 17;
  private static final int RESET_POSITION_MENU_BUTTON = 18;
  private static final int UNCACHE_MENU_BUTTON = 19;

  /**
   * Bundle keys for the track info dialog; onSaveInstanceState writes them and onCreate reads them
   * back so an open dialog or a fetch in progress survives recreation.
   */
  private static final String STATE_PENDING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";

  /**
   * Holds refreshPending, so a refresh spinner requested before recreation is started again once
   * onCreateOptionsMenu has created the refresh item.
   */
  private static final String STATE_PROGRESS_ON = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Runtime permission checked and requested in checkStorageAndSetSound before a track is copied
   * for use as a system sound.
   */
  private static final String REQ_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
  /**
   * Request code for the system write-settings screen opened by requestWriteSettings;
   * onActivityResult matches it to resume the pending sound request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE = 50;

  /**
   * Shared preferences file for the shuffle and repeat modes. It is separate from
   * getPreferences(MODE_PRIVATE), which holds the list position, playback state and current track
   * written by saveListPosition.
   */
  private static final String PREFS_NAME = "com.dordalio.heniolala.AudioActivity";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * These three keys are written by saveListPosition into the activity's own preferences;
   * restoreListPosition reads only the list index back.
   */
  private static final String PREF_PLAYLIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * One checker shared by every instance of this screen; isParentReachable asks it whether the
   * parent activity can be reached.
   */
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; most methods test it for null first, since
   * user actions and broadcasts can arrive before the binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The latest cache reconciliation task; each cache broadcast replaces it, and onStop cancels it
   * so its onPostExecute skips the list redraw.
   */
  private CacheSyncTask cacheTask;
  /**
   * The custom view of the track info dialog, inflated once in onCreateDialog and filled from the
   * trackInfo* fields each time onPrepareDialog runs.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the dialog's ScrollView; taken in onSaveInstanceState and reapplied by a
   * posted scrollTo in onPrepareDialog, and reset to 0 for each new item in showTrackInfo.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. Non-null means a fetch is outstanding: it is saved as a
   * Parcelable and, after recreation, makes onCreate treat the track info dialog as still in
   * progress.
   */
  AudioItem pendingItem;
  /**
   * The running info task, kept so onDestroy or cancelling the working dialog can stop it;
   * showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask pendingTask;
  /**
   * The first stream URI whose metadata query failed; isNewHtml compares against it to skip
   * querying that URI again. Declared volatile so a write made on another thread is seen by the UI
   * thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays need expanding through the playlist manager; it decides whether
   * onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 as soon as both the playlist and the service are available; consumed
   * by onServiceConnected or refreshPlaylistView, whichever finds both ready.
   */
  private boolean pendingAutoPlay;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshItem is the toolbar refresh item, present only when needsRefreshAction is set.
   * refreshPending records that the spinner was requested while the item did not exist yet.
   */
  private MenuItem refreshItem;
  private boolean refreshPending;
  private boolean needsRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate looks the id up once through AppDefaults and share text
   * reuses it for the app name fallback.
   */
  int appLabelId = -1;
  /**
   * Track index and sound type held across the permission dialogs and the write-settings screen;
   * -1 in either means no request is waiting.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is set when the connection reports in; bindPending covers the span from
   * bindService to that callback. onStart binds only when both are false, and onStop unbinds when
   * either is true.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Toggled on each blink tick so the current-time label alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the looper of the thread that constructs the activity; results of background info
   * tasks are posted through it so dialog calls run on that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launch intent, or -1 for none. It is cleared after first use, in
   * onServiceConnected or in refreshPlaylistView.
   */
  private int autoPlayTrack = -1;

  /**
   * Sets up the audio service connection and deals with changes in the server
   * connection status.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName argClassName, IBinder argService)
    {
      // The binder carries a reference to the service object; the code below tolerates a null
      // result from it, since every use of audioService is guarded.
      audioService = (AudioService) ((ServiceBinder) argService).serviceRef.get();

      serviceBound = true;
      // The player UI is refreshed before the playlists are reconciled, so the seek bar and title
      // show the service's state even when it plays a different playlist.
      refreshPlayerUi();

      if (audioService != null && isPlayingCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      if (playlist != null && audioService != null)
      {
        // If the service already holds a non-empty playlist that isSameAs ours, this screen adopts
        // the service's instance, so both share one object and its current index; otherwise the
        // service is handed ours.
        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // Switch the active playlist to the service's playlist
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            // Each time the service gets a playlist from this screen, its start index is reset to
            // 0 and its auto-play flag is cleared; playTrack and the context menu do the same.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // Set the service's playlist to the active playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A launch track request wins over pendingAutoPlay, and both are cleared so the request
        // plays once. refreshPlaylistView holds the same logic for the opposite order, when the
        // playlist arrives after the service.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay)
        {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // The indicators show the saved preference values, since getShuffleMode and getRepeatMode
      // read preferences before any playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName argName)
    {
      // Only the bound flag is cleared here; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // The cache service is pointed at its shared cache file, then any older per-screen cache
      // file is merged into it and deleted.
      cacheService.setCurrentCache("audio_cache.dat");

      // Merge and delete the old cache file, if found
      cacheService.mergeAndDeleteCache("Audio603279_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The cache loader goes with the connection; cacheService itself keeps its reference.
      cacheLoader = null;
    }
  };

  /**
   * While paused the timer runs this on each tick, flipping the current-time label between visible
   * and hidden; stopBlinking stops it and leaves the label visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label is looked up lazily by setCurrentTime, so it may still be null when the first
      // tick arrives.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reschedules itself every 1000 ms while the service reports playing, moving the seek bar and
   * time label. The chain ends when playback stops or when onStop sets seekBar to null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          final int currentPosition = audioService.getPosition();
          // A position of -1 means the service has no position; the label then shows 0:00 instead
          // of a formatted time.
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          }
          else
          {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
          {
            // Posted through the seek bar, so the next tick runs on the UI thread; refreshPlayerUi
            // starts the chain when playback is running.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the controls, restores saved dialog and refresh state, then obtains the playlist:
   * directly from resource arrays, or by asking the playlist manager to load or expand it unless
   * the manager is already busy.
   */
  @Override
  public void onCreate(Bundle argSavedInstanceState)
  {
    super.onCreate(argSavedInstanceState);

    // Needed before onStart registers the receivers; the cache service bound just below stays
    // bound until onDestroy.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // The cache service is bound for the activity's life; its connection picks the shared cache file.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    setToolbarTitle(R.string.Audio603279_activity_title);

    // The controls layout is inflated into the stub; with NO_ID as the inflated id the inflated
    // root keeps the id its layout gives it, and the stub is hidden if inflation yields nothing.
    final ViewStub viewStubControls = (ViewStub) findViewById(R.id.music_controls);
    if (viewStubControls != null)
    {
      viewStubControls.setLayoutResource(R.layout.music_controls);
      viewStubControls.setInflatedId(View.NO_ID);
      final View view = viewStubControls.inflate();

      if (view == null)
      {
        viewStubControls.setVisibility(View.GONE);
      }
    }

    // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
    // buttons only need a click listener.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
    if (previousButton != null)
    {
      previousButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    final ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null)
    {
      indicatorShuffle.setOnClickListener(this);
    }

    final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null)
    {
      indicatorRepeat.setOnClickListener(this);
    }

    // The list view is required here: it is used without a null check when the layout manager is
    // set.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelId == -1)
    {
      appLabelId = AppDefaults.getAppLabelId(this);
    }

    // True when a track info dialog was open or a fetch was pending before recreation; it forces
    // the saved playlist to be loaded with a max age of 0.
    boolean trackInfoDialog = false;
    if (argSavedInstanceState != null)
    {
      showingTrackInfo = argSavedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      trackInfoDialog = showingTrackInfo;
      lastBadHtml = argSavedInstanceState.getString(STATE_LAST_BAD_7HTML);
      pendingItem = (AudioItem) argSavedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO);
      if (pendingItem != null)
      {
        trackInfoDialog = true;
      }

      trackInfoTitle = argSavedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = argSavedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = argSavedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = argSavedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = argSavedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = argSavedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = argSavedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = argSavedInstanceState.getString(STATE_STATUS_TEXT);
      // The restored status text goes back into the title label, and setTrackTitle keeps it in
      // statusText for the next save.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      refreshPending = argSavedInstanceState.getBoolean(STATE_PROGRESS_ON);
      needsRefreshAction = argSavedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = argSavedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
    }

    final Intent intent = getIntent();
    if (intent != null && argSavedInstanceState == null)
    {
      // -1 means the launch intent asked for no track; a recreated screen has used it already.
      autoPlayTrack = intent.getIntExtra(EXTRA_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of track 0 is never requested on creation; only the launch track in autoPlayTrack
    // can start playback here.
    pendingAutoPlay = false;

    // Look for and load the playlist file, or else expand the track list into the playlist
    if (!Audio603279_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Decided from the track types and files arrays; the playlist is either expanded by the
      // manager or built here from the same arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio603279_track_types,
          R.array.Audio603279_track_files);
      if (playlistExpandable)
      {
        // Try to load from playlist file
        needsRefreshAction = true;
        // The max age is only passed on as an extra to the manager: 0 while a track info dialog is
        // being restored, otherwise 86400000 ms, one day.
        loadPlaylistFile((showingTrackInfo || trackInfoDialog) ? 0L : 86400000L);
      }
      else
      {
        // Non-expandable playlists are built in place; the folder given here is also the asset
        // folder used when opening track files for info.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio603279/playlist_0";
        final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio603279_track_files,
            R.array.Audio603279_track_titles, R.array.Audio603279_track_descriptions,
            R.array.Audio603279_track_types);
        resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        // The class name is the playlist id; the cache-and-play menu action sends it to the
        // service as PLAYLIST_ID.
        resourceBuilder.id = getClass().getName();

        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is already working and will broadcast its result; on first creation
      // expandability is recomputed, while a recreated screen keeps the values restored from the
      // bundle.
      if (argSavedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio603279_track_types,
            R.array.Audio603279_track_files);
        needsRefreshAction = playlistExpandable;
      }

      // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
      // PlaylistManagerReceiver.
      if (Audio603279_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady can
    // replace them later.
    applyThemeColors(-1);
  }

  @Override
  public void onDestroy()
  {
    // The info task is cancelled so its listener is stopped before the activity goes away.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;
    audioService = null;
    // Pairs with the cache service bind in onCreate; the playback service is unbound in onStop.
    unbindService(cacheServiceConnection);

    blinkTimer.stop();
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // List position, playback state and current index are written to the activity's preferences on
    // every pause.
    saveListPosition();
    configChanging = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Expandable playlists are saved through the manager on each stop, unless the manager is
    // already saving or expanding.
    if (playlistExpandable)
    {
      if (!Audio603279_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }

    // Cancelled so onPostExecute skips the redraw; doInBackground also stops its loops when it
    // sees the cancellation.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Undoes the bind from onStart; both flags are cleared so the next onStart binds again.
    if (serviceBound || bindPending)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      bindPending = false;
    }

    // Each receiver is unregistered and nulled, so onStart registers a fresh one; their callbacks
    // stop while the screen is stopped.
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // Clearing the cached views makes later lookups find them again; with seekBar null the
    // progress updater stops at its next tick.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /** Called when configuration changes, such as screen orientation. */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // A pending item is saved so onCreate can reopen the working dialog path after recreation.
    if (pendingItem != null)
    {
      outState.putParcelable(STATE_PENDING_TRACK_INFO, pendingItem);
    }

    outState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
    outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is taken from the live dialog view only while the dialog is showing;
    // otherwise the last stored offset is written.
    if (showingTrackInfo && trackInfoView != null)
    {
      final View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null)
      {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Spinner, refresh-item and expandability flags go into the bundle so onCreate and
    // onCreateOptionsMenu rebuild the same toolbar state.
    outState.putBoolean(STATE_PROGRESS_ON, refreshPending);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestart()
  {
    // After a restart an expandable playlist is refreshed by status: EXPANDED starts a new
    // expansion, SAVED reloads the file with a one-day max age; any other status leaves it as is.
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.resume();

      final PlaylistStatus status = Audio603279_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylistFile(86400000L); // 1 day
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // The player type preference is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindPending prevents a second bind between bindService and onServiceConnected; playTrack
    // sets it too when it binds.
    if (!serviceBound && !bindPending)
    {
      bindPending = true;

      final Intent intent = new Intent("com.dordalio.heniolala.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Playback state, now-playing text, position, track changes and errors arrive here; the null
    // check keeps a repeated onStart from registering twice.
    if (audioServiceReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.dordalio.heniolala.broadcast.STATE_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.POSITION_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.TRACK_CHANGED");
      filter.addAction("com.dordalio.heniolala.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Results of the ringtone service started by setSystemSound.
    if (setRingtoneReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dordalio.heniolala.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    // Load, save, expand and error results of the playlist manager; PLAYLIST_LOADED and
    // PLAYLIST_EXPANDED install the manager's playlist in this screen.
    if (playlistReceiver == null)
    {
      final IntentFilter filter = new IntentFilter(
          "com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Any cache change starts a CacheSyncTask through this receiver.
    if (cacheReceiver == null)
    {
      final IntentFilter filter = new IntentFilter("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Draws the player from the service state when the binding is already there, and otherwise
    // shows the idle state.
    refreshPlayerUi();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved position. When the service is bound it also consumes a pending launch track or auto-play
   * request.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio603279));
    }
    else
    {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        // The requested track plays only when the service is stopped, or paused on a different
        // playlist. autoPlayTrack is cleared either way, so it is used at most once.
        final boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameAs))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With no pending auto-play there is nothing left to do; the flag is already false.
        if (!pendingAutoPlay)
        {
          return;
        }

        final boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
        // Same rule as for the launch track: track 0 starts only when the service is stopped, or
        // paused on another playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isSameAs))
        {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * Hands the manager an empty playlist carrying this screen's folder, modes and id, then asks it
   * to fill that playlist from the four resource arrays, save it as JSON and broadcast
   * PLAYLIST_EXPANDED. The refresh spinner runs meanwhile.
   */
  private void expandPlaylist()
  {
    final Intent expandServiceIntent = new Intent(
        "com.dordalio.heniolala.Audio603279.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio603279_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio603279/playlist_0";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    // The playlist is passed through the manager's static slot, so it must be set before the
    // service is started.
    Audio603279_PlaylistManager.setCurrentPlaylist(builder.build());

    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio603279_track_files);
    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio603279_track_titles);
    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio603279_track_descriptions);
    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio603279_track_types);
    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME",
        "Audio603279_playlist.json");
    expandServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandServiceIntent);

    startRefreshProgress();
  }

  /**
   * Starts the service that sets the given track as a ringtone, notification
   * sound or alarm sound. This method assumes that we have write_settings
   * permission.
   */
  private void setSystemSound(final int track, int soundId)
  {
    // Make sure we have access to the external storage
    if (isExternalStorageMounted())
    {
      // Checks run in order: external storage, playlist, valid index, live stream, phone radio for
      // ringtones; each failure shows a toast and returns. Only a passing item reaches
      // SetRingtoneService, whose result comes back to SetRingtoneReceiver.
      if (playlist != null)
      {
        AudioItem selectedItem = null;
        // pendingTrackIndex may be -1 when this is called from onRequestPermissionsResult;
        // isValidIndex keeps such an index from reaching getItem.
        if (playlist.isValidIndex(track))
        {
          selectedItem = playlist.getItem(track);
        }

        if (selectedItem != null)
        {
          // If the selected item is a live stream then show an error message
          if (selectedItem.type.isLiveStream())
          {
            // getSoundTypeLabel throws for any type other than ringtone, notification or alarm, so
            // callers must pass one of those three RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundId)),
                Toast.LENGTH_LONG).show();
            return;
          }

          // A device without a phone radio can't have a ringtone
          if (!hasPhoneRadio() && soundId == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // The service gets the item, the playlist folder (so it can locate asset files) and the
          // sound type.
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE", soundId);
          startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // No external storage
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundId)),
        Toast.LENGTH_LONG).show();
  }

  /**
   * Receives notifications from the audio playback service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Broadcasts are ignored unless this screen's playlist is the one the service is playing;
     * STATE_CHANGED drives the buttons, blinking and seek bar, the others update position, title
     * or error text.
     */
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      final String action = argIntent.getAction();

      // If this is not the currently playing playlist then just ignore
      // incoming broadcast messages
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.dordalio.heniolala.broadcast.STATE_CHANGED".equals(action))
      {
        // Enum.valueOf throws for a null or unknown state name, so the service must send one of
        // the PlaybackState constant names.
        final String strState = argIntent.getStringExtra("com.dordalio.heniolala.extra.STATE");
        argIntent.getIntExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

        // Update the UI with the new playback state
        switch (AudioService.PlaybackState.valueOf(strState))
        {
          // Preparing shows the pause button, stops blinking and resets the position to 0:00 while
          // the track loads.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          // Stopped looks up the seek bar again, since onStop may have cleared it, and blanks the
          // title unless it already shows the no-track text.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          // Playing redraws the whole player, including max, duration and the progress updater
          // chain.
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and starts the blinking time label.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // The rows are redrawn after every state change so their playing and paused marks follow
        // the service.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dordalio.heniolala.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          final int seekPos = argIntent.getIntExtra("com.dordalio.heniolala.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes the no-track text; when the service is stopped and a title is shown,
        // the title is blanked instead. Example: stopped with statusText "Song A" gives an empty
        // title, while a stopped service whose title already reads no-track keeps the incoming
        // message.
        String statusMessage = argIntent.getStringExtra("com.dordalio.heniolala.extra.NOW_PLAYING_TEXT");
        if (statusMessage == null || statusMessage.length() == 0)
        {
          statusMessage = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            statusMessage = "";
          }
        }

        setTrackTitle(statusMessage);
      }
      else if ("com.dordalio.heniolala.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.dordalio.heniolala.broadcast.ERROR".equals(action))
      {
        // Error messages replace the title; a missing message leaves it unchanged.
        final String msg = argIntent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
        if (msg != null)
        {
          setTrackTitle(msg);
        }
      }
    }
  }

  /**
   * Receives notifications from the SetRingtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      final String action = argIntent.getAction();
      if ("com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.dordalio.heniolala.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Starts the blink animation.
   */
  private void startBlinking()
  {
    // Starts the timer whose runnable toggles the current-time label.
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  /**
   * Stops the blink animation, if blinking.
   */
  private void stopBlinking()
  {
    // The label is forced visible after stopping, so a stop in the hidden half of a blink does not
    // leave the time invisible.
    if (blinkTimer != null)
    {
      if (currentTimeView != null)
      {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Passes the playlist through the manager's static slot and asks it to write the JSON file;
   * setCurrentPlaylist must come first so the started service finds it. The result arrives as
   * PLAYLIST_SAVED.
   */
  private void savePlaylist()
  {
    final Intent saveServiceIntent = new Intent("com.dordalio.heniolala.Audio603279.PlaylistManager.action.SAVE",
        null, this, Audio603279_PlaylistManager.class);
    saveServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME",
        "Audio603279_playlist.json");

    Audio603279_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveServiceIntent);
  }

  /**
   * Hands the given playlist to the audio service, keeping the current track
   * and playback state of the service's playlist when both describe the same
   * playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // With no service playlist the new one is handed over directly. Otherwise, when the service
    // playlist does not match, the new playlist must be the same playlist or nothing is sent, and
    // its current index is taken from the service. Example: service index 3 still holding the
    // service's current item gives index 3; with index -1 the current item is searched by item,
    // then by URI.
    if (audioService != null && newPlaylist != null)
    {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // Prepares Playlist for the matches and isSameAs comparisons that follow.
        Playlist.prepareComparison();
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
          {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes over the service's playback state, so the rows and
        // saveListPosition report the state that is really playing.
        newPlaylist.playbackState = audioService.getState();
      }
      // Every path that gets this far hands the playlist to the service and resets its start
      // index.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Receives notifications from the playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      final String action = argIntent.getAction();
      if ("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced: true when the service is bound and
        // either has no playlist or holds the same one as the old local playlist. Example: a
        // service playing another screen's playlist gives false, so that playlist stays in the
        // service.
        final boolean setAutoPlay = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        // The modes are read before the loaded playlist replaces the field and are then forced
        // onto it, so the user's saved choices override the modes stored in the file.
        final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        final Playlist mgrPlaylist = Audio603279_PlaylistManager.getCurrentPlaylist();
        if (mgrPlaylist != null)
        {
          playlist = mgrPlaylist;

          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Saving right after loading writes the overridden modes back into the file.
          savePlaylist();

          if (setAutoPlay)
          {
            // audioService is non-null here because setAutoPlay can only be true when it is.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // The player is redrawn for the new playlist, and blinking resumes if the service is
          // paused on it.
          refreshPlayerUi();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Unable to load the playlist file
        expandPlaylist();
      }
      else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as PLAYLIST_LOADED except that no save is started, since the expand
        // request already asked the manager to save after expanding.
        final boolean setAutoPlay = !(audioService == null
            || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        final Playlist mgrPlaylist = Audio603279_PlaylistManager.getCurrentPlaylist();
        if (mgrPlaylist != null)
        {
          playlist = mgrPlaylist;

          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (setAutoPlay)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops even when the manager has no playlist to hand over.
        stopRefreshProgress();
      }
      else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.ERROR".equals(action))
      {
        final String statusStr = argIntent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS");

        if (statusStr != null)
        {
          // Only ERROR_EXPANDING changes the screen: it ends the spinner started by
          // expandPlaylist. Enum.valueOf throws for an unknown status name.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context argContext, Intent argIntent)
    {
      // Each change of the cache brings the playlist's cache records in line again.
      cacheTask = new CacheSyncTask();
      // The back-reference must be set before execute, since doInBackground reads the activity's
      // playlist and services through it.
      cacheTask.activity = Audio603279.this;
      cacheTask.execute();
    }
  }

  /**
   * Determines whether there is a phone radio or only a Wi-Fi radio.
   * 
   * @return true if there is a phone radio or no telephony manager; otherwise false.
   */
  private boolean hasPhoneRadio()
  {
    boolean result = false;

    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null)
    {
      // There's no telephony manager so treat this like a phone device
      result = true;
    }
    else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
    {
      // Any phone type other than PHONE_TYPE_NONE counts as a phone radio.
      result = true;
    }

    return result;
  }

  /**
   * Checks whether external storage is currently mounted
   * 
   * @return true if external storage is mounted; otherwise false.
   */
  private static boolean isExternalStorageMounted()
  {
    // Only the fully mounted state counts; read-only media and every other state return false.
    boolean allowed = false;
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      allowed = true;
    }

    return allowed;
  }

  /**
   * Changes the visibility of the play and pause buttons.
   * 
   * @param isPlaying true to hide the play button and show the pause button;
   *          false to hide the pause button and show the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only when playback runs and this screen's playlist is the one
    // playing. Example: the service plays another playlist, so play stays visible even with
    // isPlaying true.
    final boolean forUs = (isPlaying && isPlayingCurrentPlaylist());

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      if (forUs)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      if (forUs)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Starts the refresh progress animation in the action bar, or marks it as
   * pending until the refresh item exists.
   */
  private void startRefreshProgress()
  {
    // The spinner is the expanded action view of the refresh item; without the item the request is
    // remembered and onCreateOptionsMenu starts it.
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }

  /**
   * Stops the refresh progress animation in the action bar.
   */
  private void stopRefreshProgress()
  {
    // The pending flag is cleared even without a refresh item, so a later menu creation does not
    // restart the spinner.
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    refreshPending = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // handled starts as true; cases that leave the event to the superclass set it false, and the
    // final return falls back to super only then.
    boolean handled = true;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else
        {
          handled = false;
        }
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.goto_current_track:
        // Scrolls to the service playlist's current index only when this screen's playlist is the
        // one playing and the service has a track.
        if (isPlayingCurrentPlaylist() && audioService.hasTrack())
        {
          layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      // The list position is saved before re-expanding, since refreshPlaylistView restores it when
      // the new playlist arrives.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.stop:
        if (audioService != null)
        {
          // Stop goes to the service as an intent with its own stop action.
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      case R.id.share:
        // Share text comes from the service's now-playing title plus the item URI when shareable;
        // without a service track it comes from the playlist's current item. Example: title "Song"
        // with a shareable item of URI U gives listening_to("Song") followed by " U".
        String shareText = "";
        if (audioService != null && audioService.hasTrack())
        {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable())
          {
            if (shareText.length() > 0)
            {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // With nothing else available, the shared text names the app instead.
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
        }

        // Create the Intent used to share our message
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        startActivity(sharingIntent);
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Sets the shuffle mode.
   * 
   * @param shuffleMode The shuffle mode.
   * @param toast The toast to display or null for no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
  {
    // The mode is applied to the local and the service playlist; SHUFFLE reorders the local one
    // right away.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service playlist is reshuffled only when it does not already share the local order;
        // when the service holds this same playlist object, it is therefore not shuffled a second
        // time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
        {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        // The mode is stored by enum name, which loadSavedShuffleMode reads back with valueOf;
        // commit writes synchronously.
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  /**
   * Displays a toast with the given text.
   * 
   * @param text The text to display.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      // A single Toast is reused, so quick repeated taps replace its text rather than queueing
      // several toasts.
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Shows a dialog with OK and Cancel buttons.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons report to the same listener, which tells them apart by the which argument;
    // back-button dismissal goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Sets the repeat mode.
   * 
   * @param repeatMode The repeat mode.
   * @param toast The toast to show or null to show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
  {
    // The repeat mode goes through the service's own setter and onto the local playlist, then is
    // stored by enum name like the shuffle mode.
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  /**
   * Updates the shuffle indicator: the active color when shuffle is on, the
   * inactive color otherwise.
   * 
   * @param shuffleMode The shuffle mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      final int color;
      // SEQUENTIAL resets the shuffle icon and dims it; SHUFFLE keeps the current icon and uses
      // the active color.
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        case SHUFFLE:
          color = activeColor;
          break;

        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the repeat indicator.
   * 
   * @param repeatMode The repeat mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      final int color;
      switch (repeatMode)
      {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat
        // icon and differ only by color.
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the time label next to the seek bar to the given text.
   * 
   * @param strTime The text.
   */
  private void setCurrentTime(String strTime)
  {
    // The view is looked up on first use and kept; onStop does not clear this one.
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(strTime);
    }
  }

  /**
   * Set the total time label next to the seek bar to the given text.
   * 
   * @param strTime The text.
   */
  private void setTotalTime(String strTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(strTime);
    }
  }

  /**
   * Stores the status text and shows it in the track title label.
   * 
   * @param text The text.
   */
  private void setTrackTitle(String text)
  {
    // The text is stored even when the label is missing, so onSaveInstanceState and the title
    // rules elsewhere still see it.
    statusText = text;

    if (titleView == null)
    {
      titleView = (TextView) findViewById(R.id.track_title);
    }

    if (titleView != null)
    {
      titleView.setText(text);
    }
  }

  /**
   * Refreshes the audio player user interface if the service's playlist is the
   * same as our currently loaded playlist.
   */
  private void refreshPlayerUi()
  {
    // The seek bar is looked up on every call, which brings it back after onStop cleared it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          // Set the maximum value for the progress bar
          seekBar.setMax(audioService.getDuration());

          // The service's now-playing text replaces the title only when nothing useful is shown
          // yet: no label found, no status text, or the no-track text.
          if (titleView == null
              || statusText == null
              || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Display the current playing position
          String playPosition = "0:00";
          // A position of -1 leaves the bar at 0 and the label at 0:00.
          final int pos = audioService.getPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            playPosition = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
          }
          setCurrentTime(playPosition);

          // Set the duration text
          String duration = "0:00";
          final int dur = audioService.getDuration();
          // A duration of -1 is shown as 0:00; the bar max above is set from getDuration without
          // this check.
          if (dur != -1)
          {
            duration = TimeFormatter.format(dur);
          }
          setTotalTime(duration);

          // Starts the one-second progress chain; it stops by itself once the service is no longer
          // playing.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A new listener is installed on each refresh. User drags seek the service only if this
        // playlist is still the playing one when the drag happens.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar argSeekBar, int progress, boolean fromUser)
          {
            // If the user is dragging the thumb to change the
            // position then move the playback position
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar argSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar argSeekBar)
          {
          }
        });

        // audioService is non-null in this branch, so the play and pause buttons follow its
        // playing state.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // We're viewing a different playlist to the one that's currently
      // playing so disable the seek bar and clear the playing item
      seekBar.setEnabled(false);
      // The no-track title and zeroed times are shown, and the rows are redrawn without playing
      // marks.
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      final RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * -1 means no color was given: the active color becomes the toolbar theme's foreground color, or
   * keeps its previous value when no theme attribute resolves.
   */
  private void applyThemeColors(int appColor)
  {
    if (appColor == -1)
    {
      final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        appColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeId));
        activeColor = appColor;
      }
    }
    else
    {
      activeColor = appColor;
    }

    // The inactive color starts equal to the active one and is dimmed only when the toolbar theme
    // resolves.
    inactiveColor = activeColor;

    // Use a dimmed version of the active color as the inactive color
    final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
    }

    final ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(activeColor);
    }

    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(activeColor);
    }

    final ImageView prevImage = (ImageView) findViewById(R.id.prev);
    if (prevImage != null)
    {
      prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView nextImage = (ImageView) findViewById(R.id.next);
    if (nextImage != null)
    {
      nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start dimmed; the indicator update methods switch them to the active
    // color for modes that are on.
    final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null)
    {
      shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImage != null)
    {
      repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(activeColor);
    }
  }

  /**
   * Saves the list position, playback state and current track.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved; when none is fully visible, NO_POSITION becomes 0.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION)
      {
        firstVisiblePosition = 0;
      }

      // The activity's own preferences file, not PREFS_NAME.
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_PLAYLIST_INDEX, firstVisiblePosition);

          // Playback state and current index are stored only when a playlist exists.
          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Scrolls the list to the saved position.
   */
  private void restoreListPosition()
  {
    // Scrolls to the saved row, or to row 0 when none is saved.
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      final int index = prefs.getInt(PREF_PLAYLIST_INDEX, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getPrefs();

    if (prefs != null)
    {
      final String shuffleModeStr = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      // Defaults to SEQUENTIAL; Enum.valueOf throws if the stored text is not a constant name. The
      // result is null only when no preferences object is returned.
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    final SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      final String repeatModeStr = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }

    return repeatMode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Saved preferences come first; the playlist, the service and SEQUENTIAL are used only when no
    // preferences object is returned.
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Same order as getShuffleMode, with OFF as the last fallback.
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return repeatMode;
  }

  private void loadPlaylistFile(long maxAgeMillis)
  {
    // Asks the manager to load the saved JSON playlist; the max age is passed on unchanged. The
    // reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
    final Intent loadServiceIntent = new Intent(
        "com.dordalio.heniolala.Audio603279.PlaylistManager.action.LOAD", null, this,
        Audio603279_PlaylistManager.class);
    loadServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME",
        "Audio603279_playlist.json");
    loadServiceIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(loadServiceIntent);
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // False when the service is unbound or there is no local playlist; otherwise the playlist's
    // isSameAs decides.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  private boolean cachedFileExists(String fileName)
  {
    // True only for a bound cache service, a non-empty name and an existing file of that name in
    // the cache directory. Example: name "t.mp3" checks cacheDir/t.mp3.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  private static String getEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio603279_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
  {
    // A primary color of -1 leaves the controls background alone; the dark color goes to
    // applyThemeColors, where -1 again means derive it from the theme.
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;

      final LinearLayout controlsRoot = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsRoot != null)
      {
        controlsRoot.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(primaryDarkColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected boolean isParentReachable()
  {
    // The shared checker decides reachability for the "material" variant.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen: with permission the stored request continues to the
    // storage check, without it the stored request is dropped. The superclass is called in every
    // case.
    if (requestCode == WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE)
    {
      if (canWriteSettings())
      {
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          checkStorageAndSetSound(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings()
  {
    // Below Android M the permission is granted at install time, so the method returns true there.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * Shows a dialog requesting "write system settings" permission.
   * 
   * @param requestType The request type specifying which sound to set.
   * @param trackIndex The index of the currently selected track.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    // The request is stored before the dialog so onActivityResult can continue it after the
    // settings screen closes; every way of declining clears it.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface argDialog, int argWhich)
          {
            switch (argWhich)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Opens the system page for this package's write-settings permission; the result
                // comes back to onActivityResult.
                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.dordalio.heniolala"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_ACTIVITY_REQUEST_CODE);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;

              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface argDialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case RINGTONE_REQ_ID:
        // An empty result array means the request was interrupted, so nothing is set. The track
        // index comes from the stored pending request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_SOUND_REQ_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_SOUND_REQ_ID:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The stored request is cleared after every permission result, granted or not.
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private void checkStorageAndSetSound(int requestType, int trackIndex)
  {
    // The request is stored first so the permission callbacks can find it. Without the storage
    // permission either a rationale dialog or the system request follows; with it, the sound is
    // set at once.
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, REQ_WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, REQ_WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation to the user asynchronously
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface argDialog, int argWhich)
              {
                switch (argWhich)
                {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    // The stored request type doubles as the permission request code, so
                    // onRequestPermissionsResult knows which sound to set.
                    ActivityCompat.requestPermissions(Audio603279.this,
                        new String[]{REQ_WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                    break;

                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface argDialog)
              {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }

      // No explanation needed, we can request the permission.
      ActivityCompat.requestPermissions(this, new String[]{REQ_WRITE_EXTERNAL_STORAGE}, requestType);
      // The pending request stays stored until onRequestPermissionsResult handles and clears it.
      return;
    }

    // Permission has already been granted
    switch (requestType)
    {
      // The request type picks the RingtoneManager sound type, which setSystemSound passes on to
      // the ringtone service.
      case RINGTONE_REQ_ID:
        setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case NOTIFICATION_SOUND_REQ_ID:
        setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case ALARM_SOUND_REQ_ID:
        setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Prepares the dialog for use, filling in the track info or starting the
   * task that retrieves it.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(final int dialogId, final Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId)
    {
      case DIALOG_TRACK_INFO:
        // Fill the dialog with data
        if (!showingTrackInfo || trackInfoView == null)
        {
          // Nothing is filled unless the dialog is meant to be showing and its view has been
          // inflated.
          break;
        }

        // An empty or missing title shows the no-title text instead.
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)
              ? getString(R.string.track_has_no_title) : trackInfoTitle);
        }

        // Each optional row has a heading, a divider and a text view; an empty value hides all
        // three, otherwise they are shown with the value. The same pattern follows for album,
        // year, stream details and description.
        View colonView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        colonView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        colonView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() <= 0)
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        colonView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        colonView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
        else
        {
          if (colonView != null)
          {
            colonView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // Restore the scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out its content; it
              // happens only when a description is shown.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;

      // Starts fetching info for pendingItem: stream metadata for live streams, tags from the
      // asset or file for other items. Every path ends in showTrackInfo, which swaps the working
      // dialog for the info dialog.
      case DIALOG_WORKING:
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // Only query the stream metadata if the URL hasn't already been found to return HTML
            if (isNewHtml(item.uri))
            {
              // A live stream whose URI has not failed before is queried; a URI recorded in
              // lastBadHtml skips the query and shows the playlist data at once.
              pendingItem = item;
              final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
              {
                @Override
                public void onMetadata(ShoutcastMetadata metadata)
                {
                  showTrackInfo(item, metadata);
                }

                @Override
                public void onError(String html, int code)
                {
                  // Only the first failing URL is recorded; later failures keep it. onMetadata(null)
                  // follows and shows the playlist data.
                  if (lastBadHtml == null)
                  {
                    lastBadHtml = item.uri;
                  }
                }
              };

              // The task is kept in pendingTask so it can be cancelled from onDestroy or from the
              // working dialog.
              final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              pendingTask = task;
              task.execute(new String[]{item.uri});
              return;
            }

            showTrackInfo(item, ShoutcastMetadata.empty());
            return;
          }

          // This is a normal audio file
          pendingItem = item;
          // A normal file: the listener copies the file's tags into the item before showing it.
          final TrackInfoListener listener = new TrackInfoListener()
          {
            @Override
            public void onTrackInfo(TrackInfo fileData)
            {
              // The file's tags fill the item's artist, album and year; null: the file could not be read.
              if (fileData != null)
              {
                item.artist = fileData.artist;
                item.album = fileData.album;
                item.year = fileData.year;
              }
              showTrackInfo(item, ShoutcastMetadata.empty());
            }
          };

          if (item.isAsset())
          {
            final AssetInfoTask task = new AssetInfoTask(listener);
            pendingTask = task;

            try
            {
              // Without a playlist the folder used to build it is assumed. Example: folder
              // "Audio603279/playlist_0" and URI "a.mp3" give "Audio603279/playlist_0/a.mp3"; an
              // empty folder leaves the URI alone.
              final String folder = (playlist != null) ? playlist.folder : "Audio603279/playlist_0";
              final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            }
            catch (final IOException e)
            {
              // The asset could not be opened: the pending state is cleared and the dialog is
              // built from the playlist data alone, posted so it runs after the working dialog
              // appears.
              e.printStackTrace();
              pendingTask = null;
              pendingItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // Show the track info based on the playlist data
                    showTrackInfo(item, ShoutcastMetadata.empty());
                  }
                });
              }
            }
            return;
          }

          // Other items are read by URI on a FileInfoTask.
          final FileInfoTask task = new FileInfoTask(listener);
          pendingTask = task;
          task.execute(new String[]{item.uri});
          return;
        }

        // No item to show, so close the wait dialog. This is posted because
        // the wait dialog is displayed after the context menu closes.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              dismissDialog(DIALOG_WORKING);
            }
          });
        }
        break;
    }
  }

  private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    // The pending state is cleared at once, so a recreation after this point does not start the
    // fetch again.
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
    {
      // Posted through the handler, so the dialog calls run on its thread even when the result
      // arrives from a task callback.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog drops the working dialog, so the next showDialog(DIALOG_WORKING) builds
          // it anew with a fresh cancel listener.
          removeDialog(DIALOG_WORKING);

          String lines = "";
          // Without metadata only the playlist title is used. With metadata a non-empty song title
          // is added after a blank line, and five lines of status, listener counts and bitrate
          // fill the stream row.
          if (metadata == null || metadata == ShoutcastMetadata.empty())
          {
            trackInfoTitle = item.title;
          }
          else
          {
            final String lineSep = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                ? (item.title + lineSep + lineSep + metadata.getSongTitle()) : item.title;

            // A status other than 0 reads as online.
            lines = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSep
                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners))
                + lineSep
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                + lineSep
                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                + lineSep
                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
          }

          trackInfoShoutcast = lines;
          // Artist, album and year are the file's tags; a stream has none, so onPrepareDialog hides those rows.
          trackInfoArtist = item.artist;
          trackInfoAlbum = item.album;
          trackInfoYear = item.year;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // showingTrackInfo must be set before showDialog, since onPrepareDialog fills the view
          // only when it is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null URI that differs from the recorded failing URI. Example: with lastBadHtml
   * null, any non-null URI counts as new.
   */
  private boolean isNewHtml(final String url)
  {
    return (url != null && !url.equals(lastBadHtml));
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    Dialog dialog;

    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // Create the Track Info dialog box using a custom View
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // OK and cancel both clear showingTrackInfo, so a later save does not reopen the dialog.
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(final DialogInterface argDialog, final int argWhich)
              {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(final DialogInterface argDialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      }

      case DIALOG_WORKING:
      {
        // An indeterminate spinner with the getting-info message.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Cancelling during a fetch stops the task and discards the dialog; once the task has
        // finished, pendingTask is null and nothing happens here.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface argDialog)
          {
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_WORKING);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onRestoreInstanceState(final Bundle icicle)
  {
    super.onRestoreInstanceState(icicle);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // Menu item ids are track positions and group ids are the *_MENU_BUTTON actions, as added in
    // onCreateItemContextMenu. An id of -1 goes to the superclass.
    final int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }

    final int group = item.getGroupId();
    // Track info is handled before the switch: storing the item and showing the working dialog
    // makes onPrepareDialog start the fetch.
    if (group == TRACK_INFO_MENU_BUTTON)
    {
      if (playlist != null)
      {
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
          // Show the busy dialog; it is replaced by the track info dialog once the info is ready
          pendingItem = audioItem;

          showDialog(DIALOG_WORKING);
        }
      }
      return true;
    }

    Intent intent = null;
    switch (group)
    {
      // Each system sound first needs write-settings permission; with it the storage check
      // follows, without it requestWriteSettings asks first and resumes later.
      case RINGTONE_MENU_BUTTON:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(RINGTONE_REQ_ID, index);
          }
          else
          {
            requestWriteSettings(RINGTONE_REQ_ID, index);
          }
        }
        break;

      case NOTIFICATION_SOUND_MENU_BUTTON:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(NOTIFICATION_SOUND_REQ_ID, index);
          }
          else
          {
            requestWriteSettings(NOTIFICATION_SOUND_REQ_ID, index);
          }
        }
        break;

      case ALARM_SOUND_MENU_BUTTON:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            checkStorageAndSetSound(ALARM_SOUND_REQ_ID, index);
          }
          else
          {
            requestWriteSettings(ALARM_SOUND_REQ_ID, index);
          }
        }
        break;

      case SHARE_AUDIO_MENU_BUTTON:
        // Shares the item's now-playing text, or the app name when that text is empty; toasts
        // report a missing item or playlist.
        if (shareEnabled)
        {
          if (playlist != null)
          {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
              String strLine = buildNowPlayingText(audioItem);
              if (strLine.length() == 0)
              {
                strLine = getString(R.string.listening_to, AppDefaults.getAppName(this, appLabelId));
              }

              // Create the Intent used to share our message
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, strLine);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      // Caches a non-live cacheable item and plays it when the download completes: the service's
      // play intent is wrapped in a PendingIntent that the cache service fires after downloading.
      case CACHE_MENU_BUTTON:
        if (playlist != null)
        {
          final AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from RequestCodes.next(), so the play
            // intent and the playlist load intent do not replace each other.
            final int requestId = RequestCodes.next();

            final Playlist playlist = this.playlist;
            final String itemTitle = cacheItem.title;

            final Intent serviceIntent = new Intent("com.dordalio.heniolala.audio.action.PLAY", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", index);
            serviceIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);

            if (playlist != null)
            {
              serviceIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_ID", playlist.id);
            }
            serviceIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_MANAGER_PREFIX",
                Audio603279_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty())
            {
              serviceIntent.putExtra("com.dordalio.heniolala.extra.TITLE", itemTitle);
            }

            // The play intent also carries a PendingIntent that makes the manager load the saved
            // playlist file.
            final Intent loadServiceIntent = Audio603279_PlaylistManager.createLoadIntent(this,
                "Audio603279_playlist.json");
            serviceIntent.putExtra("com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadServiceIntent, 0));

            final PendingIntent playIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
            if (playIntent != null)
            {
              // With a bound cache service the download is requested directly; otherwise the cache
              // service is started with the same URI and auto-play intent as extras.
              if (cacheService != null)
              {
                cacheService.download(cacheItem.uri, false, true, playIntent);
              }
              else
              {
                final Intent cacheIntent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", cacheItem.uri);
                cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", playIntent);

                startService(cacheIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Downloads the item without playing it afterwards, directly or through a started cache
      // service.
      case AUDIO_CACHE_ALT_MENU_BUTTON:
        if (playlist != null)
        {
          final AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
          {
            if (cacheService == null)
            {
              intent = new Intent("com.dordalio.heniolala.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dordalio.heniolala.extra.FROM_URI", cacheItem.uri);
              intent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              cacheService.startDownload(cacheItem.uri);
            }
          }
        }
        break;

      // Cancelling needs the bound cache service; without it the selection does nothing.
      case CANCEL_DOWNLOAD_MENU_BUTTON:
        if (playlist != null && cacheService != null)
        {
          final AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null)
          {
            cacheService.cancelDownload(cacheItem.uri);
          }
        }
        break;

      case INSTANT_PLAY_MENU_BUTTON:
      case INSTANT_PLAY_ALT_MENU_BUTTON:
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the selected row is the current track of the playlist the
      // service is playing.
      case PAUSE_MENU_BUTTON:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case STOP_MENU_BUTTON:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(index))
        {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Seeks the service to 0 when the row is the playing track, and in every case with a bound
      // cache service records size 0 for the item's URI; the list is redrawn only if something
      // changed.
      case RESET_POSITION_MENU_BUTTON:
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setItemSize(playlist.getUri(index), 0);
            }
            changed = true;
          }
          else if (cacheService != null)
          {
            cacheService.setItemSize(playlist.getUri(index), 0);
            changed = true;
          }

          if (changed)
          {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletes the cached copy, directly or through a started cache service.
      case UNCACHE_MENU_BUTTON:
        if (playlist != null)
        {
          final AudioItem cacheItem = playlist.getItem(index);
          if (cacheItem != null)
          {
            if (cacheService == null)
            {
              intent = new Intent("com.dordalio.heniolala.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dordalio.heniolala.extra.FROM_URI", cacheItem.uri);
              startService(intent);
            }
            else
            {
              cacheService.deleteCachedFile(cacheItem.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists; a spinner requested before the menu
    // existed is started now.
    if (needsRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);

      // Start the animation now if it was requested before the menu existed
      if (refreshPending)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass variant is given the inflater and the menu.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

      if (shuffleSubMenu != null)
      {
        final MenuItem currentShuffleItem = shuffleSubMenu
            .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                : R.id.shuffle_mode_on);
        if (currentShuffleItem != null)
        {
          currentShuffleItem.setChecked(true);
        }
      }
    }

    final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      final SubMenu repeatSubMenu = repeatItem.getSubMenu();

      if (repeatSubMenu != null)
      {
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        final Playlist.RepeatMode repeatMode = getRepeatMode();

        int repeatId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        final MenuItem currentRepeatItem = repeatSubMenu.findItem(repeatId);
        if (currentRepeatItem != null)
        {
          currentRepeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handler for generic onClick() callbacks.
   */
  @Override
  public void onClick(View argView)
  {
    // A null view is ignored; otherwise the view id picks the action.
    if (argView == null)
    {
      return;
    }

    Intent serviceIntent = null;

    final int myId = argView.getId();

    // Play hands the local playlist to the service and asks it to play the playlist's current
    // index, or 0 with no playlist.
    if (myId == R.id.play)
    {
      if (audioService != null)
      {
        // Set the service's playlist to the active playlist
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.dordalio.heniolala.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (myId == R.id.pause)
    {
      if (audioService != null)
      {
        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (myId == R.id.stop)
    {
      if (audioService != null)
      {
        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
    }
    else if (myId == R.id.prev)
    {
      // Previous and next go to the service when this playlist is playing; otherwise they only
      // move the local current index and redraw the rows.
      if (isPlayingCurrentPlaylist())
      {
        serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        // We're viewing a different playlist to the one that's currently
        // playing so just select the previous track in the playlist
        if (playlist != null)
        {
          playlist.previous();

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (myId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }
      else
      {
        // We're viewing a different playlist to the one that's currently
        // playing so just select the next track in the playlist
        if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    else if (myId == R.id.indicator_shuffle)
    {
      // The shuffle indicator toggles between the two modes and shows a toast naming the new
      // state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (myId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
      final Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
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

  /**
   * Called when an item in the list is clicked, plays the selected song
   * 
   * @param position The item index that has been clicked.
   */
  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      final AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Every entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected relies on.
        menu.add(TRACK_INFO_MENU_BUTTON, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices with a phone radio.
      if (ringtoneEnabled && hasPhoneRadio())
      {
        menu.add(RINGTONE_MENU_BUTTON, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled)
      {
        menu.add(NOTIFICATION_SOUND_MENU_BUTTON, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled)
      {
        menu.add(ALARM_SOUND_MENU_BUTTON, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled)
      {
        menu.add(SHARE_AUDIO_MENU_BUTTON, position, 0, R.string.audio_context_menu_share);
      }

      // A remote file gets the cache entries that onContextItemSelected handles.
      if (audioItem != null && audioItem.isCacheable())
      {
        addCacheMenuEntries(menu, position);
      }
    }
  }

  private String getSoundTypeLabel(int ringtoneType)
  {
    final int labelResId;

    // Maps RingtoneManager types to their label strings and throws IllegalArgumentException for
    // any other value.
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelResId);
  }

  /**
   * Builds "title (artist, album, year)" from the parts that are present, appends the URI for
   * shareable items, and wraps the result in listening_to. Example: title "Song", artist "X",
   * album "Y" and no year give "Song (X, Y)". Without a title only the URI is used; with neither,
   * the result is empty, for the caller's fallback.
   */
  private String buildNowPlayingText(final AudioItem audioItem)
  {
    String strLine = "";

    if (audioItem != null)
    {
      final String audioTitle = audioItem.title;
      if (audioTitle != null && audioTitle.length() > 0)
      {
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;

        final boolean haveArtist = (artist != null && artist.length() > 0);
        final boolean haveAlbum = (album != null && album.length() > 0);
        final boolean haveYear = (year != null && year.length() > 0);

        // The present parts are joined with commas inside parentheses after the title; with none
        // present the title stands alone.
        if (haveArtist || haveAlbum || haveYear)
        {
          strLine = audioTitle + " (";

          if (haveArtist)
          {
            strLine += artist;
            if (haveAlbum)
            {
              strLine += ", " + album;
            }

            if (haveYear)
            {
              strLine += ", " + year;
            }
          }
          else if (haveAlbum)
          {
            strLine += album;

            if (haveYear)
            {
              strLine += ", " + year;
            }
          }
          else if (haveYear)
          {
            strLine += year;
          }

          strLine += ")";
        }
        else
        {
          strLine = audioTitle;
        }

        // The URI is appended only for items that allow sharing it.
        if (audioItem.isShareable())
        {
          if (strLine.length() > 0)
          {
            strLine += " ";
          }

          strLine += audioItem.uri;
        }
      }
      else
      {
        final String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
        {
          strLine = audioItem.uri;
        }
      }
    }

    // An empty result is returned as is, so callers can substitute their own fallback.
    return strLine.length() > 0 ? getString(R.string.listening_to, strLine) : strLine;
  }

  private void playTrack(final int trackIndex)
  {
    if (playlist != null)
    {
      // The local current index is set first, even when the service is unbound and nothing else
      // happens.
      playlist.setCurrentIndex(trackIndex);
    }

    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is taken from the adapter; without an item or a bound service nothing is sent.
    final AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);

    if (audioItem != null && audioService != null)
    {
      // Set the playlist and flags on the service before sending the play intent
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("com.dordalio.heniolala.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);

      // The title view is looked up again on the next setTrackTitle call.
      titleView = null;

      // When the connection is not up yet, the play intent also serves as the bind intent;
      // onServiceConnected then redraws the player.
      if (!serviceBound)
      {
        bindPending = true;
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlayerUi();
    }
  }

  /**
   * Runs on a background thread and brings each playlist item's cache record in line with the
   * files on disk and the service's playback state, returning Boolean true when any record
   * changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by AudioCacheServiceReceiver before execute; the task reads the activity's fields
     * through it.
     */
    Audio603279 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean dirty = false;

      if (activity.playlist != null && activity.cacheService != null)
      {
        // Both settings are read once per run and apply to every item.
        final boolean canPlayFromCache = CacheSettings.isCacheEnabled();
        final boolean canDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          final boolean playingSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, a placeholder item stands in for the current
          // item, so isCurrentItem compares against that placeholder.
          final AudioItem currentItem = (playingSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

          final int playlistSize = activity.playlist.size();
          // Both loops stop early once the task is cancelled.
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
          {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              final String key = audioItem.uri;
              final boolean isCurrentItem = audioItem.isSameAs(currentItem);

              if (activity.cacheService.hasItem(key))
              {
                final CacheItem item = activity.cacheService.getCacheItem(key);
                // A record marked available is marked unavailable when the file is missing or
                // playing from cache is off.
                if (item.available)
                {
                  // Cache item is marked available so ensure that the local file exists
                  if (!(canPlayFromCache && activity.cachedFileExists(item.fileName)))
                  {
                    activity.cacheService.setItemAvailable(key, false);
                    dirty = true;
                  }
                }
                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded record that is not available becomes available when its file
                  // exists, and otherwise falls back to NONE.
                  if (canPlayFromCache && activity.cachedFileExists(item.fileName))
                  {
                    activity.cacheService.setItemAvailable(key, true);
                  }
                  else
                  {
                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                  }
                  dirty = true;
                }

                // item.state holds the value read before the updates above in this pass.
                final CacheItem.CacheState state = item.state;
                // Queued items start downloading only when auto-download is on and the item is
                // cacheable and not a live stream.
                if (canDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                  {
                    activity.cacheService.startDownload(audioItem.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingSame || !isCurrentItem))
                {
                  // State is marked as playing but it isn't so set it to be stopped
                  activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                  // A record still marked playing or streaming is set to STOPPED unless it belongs
                  // to the track the service is playing now.
                  dirty = true;
                }
              }

              // The playing track mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused; in any other state its record is left untouched.
              if (playingSame && isCurrentItem)
              {
                // The currently playing track so mirror the service state
                final CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemState(key, newState);
                dirty = true;
              }
            }
          }
        }
        else
        {
          // Player isn't currently active so just check the cache information for the active playlist
          final int playlistSize = activity.playlist.size();
          // Without a bound player only availability is checked: available records lose that mark
          // when the file is gone, and downloaded ones gain it or drop to NONE.
          for (int i = 0; i < playlistSize && !isCancelled(); i++)
          {
            final AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              final String key = item.uri;
              if (activity.cacheService.hasItem(key))
              {
                final CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                if (cacheItem.available)
                {
                  // Cache item is marked available so ensure that the local file exists
                  if (canPlayFromCache && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setItemAvailable(key, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (canPlayFromCache && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setItemAvailable(key, true);
                  }
                  else
                  {
                    activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                  }
                }
                dirty = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        final AudioCacheService cacheService = activity.cacheService;
      }

      // The flag tells onPostExecute whether the rows need a redraw.
      return Boolean.valueOf(dirty);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      final Boolean dirty = (Boolean) result;
      // Runs on the UI thread; the list is redrawn only when the task was not cancelled and
      // changed at least one record.
      if (!isCancelled() && dirty.booleanValue() && activity.recyclerView != null)
      {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
