/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * static field and in private SharedPreferences, so getStatus and the is* helpers can be queried
 * from other components and after a process restart. A loaded or expanded playlist becomes the
 * static current playlist. EXPAND and SAVE both work on that playlist, so one must be loaded or
 * set before either action runs. CANCEL is handled in onStartCommand on the main thread, which
 * flags the running loader or expander and stops the service.
 */
package com.dordalio.heniolala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio603330_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by static callers; it is replaced only after a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  // Static, so it stays UNKNOWN in a new process until an operation runs there (see getStatus).
  private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because these are written on the worker thread in onHandleIntent and read on the main
   * thread by onStartCommand and onDestroy to cancel work in progress.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL start command; nothing in this class clears it, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;

  public Audio603330_PlaylistManager()
  {
    super("Audio603330_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
   * (86400000 ms) that onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent("com.dordalio.heniolala.Audio603330.PlaylistManager.action.LOAD", null, ctx, Audio603330_PlaylistManager.class);
    intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null without changing the status when the loader reports cancelled or failed after
   * open, and sets STALE, NOT_FOUND or ERROR_LOADING on the other null outcomes; only a read that
   * completes sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null)
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, filename);
        if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.isFailed()))
          return null;
        // Example: maxAge 86400000 and a file stamped 10 hours ago gives fileAge 36000000, which
        // passes; a timestamp in the future gives a negative age and counts as stale, as does
        // anything older than a day.
        long fileAge = now - this.playlistLoader.timestamp;
        if ((maxAge > 0L) && ((fileAge < 0L) || (fileAge > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.playlistLoader.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = wrapper.getSharedPreferences("com.dordalio.heniolala.Audio603330.PlaylistManager", Context.MODE_PRIVATE);

    // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name; a
    // missing key or null prefs yields UNKNOWN.
    PlaylistStatus stored = ((prefs != null) && (prefs.contains("STATUS"))) ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))  : status;
    // A LOADING or EXPANDING left by a process that died is over: nothing has run in this one, where
    // the static status is still UNKNOWN.
    return ((Audio603330_PlaylistManager.status == PlaylistStatus.UNKNOWN) && ((stored == PlaylistStatus.LOADING) || (stored == PlaylistStatus.EXPANDING))) ? status : stored;
  }

  public static String getPrefix()
  {
    return "com.dordalio.heniolala.Audio603330.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast.
   * On success the status goes from SAVING to SAVED, and PLAYLIST_SAVED carries the filename. An
   * IOException falls through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!filename.equals("")))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  /**
   * Updates the static field and the stored copy together, because getStatus reads both. commit
   * writes synchronously, which blocks only the worker thread since every caller runs from
   * onHandleIntent.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    putStatus("STATUS", status);
  }

  private void sendPlaylistSaved(String filename)
  {
    Intent intent = new Intent();

    intent.setAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_SAVED");

    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);

    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.dordalio.heniolala.Audio603330.PlaylistManager", Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(key, value.name());

        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so a receiver can tell which failure or cancellation occurred;
   * the filename and playlist id are added only when non-null.
   */
  private void sendError(String filename, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.ERROR");

    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null)
      intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);

    if (playlistId != null)
    {
      intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * broadcastManager must be set here, before any intent is handled, because every send method
   * uses it.
   */
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a save in progress is not marked
    // cancelled when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null))
    {
      if ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning()))
      {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if ((this.playlistExpander != null) && (
      (this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
    {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time in arrival order. LOAD, EXPAND
   * and SAVE each set a status first and report their outcome by local broadcast.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    Intent broadcastIntent;
    String action = intent.getAction();

    if ("com.dordalio.heniolala.Audio603330.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");

      long maxAgeMs = intent.getLongExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if ((filename == null) || (filename.equals("")))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        sendError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMs);

      // Checked after loading, so a cancel that arrives mid-load turns even a successfully read
      // playlist into CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        sendError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          broadcastIntent = new Intent();

          broadcastIntent.setAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_LOADED");

          broadcastIntent.addCategory("android.intent.category.DEFAULT");

          // Assigned before sending, so a receiver that calls getCurrentPlaylist sees the new
          // playlist.
          currentPlaylist = playlist;

          broadcastIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);

          broadcastIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      // Reached when loadPlaylist returned null. The STATUS extra then reads STALE, NOT_FOUND or
      // ERROR_LOADING, or still LOADING when the loader reported failure after open.
      broadcastIntent = new Intent();

      broadcastIntent.setAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

      broadcastIntent.addCategory("android.intent.category.DEFAULT");

      broadcastIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", this.status.name());

      broadcastIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);

      this.broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if ("com.dordalio.heniolala.Audio603330.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist; without one it
      // fails at once with ERROR_EXPANDING.
      Playlist origPlaylist = currentPlaylist;

      if (origPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendError(null, null);
        return;
      }

      String origPlaylistId = origPlaylist.id;

      // All four array ids must be supplied: a missing extra becomes 0, which names no resource,
      // and getStringArray then throws Resources.NotFoundException.
      int filesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", 0);

      int titlesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", 0);

      int descriptionsResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

      int trackTypesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");

      // A null filename still passes this test, so a null filename with the flag set attempts a
      // save that savePlaylist rejects with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

      if (this.cancelled)
      {
        // the checks below are skipped, so the cancel is reported once
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, origPlaylist.id);
        return;
      }
      else
      {
        Resources rsrc = getResources();
        if (rsrc != null)
        {
          // The expanded playlist keeps the original id and folder and takes description, creator,
          // category and version from it; its tracks come from the four resource arrays.
          this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.folder);

          if (this.playlistExpander != null)
          {
            String[] fileNames = rsrc.getStringArray(filesResId);

            String[] titles = rsrc.getStringArray(titlesResId);

            String[] descriptions = rsrc.getStringArray(descriptionsResId);

            String[] trackTypes = rsrc.getStringArray(trackTypesResId);

            Playlist.PlaylistExpander expander = this.playlistExpander;

            expander.description = origPlaylist.description;

            expander.creator = origPlaylist.creator;

            expander.category = origPlaylist.category;

            expander.version = origPlaylist.version;

            playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }

      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        sendError(null, origPlaylistId);
        return;
      }
      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        // AudioService is passed the original playlist, before currentPlaylist is replaced by the
        // expanded one.
        AudioService.onPlaylistExpanded(origPlaylist);

        if (playlist != null)
        {
          broadcastIntent = new Intent();

          broadcastIntent.setAction("com.dordalio.heniolala.Audio603330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

          broadcastIntent.addCategory("android.intent.category.DEFAULT");

          currentPlaylist = playlist;

          broadcastIntent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          this.broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving runs after the EXPANDED broadcast, so receivers learn of the expansion before any
        // save result.
        if (saveAfterExpanding)
        {
          savePlaylist(playlist, filename);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      sendError(null, origPlaylistId);
      return;
    }
    if ("com.dordalio.heniolala.Audio603330.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again and reports SAVED or ERROR_SAVING; with no current playlist
      // it ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME"));
    }
    else
    {
      "com.dordalio.heniolala.Audio603330.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Runs on the main thread when the intent is delivered, so a CANCEL reaches work already running
   * in onHandleIntent instead of waiting behind it in the queue. The intent is still passed to
   * super, which queues it, and onHandleIntent takes no action for it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.dordalio.heniolala.Audio603330.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.playlistLoader != null)
      {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.playlistExpander != null)
      {
        this.playlistExpander.cancel();
      }

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
