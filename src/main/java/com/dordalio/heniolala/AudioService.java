/*
 * Plays a playlist's tracks through one MediaPlayer, created fresh for each track and released
 * before the next one. It moves through Preparing, Playing, Paused and Stopped, and every setState
 * both broadcasts the new state and rebuilds the notification. Commands come in through
 * onStartCommand. Bound screens call the public getters and setPlaylist directly. Playlist
 * managers reach the running instance through the static hooks, which post to the main thread so
 * that every field is read and written on that one thread. A PLAY for a playlist not yet held is
 * parked in pendingPlaylistId, startIndex and autoPlay until onPlaylistLoaded delivers a list with
 * that id.
 */
package com.dordalio.heniolala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. Every screen binds it (action START) and hands it a playlist, then starts
 * it with the action strings it returns. It plays the playlist's items with a MediaPlayer: a
 * bundled asset through its AssetFileDescriptor, a file on the device or the cached copy of a
 * remote file by path, a remote file or a live stream by URL. At the end of a track it moves on as
 * the playlist's shuffle and repeat modes say. The screens follow it through local broadcasts, and
 * while a track is loaded a notification shows it with previous, play or pause, stop and next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
  /** The names are sent in the STATE extra and parsed back with valueOf. */
  public enum PlaybackState
  {
    Preparing, Stopped, Playing, Paused
  }

  /**
   * START matches no branch of onStartCommand, so a start intent carrying it only updates
   * playerType.
   */
  static final String ACTION_START = "com.dordalio.heniolala.audio.action.START";
  static final String ACTION_PLAY = "com.dordalio.heniolala.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.dordalio.heniolala.audio.action.PAUSE";
  static final String ACTION_STOP = "com.dordalio.heniolala.audio.action.STOP";
  static final String ACTION_PREVIOUS = "com.dordalio.heniolala.audio.action.PREVIOUS";
  static final String ACTION_NEXT = "com.dordalio.heniolala.audio.action.NEXT";

  static final String EXTRA_TRACK_INDEX = "com.dordalio.heniolala.extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = "com.dordalio.heniolala.extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = "com.dordalio.heniolala.extra.PLAYLIST_ID";
  static final String EXTRA_TITLE = "com.dordalio.heniolala.extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dordalio.heniolala.extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = "com.dordalio.heniolala.extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = "com.dordalio.heniolala.extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = "com.dordalio.heniolala.extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = "com.dordalio.heniolala.extra.ERROR_MESSAGE";

  /**
   * All of these go out through broadcast(), so they always carry CATEGORY_DEFAULT.
   */
  static final String BROADCAST_STATE_CHANGED = "com.dordalio.heniolala.broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dordalio.heniolala.broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = "com.dordalio.heniolala.broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = "com.dordalio.heniolala.broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = "com.dordalio.heniolala.broadcast.ERROR";

  /**
   * Used both for the channel created on O and later and for every notification builder.
   */
  private static final String CHANNEL_ID = "playback";

  /** The running service, reached by the managers' hooks; set and read on the main thread. */
  private static AudioService instance;

  /**
   * The track a play request waiting for its playlist starts at. The screens reset it to 0, with
   * setAutoPlay(false), whenever they hand a playlist over or send a command.
   */
  public int startIndex;
  /** Whether a play request waits for its playlist, to play it once onPlaylistLoaded brings it. */
  private boolean autoPlay;
  /** The id (PLAYLIST_ID) of the playlist a play request waits for, or null. */
  private String pendingPlaylistId;

  /**
   * Replacing it through setPlaylist leaves the current player and currentItem untouched.
   */
  private Playlist playlist;
  /**
   * play() compares this with the playlist's item through AudioItem.isSame to choose between
   * resuming and reloading.
   */
  private AudioItem currentItem;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * Set true only by the network branch of playTrack and reset at the start of each track. It
   * stays set after stop, which is why isStreaming also checks state.
   */
  private boolean streaming;
  private String nowPlayingText = "";
  /**
   * Kept from the last intent that had PLAYER_TYPE and echoed in every STATE_CHANGED broadcast.
   */
  private int playerType;

  private LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /** A running AudioCacheService, bound to find cached copies of remote files; null otherwise. */
  private AudioCacheService cacheService;

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Any other binder leaves cacheService null, so playTrack never uses a cached copy and
      // streams remote files instead.
      cacheService = binder instanceof ServiceBinder
          ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheService = null;
    }
  };

  /**
   * Called by a playlist manager, on its worker thread, with a playlist it loaded. A play request
   * waiting for that playlist (see PLAY) gets it and plays, unless a screen has handed over a
   * playlist since (which resets setAutoPlay).
   */
  static void onPlaylistLoaded(final Playlist loaded)
  {
    // Commands and callbacks run on the main thread, so posting there keeps the hook from racing
    // with them over the service's fields.
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        // instance is read when the runnable runs, not when it is posted, so a service destroyed
        // in between is skipped.
        final AudioService service = instance;
        // A list whose id differs from the awaited one is ignored. For example, a list "B"
        // arriving while "A" is awaited changes nothing.
        if (service != null && service.autoPlay && loaded != null && loaded.id != null
            && loaded.id.equals(service.pendingPlaylistId))
        {
          // Cleared before playing, so a second delivery of the same list does not restart it.
          service.pendingPlaylistId = null;
          service.autoPlay = false;
          service.setPlaylist(loaded);
          // An index that is invalid for the delivered list makes playTrack start at 0.
          service.playTrack(service.startIndex);
        }
      }
    });
  }

  /**
   * Called by a playlist manager, on its worker thread, with a playlist as it was before its
   * expansion. An idle service holding that list lets go of it, so that the screen hands over the
   * expanded list (or a later play request loads it) instead of adopting the old one.
   */
  static void onPlaylistExpanded(final Playlist unexpanded)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        final AudioService service = instance;
        // Applies only while Stopped. A service that is preparing, playing or paused keeps the
        // unexpanded list until the next handover.
        if (service != null && service.state == PlaybackState.Stopped && unexpanded != null
            && unexpanded.isSameAs(service.playlist))
        {
          service.setPlaylist(null);
        }
      }
    });
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Published before anything else, so the static hooks can find this service from here on.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // Without BIND_AUTO_CREATE this connects only to a cache service that a screen started.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
  }

  @Override
  public void onDestroy()
  {
    // Releasing the player first means that no audio keeps running once the notification is
    // removed.
    releasePlayer();
    stopForeground(true);
    unbindService(cacheConnection);
    // Clears the field only when it still points here, so it never wipes a newer instance.
    if (instance == this)
    {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // The current value is the default, so an intent without the extra keeps the old type. It is
      // read before dispatch, so the broadcasts this command triggers already carry it.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      if (ACTION_PLAY.equals(action))
      {
        play(intent);
      }
      else if (ACTION_PAUSE.equals(action))
      {
        pause();
      }
      else if (ACTION_STOP.equals(action))
      {
        stop();
      }
      else if (ACTION_PREVIOUS.equals(action) && playlist != null)
      {
        playlist.previous();
        playTrack(playlist.getCurrentIndex());
      }
      else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
      {
        playTrack(playlist.getCurrentIndex());
      }
    }
    // After the process is killed the service is not restarted with a null intent, so the null
    // check only guards against other callers.
    return START_NOT_STICKY;
  }

  /**
   * PLAY: TRACK_INDEX (default: the current track) of the held playlist; a paused current track
   * resumes. When PLAYLIST_ID names another playlist than the one held, the request waits for it:
   * PLAYLIST_LOAD_INTENT asks its manager to load it, TITLE is shown meanwhile, and
   * onPlaylistLoaded plays it from startIndex.
   */
  private void play(Intent intent)
  {
    final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // The default is the held playlist's current index, or 0 when no playlist is held.
    final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);

    // Waiting happens only when the id differs from the held list's. For example, holding "A" and
    // receiving PLAY with "B" waits for B, while PLAY with "A" plays at once.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
    {
      final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      // Without a load intent the request falls through and plays the held playlist at index.
      if (loadIntent != null)
      {
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoPlay = true;
        setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        try
        {
          loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
          // With the id cleared, no loaded list can match any more, so the request is dropped.
          pendingPlaylistId = null;
        }
        // The current player is left alone, so whatever is playing goes on until the awaited list
        // arrives.
        return;
      }
    }

    // Example: paused on track 2, a PLAY without TRACK_INDEX defaults to 2 and resumes, while
    // TRACK_INDEX 3 reloads. Resuming also requires the item at that index to still be the loaded
    // one.
    if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
        && AudioItem.isSame(currentItem, playlist.getItem(index)))
    {
      player.start();
      setState(PlaybackState.Playing);
    }
    else
    {
      playTrack(index);
    }
  }

  /** Loads the playlist's track at index (the first one for an invalid index) and prepares it. */
  private void playTrack(int index)
  {
    // Released first, so at most one player exists and the old track's callbacks stop.
    releasePlayer();
    if (playlist == null || playlist.size() == 0)
    {
      stop();
      return;
    }
    // Example: index 5 in a 3-item playlist plays item 0.
    playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
    currentItem = playlist.getCurrentItem();
    streaming = false;
    setNowPlayingText(currentItem.title);
    // TRACK_CHANGED goes out before the Preparing state, so receivers see the new track before
    // they see the state change.
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    setState(PlaybackState.Preparing);

    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try
    {
      // The source is chosen in this order: a bundled asset, a device file, a cached copy, and
      // finally the network.
      if (currentItem.isAsset())
      {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; no folder gives "a.mp3".
        final String folder = playlist.folder;
        final AssetFileDescriptor fd = getAssets().openFd(
            folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      }
      else if (currentItem.type == AudioItem.TrackType.LOCAL_FILE)
      {
        player.setDataSource(currentItem.uri);
      }
      else if (currentItem.isCacheable() && cacheService != null && cacheService.isCached(currentItem.uri))
      {
        player.setDataSource(cacheService.getItemPath(currentItem.uri));
      }
      else
      {
        streaming = true;
        player.setDataSource(currentItem.uri);
      }
      // Completes asynchronously: onPrepared starts playback, and a failure arrives through
      // onError.
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e)
    {
      e.printStackTrace();
      fail();
    }
  }

  private void pause()
  {
    // A pause while Preparing is ignored, and the track starts playing once it is ready.
    if (state == PlaybackState.Playing)
    {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop()
  {
    releasePlayer();
    currentItem = null;
    setState(PlaybackState.Stopped);
    // The stop happens even if setState has just rebuilt nothing, because the notification was
    // already removed for Stopped.
    stopSelf();
  }

  /** Stops and reports the track that could not be played; Stopped first, so ERROR's text stays. */
  private void fail()
  {
    // Captured before stop() clears currentItem. With no item the message is built from an empty
    // title.
    final String title = currentItem != null ? currentItem.title : "";
    stop();
    final Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, title));
    broadcast(intent);
  }

  private void releasePlayer()
  {
    if (player != null)
    {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp)
  {
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** The end of a track: the next one as the shuffle and repeat modes say, or stop at the end. */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
    {
      playTrack(playlist.getCurrentIndex());
    }
    else
    {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    fail();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion,
    // which would advance to the next track.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    // Reports where the player actually landed after a seekTo, which can differ from the requested
    // position.
    intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
    broadcast(intent);
  }

  private void setState(PlaybackState newState)
  {
    state = newState;
    final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    // Sent as the enum name because receivers parse it back with valueOf.
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
    updateNotification();
  }

  private void setNowPlayingText(String text)
  {
    // null becomes "", so nowPlayingText is never null.
    nowPlayingText = text != null ? text : "";
    final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
    broadcast(intent);
  }

  private void broadcast(Intent intent)
  {
    // Receivers' filters must list CATEGORY_DEFAULT, because every category on an intent has to be
    // present in the filter for it to match.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Foreground with the notification while a track prepares or plays; the notification stays,
   * no longer foreground, while paused, and goes when stopped. Tapping it opens the list's screen.
   */
  private void updateNotification()
  {
    if (state == PlaybackState.Stopped)
    {
      stopForeground(true);
      return;
    }
    // FLAG_IMMUTABLE only exists from M on. Earlier versions get no extra flag.
    final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setContentText(getString(R.string.app_name))
        .setCategory(Notification.CATEGORY_TRANSPORT)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous), command(ACTION_PREVIOUS))
        .addAction(state == PlaybackState.Paused
            ? new NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.playback_play),
                command(ACTION_PLAY))
            : new NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.playback_pause),
                command(ACTION_PAUSE)))
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_stop), command(ACTION_STOP))
        .addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next), command(ACTION_NEXT));
    if (playlist != null && playlist.id != null)
    {
      // The playlist id is used as an activity class name, so tapping the notification opens the
      // activity named by that id.
      final Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable));
    }
    final Notification notification = builder.build();
    // stopForeground(false) keeps the notification up but lets the system stop the service. notify
    // then shows the Play button in place of Pause.
    if (state == PlaybackState.Paused)
    {
      stopForeground(false);
      notificationManager.notify(R.id.playback_notification, notification);
    }
    else
    {
      // Used for both Preparing and Playing, so the service is foreground from the moment a track
      // loads.
      startForeground(R.id.playback_notification, notification);
    }
  }

  private PendingIntent command(String action)
  {
    final int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    // All commands share request code 0. They stay distinct PendingIntents only because their
    // actions differ, and FLAG_UPDATE_CURRENT refreshes an existing one.
    return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
        PendingIntent.FLAG_UPDATE_CURRENT | immutable);
  }

  public PlaybackState getState()
  {
    return state;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  /** Hands a playlist (or null) to the service; what plays goes on until the next command. */
  public void setPlaylist(Playlist playlist)
  {
    // Does not release the player, so a track keeps playing from the old list until the next
    // command.
    this.playlist = playlist;
  }

  public void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  /** The track loaded (preparing, playing or paused), or null. */
  public AudioItem getCurrentItem()
  {
    return currentItem;
  }

  public String getNowPlayingText()
  {
    return nowPlayingText;
  }

  /** In ms; -1 without a prepared track. */
  public int getDuration()
  {
    // player is null in Stopped and not yet prepared in Preparing, hence the hasTrack guard.
    return hasTrack() ? player.getDuration() : -1;
  }

  /** In ms; -1 without a prepared track. */
  public int getPosition()
  {
    return hasTrack() ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int ms)
  {
    if (hasTrack())
    {
      // Completion arrives in onSeekComplete, which broadcasts the new position.
      player.seekTo(ms);
    }
  }

  /** A prepared track is loaded: playing or paused. */
  public boolean hasTrack()
  {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  public boolean isPlaying()
  {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused()
  {
    return state == PlaybackState.Paused;
  }

  /** Nothing is loaded or playing. */
  public boolean isStopped()
  {
    return state == PlaybackState.Stopped;
  }

  /** The loaded track comes from the network (a remote file not cached, or a live stream). */
  public boolean isStreaming()
  {
    // Masks the stale streaming flag, which is left set after a stop.
    return state != PlaybackState.Stopped && streaming;
  }

  public Playlist.RepeatMode getRepeatMode()
  {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode)
  {
    if (playlist != null)
    {
      // The mode is stored on the playlist object itself, so it travels with that list and is lost
      // when a different one is handed over.
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode()
  {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * The screens build their command intents from these action strings.
   */
  public String getPlayAction()
  {
    return ACTION_PLAY;
  }

  public String getPauseAction()
  {
    return ACTION_PAUSE;
  }

  public String getStopAction()
  {
    return ACTION_STOP;
  }

  public String getPrevAction()
  {
    return ACTION_PREVIOUS;
  }

  public String getNextAction()
  {
    return ACTION_NEXT;
  }
}
