/*
 * Requests run on the IntentService worker thread, one at a time. onHandleIntent reads the item,
 * folder and type extras. copyToStorage then writes the bytes that open supplies, and the media
 * store insert yields a uri that RingtoneManager is asked to use. broadcast reports the outcome.
 * onCreate binds AudioCacheService and onDestroy unbinds it, so cacheService is filled from the
 * main thread while requests run, and open reads it once per call.
 */
package com.dordalio.heniolala;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (a bundled
 * asset under AUDIO_FOLDER, a file on the device, or a remote file: its cached copy when
 * AudioCacheService has one, else the file itself) is copied into the external storage folder of
 * that sound type, entered in the media store and handed to RingtoneManager. The result is a
 * RINGTONE_SET or ERROR local broadcast, both carrying RINGTONE_TYPE. A live stream is refused.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * The item extra is a Parcelable AudioItem; the folder extra is used only for bundled assets, as
   * the subfolder of the asset path.
   */
  static final String EXTRA_AUDIO_ITEM = "com.dordalio.heniolala.SetRingtoneService.AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = "com.dordalio.heniolala.SetRingtoneService.AUDIO_FOLDER";
  /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
  static final String EXTRA_RINGTONE_TYPE = "com.dordalio.heniolala.SetRingtoneService.RINGTONE_TYPE";
  /**
   * Put only on ERROR broadcasts; a RINGTONE_SET broadcast carries just the type.
   */
  static final String EXTRA_ERROR_MESSAGE = "com.dordalio.heniolala.SetRingtoneService.ERROR_MESSAGE";
  /**
   * Both actions go out through LocalBroadcastManager, so only receivers in this process see them.
   */
  static final String BROADCAST_RINGTONE_SET = "com.dordalio.heniolala.SetRingtoneService.RINGTONE_SET";
  static final String BROADCAST_ERROR = "com.dordalio.heniolala.SetRingtoneService.ERROR";

  /** Set on the main thread when a running AudioCacheService is bound; read on the worker thread. */
  private volatile AudioCacheService cacheService;

  private final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Any other binder, or a service already collected, leaves cacheService null, and open then
      // reads the track from its own source.
      cacheService = binder instanceof ServiceBinder
          ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Cleared so that open stops reaching a service whose process connection is gone.
      cacheService = null;
    }
  };

  public SetRingtoneService()
  {
    // The name given to the worker thread that runs onHandleIntent.
    super("SetRingtoneService");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Without BIND_AUTO_CREATE this connects only to a cache service that is already running.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
  }

  @Override
  public void onDestroy()
  {
    // Ends the binding that onCreate made, so the connection does not outlive this service.
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra means TYPE_RINGTONE.
    final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

    // Checked before copyToStorage, so a stream never creates a file on storage.
    if (item.type.isLiveStream())
    {
      broadcast(BROADCAST_ERROR, type, getString(R.string.ringtone_live_stream_refused));
      return;
    }
    try
    {
      // Any IOException from opening or copying goes to the catch below, which reports the
      // exception's message instead of the title.
      final File file = copyToStorage(item, folder, type);

      // Only the flag that matches type is true; IS_MUSIC is false so the copy is not marked as
      // music.
      final ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      // getContentUriForPath picks the media table from the file's path; insert returns null when
      // the row could not be added.
      final Uri uri = getContentResolver().insert(
          MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

      // RingtoneManager ignores a uri whose media type it can't read, so the setting is read back.
      if (uri != null)
      {
        // Only a uri from a successful insert is ever handed to RingtoneManager.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      }
      // A failed insert and a read-back that differs from the inserted uri both end in ERROR, with
      // the track title in the message.
      if (uri == null || !uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
      {
        broadcast(BROADCAST_ERROR, type, getString(R.string.ringtone_not_set, item.title));
        return;
      }
      broadcast(BROADCAST_RINGTONE_SET, type, null);
    }
    catch (IOException e)
    {
      broadcast(BROADCAST_ERROR, type, getString(R.string.ringtone_not_set, e.getMessage()));
    }
  }

  /** Copies the track into Ringtones/, Notifications/ or Alarms/ on external storage. */
  private File copyToStorage(AudioItem item, String folder, int type) throws IOException
  {
    // TYPE_NOTIFICATION maps to Notifications, TYPE_ALARM to Alarms, and every other value,
    // TYPE_RINGTONE included, to Ringtones.
    final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    final File dir = Environment.getExternalStoragePublicDirectory(directory);
    // The folder is created when missing; if that fails, the IOException carries the folder path
    // as its message.
    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException(dir.getPath());
    }
    final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

    // The input is opened before the output file, so a source that cannot be opened leaves no
    // empty file behind.
    final InputStream in = open(item, folder);
    try
    {
      final OutputStream out = new FileOutputStream(file);
      try
      {
        final byte[] buffer = new byte[8192];
        // read blocks until it has at least one byte or returns -1 at the end, so the loop ends
        // only when the source is exhausted.
        for (int n; (n = in.read(buffer)) > 0; )
        {
          out.write(buffer, 0, n);
        }
      }
      finally
      {
        // The nested finally blocks close the output and then the input even when a read or write
        // throws; the exception still reaches onHandleIntent.
        out.close();
      }
    }
    finally
    {
      in.close();
    }
    return file;
  }

  private InputStream open(AudioItem item, String folder) throws IOException
  {
    // Sources are tried in a fixed order: bundled asset, file on the device, cached copy, then the
    // network.
    if (item.isAsset())
    {
      // Folder "music" and uri "a.mp3" give "music/a.mp3"; no folder gives "a.mp3".
      return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }
    if (item.type == AudioItem.TrackType.LOCAL_FILE)
    {
      return new FileInputStream(item.uri);
    }
    // The volatile field is read once, so the null check and the calls below use the same instance
    // even if a disconnect clears the field in between.
    final AudioCacheService cache = cacheService;
    if (cache != null && cache.isCached(item.uri))
    {
      // A cached copy is read from disk instead of being downloaded again.
      return new FileInputStream(cache.getItemPath(item.uri));
    }
    return new URL(item.uri).openStream();
  }

  private void broadcast(String action, int type, String message)
  {
    final Intent intent = new Intent(action);
    // A receiver's IntentFilter must list CATEGORY_DEFAULT, because an intent matches only filters
    // that contain all of its categories.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_RINGTONE_TYPE, type);
    if (message != null)
    {
      intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
