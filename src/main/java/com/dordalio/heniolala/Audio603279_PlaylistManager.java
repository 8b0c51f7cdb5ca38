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

/**
 * PlaylistManager handles loading, saving and expanding of playlists.
 */
public class Audio603279_PlaylistManager extends IntentService
{
    /**
     * Playlist we are currently working on.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The IO task for loading/saving the current playlist.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * The IO task for expanding the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Used to indicate that cancellation was requested and we should try to discontinue
     * loading/saving/expanding as soon as possible.
     */
    private volatile boolean cancelled = false;

    /**
     * Used to broadcast a message when a playlist has been loaded/saved/expanded.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the current playlist operation. It is also persisted in the
     * shared preferences so it can be queried through getStatus(). It is static, so it stays
     * UNKNOWN in a new process until an operation runs there.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio603279_PlaylistManager()
	{
		// The name is used for the worker thread that runs onHandleIntent, one queued intent at a
		// time.
		super("Audio603279_PlaylistManager");
	}

    /**
     * Creates an intent for loading a playlist without any age limit.
     *
     * @param ctx the context.
     * @param filename the filename of the playlist.
     *
     * @return Intent the intent.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// Passes a max age of 0, which disables the age check in loadPlaylist. Without this extra,
		// LOAD falls back to one day.
		Intent intent = new Intent("com.dordalio.heniolala.Audio603279.PlaylistManager.action.LOAD", null, ctx,
			Audio603279_PlaylistManager.class);

		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
        // The cast matters because getLongExtra only finds a long value. An int 0 would be ignored
        // and the one-day default used instead.
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);

		return intent;
	}
	
    /**
     * Reads the status last persisted by setStatus, so any component can query it without a
     * service instance. Returns UNKNOWN when none was stored. valueOf throws if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        // The preference file name and the "STATUS" key must match those written in putStatus and
        // setStatus.
        SharedPreferences prefs = ctx.getSharedPreferences(
            "com.dordalio.heniolala.Audio603279.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                String name = prefs.getString(
                    "STATUS", 
                    PlaylistStatus.UNKNOWN.name());
                
                retval = PlaylistStatus.valueOf(name);
                // A LOADING or EXPANDING left by a process that died is over: nothing has run in this one.
                if (status == PlaylistStatus.UNKNOWN && (retval == PlaylistStatus.LOADING || retval == PlaylistStatus.EXPANDING))
                {
                    retval = PlaylistStatus.UNKNOWN;
                }
            }
        }

        return retval;
    }
    
	/**
	 * Returns the prefix for all actions the PlaylistManager listens for.
	 * 
	 * @return the action prefix.
	 */
	public static String getActionPrefix()
	{
		// Every action string handled in onHandleIntent and onStartCommand begins with this
		// prefix.
		return "com.dordalio.heniolala.Audio603279.PlaylistManager.";
	}
	
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The playlist is static, so it is shared by all service instances and by callers of
        // getCurrentPlaylist.
        currentPlaylist = playlist;
    }
    
    /**
     * Saves the playlist with the argument name.
     * 
     * @param playlist the playlist to save. If null, an error is reported.
     * @param filename the filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                // An IOException here falls through to the error status and broadcast below.
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from also being reported as an error.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for invalid arguments or a failed write. The filename may be null in the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field before persisting it, because broadcastError reads the field. Callers set the
     * status first and broadcast second.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        putStatus("STATUS", newStatus);
    }

    /**
     * Broadcasts the fact that a playlist has been saved successfully.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        // put together the intent to broadcast...
        intent.setAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String statusName, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.dordalio.heniolala.Audio603279.PlaylistManager", 
            Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(statusName, newStatus.name());
                // commit writes synchronously, so getStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error along with the current status.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        // put together the intent to broadcast...
        intent.setAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call.
        intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);                                
        }

        if (playlistId != null)
        {                                
            intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns the playlist currently being handled, or null if no 
     * playlist is currently active.
     * 
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
	/**
	 * Helper method that returns whether the current playlist is expanding.
	 * 
     * @param ctx the context.
     * 
	 * @return true if the playlist is expanding, false if not.
	 * 
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}		

	/**
	 * Returns whether the current playlist is loading or expanding.
	 * 
     * @param ctx the context.
     * 
	 * @return true if the playlist is loading or expanding, false if not.
	 * 
	 */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
        PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}		

	/**
	 * Returns whether the current playlist is saving or expanding.
	 * 
     * @param ctx the context.
     * 
	 * @return true if the playlist is saving or expanding, false if not.
	 * 
	 */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
        PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override 
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {        
        // if we're not saving, abort loading if we're currently doing it...
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // ...and abort expanding in any case
        if (expander != null)
        {
            // Expanding is cancelled whatever the current status is.
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        
        // we're going down!
        super.onDestroy();
    }

	/**
	 * Called with the intents that are queued for handling. Valid actions are:
	 * 
	 * LOAD
     *   Loads the playlist from the file given by the FILENAME extra. If the
     *   MAX_AGE_MILLISECS extra is positive (default: one day), a playlist file older
     *   than that is not loaded. On success a PLAYLIST_LOADED broadcast is sent with
     *   the filename and the playlist id; if no playlist was loaded a PLAYLIST_NOT_LOADED
     *   broadcast is sent with the status and the filename. A missing filename or a
     *   cancellation is reported through an ERROR broadcast.
	 *   
     * EXPAND
     *   Expands the current playlist from the string-array resources passed with the
     *   FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID extras.
     *   On success a PLAYLIST_EXPANDED broadcast is sent with the new playlist id and,
     *   if the SAVE_AFTER_EXPANDING extra is set, the result is saved to the file given
     *   by the FILENAME extra. Failures and cancellations are reported through ERROR
     *   broadcasts.
	 *   
	 * SAVE
	 *   Saves the current playlist to the file given by the FILENAME extra.
	 *
	 * In all cases, to retrieve the resulting playlist, use getCurrentPlaylist().
	 *
	 * @param intent the intent to handle.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.dordalio.heniolala.Audio603279.PlaylistManager.action.LOAD".equals(action))
			{
                Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");
				// Defaults to one day, 86400000 ms (24 × 60 × 60 × 1000), when the extra is
				// absent.
				final long maxAgeMillis = intent.getLongExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    86400000L);

                final Playlist playlist;

                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else
                {				
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // abort if cancellation was requested while loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = null;

                            if (playlist != null)
                            {
                                // put together the intent to broadcast...
                                broadcast = new Intent();
                                broadcast.setAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before broadcasting, so
                                // receivers calling getCurrentPlaylist already get the new
                                // playlist.
                                Audio603279_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }

                        else
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING. It stays LOADING if the loader failed to open without
                            // throwing.
                            broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }                    
                }
			}	

			else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.action.EXPAND".equals(action))
			{			
                Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio603279_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null)
                {
                    final Playlist playlist;

                    boolean saveAfterExpand = false;

                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, so getStringArray would throw for it.
                    final int filesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (! "".equals(filename))
                    {
                        saveAfterExpand = intent.getBooleanExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before expansion starts skips the expander entirely.
                    if (cancelled)
                    {
                        playlist = null;
                        Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    else if (currentPlaylist != null)
                    {
                        Resources res = getResources();

                        if (res != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);

                            if (this.expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // Copies the ordering, shuffle, repeat and filter settings so the
                                // expanded playlist keeps them.
                                expander.sortOrder = currentPlaylist.sortOrder;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode; 
                                expander.filter = currentPlaylist.filter;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }

                            else 
                            {
                                playlist = null;
                            }
                        }

                        else 
                        {
                            playlist = null;
                        }
                    }

                    else 
                    {
                        playlist = null;
                    }

                    // abort if the expander was cancelled while expanding
                    if (expander != null && expander.isCancelled())
                    {
                        Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }

                    else
                    {    
                        if (playlist != null)
                        {    
                            Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist as it was before expansion. currentPlaylist is
                            // replaced only below.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            Intent broadcast = null;

                            if (playlist != null)
                            {
                                // put together the intent to broadcast...
                                broadcast = new Intent();

                                broadcast.setAction("com.dordalio.heniolala.Audio603279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before broadcasting so
                                // receivers see the expanded playlist.
                                Audio603279_PlaylistManager.currentPlaylist = playlist;

                                broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVED or ERROR_SAVING.
                            if (saveAfterExpand)
                            {
                                savePlaylist(playlist, filename);
                            }
                            
                        }

                        else
                        {
                            Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                        }
                    }                
                }

                else
                {
                    // There is nothing to expand, so the error carries no playlist id.
                    Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			
			else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.action.SAVE".equals(action))
            {                
                // savePlaylist sets SAVING again. With invalid arguments it switches straight to
                // ERROR_SAVING.
                Audio603279_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");

                savePlaylist(Audio603279_PlaylistManager.currentPlaylist, filename);
            }
            
            else if ("com.dordalio.heniolala.Audio603279.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand()
            }
		}
	}

    /**
     * Loads the playlist with the argument file name, making sure it's not
     * older than the time argument.
     * 
     * @param filename the playlist file name.
     * @param maxAgeMillis the maximum age in milliseconds of the playlist file,
     * or 0 for no limit.
     *
     * @return the playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Measures age from the moment just before opening. For example, a file modified
                // 90000000 ms ago with a limit of 86400000 is stale.
                long fileTime = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed open returns null and leaves the status unchanged.
                if (loader.isCancelled() || loader.isFailed())
                {
                    // nothing to read
                }

                else
                {                            
                    long playlistAge = fileTime - loader.timestamp;
                    
                    // if max age was specified, we proceed only if the playlist is not too old
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {                                
                        setStatus(PlaylistStatus.STALE);
                    }

                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told about the loaded playlist before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            
            catch (FileNotFoundException e)
            {
                // This catch must precede the IOException catch, since FileNotFoundException is a
                // subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }                    
        }
        
        return playlist;
    }
	
    /**
     * Handles cancellation requests as soon as they arrive: flags the cancellation,
     * stops the loader and the expander and stops the service.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker thread is still busy.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.dordalio.heniolala.Audio603279.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is volatile so the worker thread's checks in onHandleIntent see it.
                cancelled = true;
                
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stopping the service leads to onDestroy, which repeats the loader and expander
                // cancellation.
                stopSelf();
            }            
		}
		           
        // The superclass queues every intent, CANCEL included. onHandleIntent ignores CANCEL when
        // it gets there.
        return super.onStartCommand(intent, flags, startId);
	}
}
