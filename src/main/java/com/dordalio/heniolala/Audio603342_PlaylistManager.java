/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * static field and in private shared preferences, so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding. A successful load or expand replaces the static
 * current playlist, and EXPAND and SAVE then work on it, so those actions need a prior load or a
 * call to setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand: it flags the
 * running loader or expander and stops the service, and onHandleIntent checks those flags after
 * the work returns.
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

public class Audio603342_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 * status is static, so it stays UNKNOWN in a new process until an operation runs there.
	 */
	private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset within this instance.
	 */
	private volatile boolean cancelled;
    /**
     * Shared across service instances. broadcastLoaded, broadcastExpanded and setCurrentPlaylist
     * write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist; 
    /**
     * Holds the loader for a read and is replaced by the one used for a save, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    
    public Audio603342_PlaylistManager() {
		super("Audio603342_PlaylistManager");
	}
    
    /**
     * Builds a LOAD intent addressed explicitly to this service. A max age of 0 turns off the age
     * check, because loadPlaylist tests age only when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.dordalio.heniolala.Audio603342.PlaylistManager.action.LOAD", null, context, Audio603342_PlaylistManager.class);
    	intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);

		// Always try to load even if it's a stale playlist.
    	intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    	return(intent);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader holds the playlist being written, so it is left to
		// finish rather than flagged cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
            // CANCEL must be handled here because IntentService runs queued intents one by one.
            // Handled in onHandleIntent, it would only be seen after the running load or expand
            // had finished.
            if ("com.dordalio.heniolala.Audio603342.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
		}
		// Every intent, CANCEL included, is still queued. onHandleIntent matches no branch for
		// CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.dordalio.heniolala.Audio603342.PlaylistManager.action.LOAD".equals(action)) {
            	// Set before the filename check, so an empty filename moves from LOADING to
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");
            	// Defaults to one day.
            	final long maxAgeMillis = intent.getLongExtra(
            			"com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			86400000L);
            	if (filename != null && !"".equals(filename)) {
            		// Returns null unless the read succeeds. loadPlaylist has already set STALE,
            		// NOT_FOUND or ERROR_LOADING in those cases, or FRESH on success.
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// A cancel may arrive from the main thread while the load runs, so the flag
	            	// and the worker states are checked after it returns and before anything is
	            	// reported as loaded.
	            	if (cancelled || (loader != null && loader.isCancelled())
	            			|| (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                	return;
	            	}
	            	
	            	// A null playlist makes broadcastLoaded send PLAYLIST_NOT_LOADED carrying the
	            	// status loadPlaylist left.
	            	broadcastLoaded(filename, playlist);
            	} else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Null until a load, an expand or setCurrentPlaylist has supplied a playlist in
            	// this process.
            	final Playlist playlist = getCurrentPlaylist();
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
            	}
            	// Captured here so the later error broadcasts carry the id.
            	final String playlistId = playlist.id;
            	final String outputFile = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");
            	// A null filename passes this test. savePlaylist then rejects it with
            	// ERROR_SAVING.
            	final boolean save = (!"".equals(outputFile) &&
            			intent.getBooleanExtra("com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	Playlist result = null;
            	if (!cancelled) {
        			Resources res = getResources();
        			if (res != null) {
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
            			if (expander != null) {
            				// Callers must supply all four array resource ids. An id left at the
            				// default 0 names no resource, and getStringArray then throws
            				// Resources.NotFoundException.
            				final int filesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", 0);
            				final int titlesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", 0);
            				final int desResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            				final int trackTypesResId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            				final String[] files = res.getStringArray(filesResId);
            				final String[] titles = res.getStringArray(titlesResId);
            				final String[] descriptions = res.getStringArray(desResId);
            				final String[] trackTypes = res.getStringArray(trackTypesResId);
            				// Copy fields from the current playlist.
            				expander.files = playlist.files;
            				expander.titles = playlist.titles;
            				expander.descriptions = playlist.descriptions;
            				expander.trackTypes = playlist.trackTypes;
            				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
            			}
        			}
            	} else {
                	// Cancelled before any expander was built, so the playlist's own id is
                	// reported.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist.id);
                	return;
            	}
            	
            	// The expander may be cancelled from the main thread while addTracks or build
            	// runs, so this is checked before EXPANDED is reported.
            	if (expander != null && expander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	}
            	
            	// Result stays null when getResources returned null.
            	if (result != null) {
                	setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(playlist);
            		broadcastExpanded(result);
            		if (save) {
            			// Runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
            			// before PLAYLIST_SAVED. Status moves from EXPANDED to SAVING, then to
            			// SAVED or ERROR_SAVING.
            			savePlaylist(result, outputFile);
            		}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            } else if ("com.dordalio.heniolala.Audio603342.PlaylistManager.action.SAVE".equals(action)) {
            	// Saves whatever playlist is current. savePlaylist reports ERROR_SAVING if there
            	// is none.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(
            			getCurrentPlaylist(),
            			intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME"));
            }
		}
	}

	/**
	 * Stores the loader in the field before opening it, so CANCEL or onDestroy can flag it
	 * mid-load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load. Example: with maxAgeMillis 86400000
				// and a timestamp 90000000 ms before loadTime, age 90000000 exceeds the limit and
				// the result is STALE with null. A timestamp later than loadTime gives a negative
				// age, which is also STALE.
				long loadTime = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					if (maxAgeMillis > 0) {
						final long age = (loadTime - loader.timestamp);
						if (age < 0 || age > maxAgeMillis) {
	    					setStatus(PlaylistStatus.STALE);
	    					return(result);
	    				}
	    			}
					result = loader.read(this);
	            	setStatus(PlaylistStatus.FRESH);
	            	// AudioService hears of the playlist before onHandleIntent broadcasts it.
	            	AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(result);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast carries the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because status is already SAVING, onDestroy will not flag
			// this loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
    private void broadcastLoaded(String filename, Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Set before sending because LocalBroadcastManager delivers later on the main thread,
    		// so receivers calling getCurrentPlaylist see the new playlist.
    		currentPlaylist = playlist;
       		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
       		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
    	} else {
    		Intent intent = new Intent();
    		intent.setAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
       		// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
       		// can tell why nothing loaded.
       		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());
       		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
    	}
    }

    /**
     * Lets other code install a playlist for EXPAND or SAVE without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return(currentPlaylist);
    }
    
    /**
     * Sends nothing for a null playlist; the only caller passes a non-null result.
     */
    private void broadcastExpanded(Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		currentPlaylist = playlist;
    		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
    	}
    }

    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dordalio.heniolala.Audio603342.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always included. Filename and id are added only when known, for example EXPAND
		// errors pass no filename.
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    private static final String PLAYLIST_MANAGER_PREFS = "com.dordalio.heniolala.Audio603342.PlaylistManager";
	/**
	 * Returns the preferences name followed by a dot.
	 */
	public static String getPrefix() {
		return(PLAYLIST_MANAGER_PREFS + ".");
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when nothing has ever been persisted.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);        
        if (prefs != null && prefs.contains("STATUS")) {
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	// A LOADING or EXPANDING left by a process that died is over: nothing has run in this one.
        	if (status == PlaylistStatus.UNKNOWN && (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING)) {
        		result = PlaylistStatus.UNKNOWN;
        	}
        }
		return(result);
	}
	
	/**
	 * commit writes synchronously, so the status is stored before the next step runs.
	 */
	static private void persistStatus(
			ContextWrapper context, String key, PlaylistStatus status) {
    	SharedPreferences prefs = context.getSharedPreferences(
        		PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
        		editor.commit();
    		}
        }
	}
	
	// Records the status and persists it to the shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The static field is written first, so readStatus in this process no longer treats a
		// persisted LOADING or EXPANDING as left over.
		this.status = status;
		persistStatus(this, "STATUS", status);
	}

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here.
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving here too, so a caller sees it as both loading and saving.
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}
}
