/*
 * Exercises AudioService through start commands as the notification and screens send them, and
 * SetRingtoneService through a direct onHandleIntent call. setUp makes every media source a
 * prepared one-second track, records the services' local broadcasts, binds AudioService and hands
 * it the four-track list Audio603279 builds. Each command runs startCommand and then idles the
 * main looper, so sent() returns, in order, the broadcasts that command caused and clears them;
 * tests compare these with the service's state, current item and notifications. Time-driven
 * behaviour, such as a track ending, follows from idling the looper by a set duration.
 */
package com.dordalio.heniolala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the screens bind and command it, and SetRingtoneService as they start it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Kept to send start commands and to destroy the service; service is the object behind its
   * binder.
   */
  private ServiceController<AudioService> controller;
  private AudioService service;
  /**
   * The list given to the service in setUp; its current index shows which track the service moved
   * to.
   */
  private Playlist playlist;

  @Before
  public void setUp()
  {
    // The phone's part: every data source is a track of one second, prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
    filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
    filter.addAction(AudioService.BROADCAST_ERROR);
    filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
    filter.addAction(SetRingtoneService.BROADCAST_ERROR);
    // Lets broadcasts that carry the DEFAULT category match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context c, Intent intent)
      {
        broadcasts.add(intent);
      }
    }, filter);

    // Bound as the screens bind it: the START intent and the connection's ServiceBinder.
    controller = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_START)).create();
    // The START intent the controller was built with is the one passed to onBind, and the service
    // is taken from ServiceBinder.serviceRef.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceRef.get();
    playlist = screenList();
    service.setPlaylist(playlist);
  }

  @After
  public void tearDown()
  {
    controller.destroy();
  }

  /** Audio603279's list as its onCreate builds it: asset, remote file, live stream, playlist URL. */
  private Playlist screenList()
  {
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    // folder and id are set before fromResources; the ringtone test passes this folder on, and the
    // asset it reads sits under it.
    builder.folder = "Audio603279/playlist_0";
    builder.id = "com.dordalio.heniolala.Audio603279";
    return builder.fromResources(context, R.array.Audio603279_track_files, R.array.Audio603279_track_titles,
        R.array.Audio603279_track_descriptions, R.array.Audio603279_track_types).build();
  }

  private void command(Intent intent)
  {
    // Every command uses start id 1; idling with zero duration runs what is already due, so the
    // command's callbacks and broadcasts happen before this returns.
    controller.withIntent(intent).startCommand(0, 1);
    idle(Duration.ZERO);
  }

  private void command(String action, int track)
  {
    // Callers pass -1 where the action needs no track, as for pause.
    command(new Intent(action, null, context, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, track));
  }

  private static void idle(Duration duration)
  {
    // idleFor moves the looper's clock forward, so a one-second idle takes a playing track to its
    // end.
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  /** The broadcast actions, with the state for STATE_CHANGED, in order. */
  private List<String> sent()
  {
    final List<String> sent = new ArrayList<>();
    for (Intent intent : broadcasts)
    {
      final String state = intent.getStringExtra(AudioService.EXTRA_STATE);
      // A STATE_CHANGED shows as its state, such as "Playing"; any other action shows as the part
      // after its last dot, such as "TRACK_CHANGED".
      sent.add(state != null ? state : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    // Clearing makes each call return only what came since the previous one.
    broadcasts.clear();
    return sent;
  }

  private static List<String> actionsOf(Notification notification)
  {
    final List<String> actions = new ArrayList<>();
    for (Notification.Action action : notification.actions)
    {
      // Each action's PendingIntent is unwrapped to the intent it was made from, to compare its
      // action string.
      actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
    }
    return actions;
  }

  @Test
  public void playsTheAssetTrackAndReportsPlaying()
  {
    command(service.getPlayAction(), 0);

    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    // The track change is reported first, then Preparing and Playing once the one-second source is
    // prepared.
    assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), sent());
    assertEquals("Soft Chime", service.getNowPlayingText());
    // Track 0 is an asset, not a stream, and its duration is the 1000 ms every source gets in
    // setUp.
    assertTrue(service.hasTrack() && !service.isStreaming() && service.getDuration() == 1000);
    // The notification's controls carry the service's own actions.
    final Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(List.of(service.getPrevAction(), service.getPauseAction(), service.getStopAction(),
        service.getNextAction()), actionsOf(notification));
  }

  @Test
  public void pauseNextAndStopChangeStateAndTrack()
  {
    command(service.getPlayAction(), 0);
    // Drops the broadcasts of starting playback so the pause is checked alone.
    sent();

    command(service.getPauseAction(), -1);
    assertEquals(List.of("Paused"), sent());
    assertTrue(service.isPaused());
    // Paused, the notification stays (no longer in the foreground) with Play in place of Pause.
    final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    assertTrue(actionsOf(shadowOf(notifications).getNotification(R.id.playback_notification))
        .contains(service.getPlayAction()));

    // Next carries no track index; the service moves from 0 to 1, the remote file, which counts as
    // streaming.
    command(new Intent(service.getNextAction(), null, context, AudioService.class));
    assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), sent());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("Morning Bells", service.getCurrentItem().title);
    assertTrue(service.isStreaming());

    command(new Intent(service.getStopAction(), null, context, AudioService.class));
    assertEquals(List.of("Stopped"), sent());
    // Stopping clears the current item and reports position -1.
    assertTrue(service.isStopped() && service.getCurrentItem() == null && service.getPosition() == -1);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void theEndOfATrackFollowsTheRepeatMode()
  {
    // Under ONE_TRACK, track 1 ending after one second starts the same track again with a new
    // TRACK_CHANGED, Preparing, Playing.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    command(service.getPlayAction(), 1);
    sent();
    idle(Duration.ofMillis(1000));
    assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), sent());
    assertEquals(1, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // Track 3 is the last of four, so under ALL_TRACKS its end wraps to index 0.
    command(service.getPlayAction(), 3);
    idle(Duration.ofMillis(1000));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // Under OFF, the end of the last track only stops playback.
    command(service.getPlayAction(), 3);
    sent();
    idle(Duration.ofMillis(1000));
    assertEquals(List.of("Stopped"), sent());
  }

  @Test
  public void aDataSourceThatFailsReportsError()
  {
    // The exception is bound to track 1's source, so setting it as the data source fails.
    ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("unreachable"));
    command(service.getPlayAction(), 1);

    // The failure follows TRACK_CHANGED and Preparing, and Stopped is sent before ERROR.
    assertEquals(List.of("TRACK_CHANGED", "Preparing", "Stopped", "ERROR"), sent());
    assertTrue(service.isStopped());
  }

  @Test
  public void aPlayRequestForAPlaylistNotHeldLoadsItThroughItsManager()
  {
    // The manager saves this list to the named file so the load later in this test can read it
    // back.
    Audio603279_PlaylistManager.setCurrentPlaylist(playlist);
    final Intent save = new Intent(Audio603279_PlaylistManager.getActionPrefix() + "action.SAVE")
        .putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", "Audio603279_playlist.json");
    Robolectric.buildIntentService(Audio603279_PlaylistManager.class, save).create().get().onHandleIntent(save);
    // With no playlist held, the play request must get one through its load intent.
    service.setPlaylist(null);

    // As the cache's auto-play PendingIntent asks for it.
    final Intent load = Audio603279_PlaylistManager.createLoadIntent(context, "Audio603279_playlist.json");
    // The request carries the track, playlist id, title and a PendingIntent that starts the load;
    // until the load arrives the service shows the title but stays stopped.
    command(new Intent(service.getPlayAction(), null, context, AudioService.class)
        .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
        .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
        .putExtra(AudioService.EXTRA_TITLE, "Morning Bells")
        .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
            PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
    assertEquals("Morning Bells", service.getNowPlayingText());
    assertTrue(service.isStopped());

    Intent sentLoad = null;
    // The PendingIntent was sent as a service start; the last started service equal to load by
    // filterEquals is the one to run.
    for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
    {
      sentLoad = load.filterEquals(started) ? started : sentLoad;
    }
    // Running the load by hand and idling delivers the result, after which the service plays.
    Robolectric.buildIntentService(Audio603279_PlaylistManager.class, sentLoad).create().get().onHandleIntent(sentLoad);
    idle(Duration.ZERO);
    assertTrue(service.isPlaying());
    // The held playlist matches the original by isSameAs but is a different object, read back from
    // the file, and sits at the requested track.
    assertTrue(playlist.isSameAs(service.getPlaylist()) && service.getPlaylist() != playlist);
    assertEquals(1, service.getPlaylist().getCurrentIndex());
  }

  /** The phone's media store: it takes the copied file and knows its type. */
  public static class MediaStoreStandIn extends ContentProvider
  {
    @Override
    public boolean onCreate()
    {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
      return null;
    }

    @Override
    public String getType(Uri uri)
    {
      // Every uri reports this audio type.
      return "audio/x-wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
      // Answers with id 7 appended to the given uri, so the uri stored as default ringtone has
      // this provider's authority.
      return ContentUris.withAppendedId(uri, 7);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
      return 0;
    }
  }

  private void setAs(int track, int type)
  {
    // The service reads the track item, the playlist folder and the ringtone type from these
    // extras.
    final Intent intent = new Intent(context, SetRingtoneService.class)
        .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(track))
        .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
        .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
    // Called directly on the test thread, then idled so its broadcast is delivered before sent()
    // is read.
    Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    idle(Duration.ZERO);
  }

  @Test
  public void setRingtoneServiceSetsABundledTrackAndRefusesAStream() throws Exception
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registered under MediaStore's authority, so the service's insert reaches this provider.
    Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);

    setAs(0, RingtoneManager.TYPE_RINGTONE);
    assertEquals(List.of("RINGTONE_SET"), sent());
    // Track 0 is copied to the public ringtones directory under the asset's file name.
    final File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
        "Soft_Chime.wav");
    try (AssetFileDescriptor asset = context.getAssets().openFd("Audio603279/playlist_0/Soft_Chime.wav"))
    {
      // Equal length with the bundled asset shows the whole file was copied.
      assertEquals(asset.getLength(), copy.length());
    }
    final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
    assertEquals(MediaStore.AUTHORITY, ringtone.getAuthority());

    // Track 2 is a stream: the service reports ERROR and no alarm sound is set.
    setAs(2, RingtoneManager.TYPE_ALARM);
    assertEquals(List.of("ERROR"), sent());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
  }
}
