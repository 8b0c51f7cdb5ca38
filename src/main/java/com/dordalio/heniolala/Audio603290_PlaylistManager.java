package com.dordalio.heniolala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.  Each command
 * is sent to the service as an intent action, and the results are reported
 * with broadcasts.
 * <p/>
 * The following actions are supported:
 * <p/>
 *  - ACTION_LOAD: Loads a saved playlist file if it is not older than the
 *    maximum age, and broadcasts whether it was loaded.
 *    <p/>
 *    extras ==> EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS
 * <p/>
 *  - ACTION_EXPAND: Builds a full playlist from the loaded one and the string
 *    array resources named by the extras, and saves it if asked to.
 *    <p/>
 *    extras ==> EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 *          EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID,
 *          EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
 * <p/>
 *  - ACTION_SAVE: Saves the loaded playlist.
 *    <p/>
 *    extras ==> EXTRA_FILENAME
 * <p/>
 *  - ACTION_CANCEL: Cancels the operation that is currently in progress.
 * <p/>
 * The current status is also written to the shared preferences.
 */
public class Audio603290_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD =
			"com.dordalio.heniolala.Audio603290.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.dordalio.heniolala.Audio603290.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.dordalio.heniolala.Audio603290.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.dordalio.heniolala.Audio603290.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = 
			"com.dordalio.heniolala.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast actions that clients can listen for:
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = 
			"com.dordalio.heniolala.Audio603290.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = 
			"com.dordalio.heniolala.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID";

	// Resource ids of the string arrays used to expand a playlist
	public static final String EXTRA_FILES_RES_ID = 
			"com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a cached playlist: one day
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400 * 1000L; 

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// The playlist most recently loaded or expanded
	private static Playlist loadedPlaylist = null;

	// -- Status values and state for is-running checks, esp. cancelled -- //

	// Static, so it stays UNKNOWN in a new process until an operation runs there (see readStatus).
	private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, so it must stay
	 * volatile. Only ever set to true here.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the task the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// --------------------- Service Methods and Support Code -----------------

	/**
	 * Create the service that runs playlist load, save and expand requests.
	 */
	public Audio603290_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio603290_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file with no maximum age.
	 * @param context that starts the service.
	 * @param filename of the playlist to load.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	// Sends a maximum age of 0, which loadPlaylist treats as "accept a cached file of any
    	// age".
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio603290_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Loads a saved playlist file if it is not older than the maximum age.
	 * @param filename of the playlist to load.
	 * @param maxAgeMilliSecs that a cached playlist can be used for.
	 * @return null if the file is stale, missing or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field before open() so a cancel that arrives during the load can reach
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				// The time is taken before the file is opened, so the age is measured from when
				// the request started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ( !loader.isFailed() && !loader.isCancelled() ) {
					// For example, now = 100000 and timestamp = 40000 give an age of 60000 ms. A
					// timestamp in the future gives a negative age, which counts as stale unless
					// the maximum age is 0 or less.
					long ageMilliSecs = now - loader.timestamp;
					// A non-positive maximum age accepts a cached file of any age
					if ( maxAgeMilliSecs <= 0 || ( ageMilliSecs >= 0 &&
							ageMilliSecs <= maxAgeMilliSecs ) ) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
                } 
			} catch (FileNotFoundException e) { 
				// A missing file returns null with status NOT_FOUND, and the caller sends that
				// status in the NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Utility method that can be used to quickly query a saved status.
	 * @param context whose shared preferences hold the status.
	 * @return PlaylistStatus, which will be UNKNOWN if not set yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// if not set default is same as PlaylistManager initial state
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// This must be the same preferences file and key that writeStatusPref uses.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dordalio.heniolala.Audio603290.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is no longer a constant, so
		// renaming a PlaylistStatus value breaks statuses that are already saved.
		PlaylistStatus stored = ( prefs != null && prefs.contains("STATUS") ) 
				? PlaylistStatus.valueOf(prefs.getString(
						"STATUS", defaultStatus.name()))
				: defaultStatus;
		// A LOADING or EXPANDING left by a process that died is over: nothing has run in this one,
		// where the static status is still UNKNOWN.
		return ( status == PlaylistStatus.UNKNOWN && ( stored == PlaylistStatus.LOADING ||
				stored == PlaylistStatus.EXPANDING ) ) ? defaultStatus : stored;
	}

	/**
	 * @return the common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.dordalio.heniolala.Audio603290.PlaylistManager.";
	}

	/**
	 * This is static, so it is shared by every instance of the service and still holds its value
	 * after the service is destroyed, as long as the process lives.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Saves the playlist to the given file and broadcasts the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, and onDestroy leaves it alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Also reached after an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status and also writes it to the preferences.
	private void setStatus(PlaylistStatus newStatus) {
		// The field supplies the status for broadcasts. The preferences copy lets readStatus
		// report it to other components.
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.dordalio.heniolala.Audio603290.PlaylistManager", Context.MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(key, value.name()); 
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whichever status the caller set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if ( filename != null ) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if ( playlistId != null ) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return true if a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( readStatus(context) == PlaylistStatus.EXPANDING );
	}

	/**
	 * @return true if the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and it also counts as saving in isSaving.
		return ( status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING );
	}

	/**
	 * @return true if the saved status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ( status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled. Every broadcast helper depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while a playlist is being saved
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isRunning() || loader.isPending() )
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null  ) {
			if ( expander.isRunning() || expander.isPending() ) 
				expander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * Runs the load, expand or save command given by the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				// Set before the filename check, so even a request with a bad filename is reported
				// as LOADING until it fails.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always passes 0.
				final long maxAgeMilliSecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,	
								DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if ( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Report a cancel if the service or a running task was cancelled
					if ( cancelled || 
							( loader != null && loader.isCancelled() ) || 
							( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) explains
					// why nothing was loaded.
					if ( playlist == null ) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Notify listeners that the playlist was loaded
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only after a successful load.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// The static field is read once, so a later setLoadedPlaylist call cannot change
				// the source while this expand runs.
				Playlist unexpanded = loadedPlaylist;
				if ( unexpanded != null ) {
					playlistId = unexpanded.id;
					// A missing resource id extra becomes 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					final int filenamesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = 
							( !"".equals(filename) && 
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
										false) );
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if ( unexpanded != null ) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so a cancel can reach it while
							// entries are set.
							expander = new Playlist.PlaylistExpander(
									unexpanded.id, 
									unexpanded.folder);
							if ( expander != null ) {
								String [] filenames = 
										resources.getStringArray(filenamesResId);
								String [] titles = 
										resources.getStringArray(titlesResId);
								String [] descriptions = 
										resources.getStringArray(descriptionsResId);
								String [] trackTypes = 
										resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the metadata of the one that was
								// loaded.
								expander.creator = unexpanded.creator;
								expander.source = unexpanded.source;
								expander.timestamp = unexpanded.timestamp;
								expander.version = unexpanded.version;
								playlist = expander.addTracks(
										filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Report a cancel if the expander was cancelled
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Re-use filename to save new playlist into if constructed
					if ( playlist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the unexpanded playlist. loadedPlaylist becomes
						// the expanded one just below.
						AudioService.onPlaylistExpanded(unexpanded);
						if (playlist != null) {
	        		    	Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, so listeners hear about the
						// expansion before they hear about the save.
						if ( save )
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand
    		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Interrupt the operation to stop a load or expand step in progress
		if ( intent != null && 
				ACTION_CANCEL.equals(intent.getAction()) ) {
			// This runs on the main thread, ahead of intents still queued for the worker, so a
			// running load or expand sees the flag.
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// Stops the service once the task has been told to cancel.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
