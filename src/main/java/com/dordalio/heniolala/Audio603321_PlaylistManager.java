/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a LocalBroadcastManager broadcast. Progress is kept as a PlaylistStatus, both in a
 * static field and in shared preferences, so the static queries can read it from any context.
 * Loading opens a file with Playlist.PlaylistLoader, rejects data older than a maximum age, and
 * stores the result as the static current playlist. Expanding builds a new playlist from that
 * current one plus four string-array resources, and may then save it. A cancel intent is acted on
 * in onStartCommand, setting flags that the worker checks after each step.
 */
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
 * An {@link IntentService} subclass for managing playlists in a
 * background thread. Broadcast intents are published when the
 * operation has completed.
 */
public class Audio603321_PlaylistManager extends IntentService {
    /**
     * These action strings choose the branch in onHandleIntent, except CANCEL, which
     * onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.dordalio.heniolala.Audio603321.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.dordalio.heniolala.Audio603321.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dordalio.heniolala.Audio603321.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_OPERATION = "com.dordalio.heniolala.Audio603321.PlaylistManager.action.CANCEL";

    // Used for broadcasting that playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load that was not cancelled ends without a playlist, for example a stale,
     * missing or unreadable file; its EXTRA_STATUS carries the status name, such as STALE or
     * NOT_FOUND, so receivers can tell which.
     */
    public static final String BROADCAST_NOT_FOUND = "com.dordalio.heniolala.Audio603321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    /**
     * The preferences file name is this prefix without its trailing dot; getKeyPrefix hands out
     * the full string, dot included.
     */
    private static final String KEY_PREFIX = "com.dordalio.heniolala.Audio603321.PlaylistManager.";

    public static final String EXTRA_FILENAME = "com.dordalio.heniolala.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When this extra is absent, a load uses one day (86400000 ms); createLoadIntent always sends
     * 0, which turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MS = "com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dordalio.heniolala.PlaylistManager.extra.STATUS";

    /**
     * These extras are read only by the expand branch; each resource id defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key within the preferences file under which setStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is an in-memory copy of the status. setStatus also persists it so the static queries
     * can read it from another context. It is static, so it stays UNKNOWN in a new process until an
     * operation runs there.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the cancel intent; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    // The latest (current) playlist
    private static Playlist currentPlaylist;


    public Audio603321_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio603321_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of the age of the cached data.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes this an intent for this service only; a max age of 0 makes
        // loadPlaylist skip the age check.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio603321_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Loads playlist if cached data is younger than maxAgeMS milliseconds,
     * or regardless of its age if maxAgeMS is not positive.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        // Returns null when the data is stale, the file is missing, reading fails, or the loader
        // ends up cancelled or failed. In that last case the status is left unchanged, so it stays
        // LOADING as set by the caller.
        Playlist playlist = null;

        // A new loader for each load, so a cancel intent marks the loader that is actually in use.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when loading
                // began.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If not cancelled while loading, get the playlist
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMS 86400000 and a timestamp 90000000 ms in the past, the
                    // age exceeds the limit, giving STALE and null. A negative age means a
                    // timestamp in the future, which is treated as stale too.
                    long playlistAge = currentTime - loader.timestamp;
                    // Return if cached data is too old
                    if (maxAgeMS > 0 && (playlistAge < 0 || playlistAge > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is read only after the age check passes, so stale data never
                    // reaches AudioService.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so that other components can check on work without binding.
     * Returns UNKNOWN if no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            // A LOADING or EXPANDING left by a process that died is over: nothing has run in this one.
            if (status == PlaylistStatus.UNKNOWN && (ret == PlaylistStatus.LOADING || ret == PlaylistStatus.EXPANDING)) {
                ret = PlaylistStatus.UNKNOWN;
            }
        }
        return ret;
    }

    /**
     * Unlike the preferences file name, this value keeps the trailing dot.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Sets the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING with the filename, which may be null, and no
        // playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing, so onDestroy leaves this loader alone while the save is in
        // progress.
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so onStartCommand and onDestroy see the loader that is
        // saving.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The static copy is updated first, then preferences; because commit writes synchronously,
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus ) {
        // This must be the same file name that getStatus reads; commit blocks, which is fine on
        // the worker thread.
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length()-1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so receivers can tell, for example, ERROR_LOADING
        // from CANCELLED_EXPANDING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    /**
     * Expanding counts here because an expand may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = getStatus(context);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a pending or running load or expand is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // On cancelled, report it as an error
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Notify listeners about playlist
                    else if (playlist != null) {
                        // Send notification that playlist has been loaded
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached for stale, missing or unreadable files, or for a loader that
                        // failed; EXTRA_STATUS tells which.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_NOT_FOUND);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Taken into a local once, so a setCurrentPlaylist call made during the expand
                // does not change the source.
                Playlist curPlaylist = currentPlaylist;
                String curPlaylistID = curPlaylist != null ? curPlaylist.id : null;
                boolean savePlaylist = false;
                if (curPlaylist != null) {
                    // Get ids for reading resource arrays
                    int fileRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // If filename valid...
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, because equals(null) is false; if a
                    // save is then requested, savePlaylist reports ERROR_SAVING for it.
                    if (!("".equals(filename))) {
                        // ...check if user wants to save playlist
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Create new playlist
                    if (cancelled) {
                        // If cancelled before building, the method returns early with the current
                        // playlist's id in the error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylistID);
                        return;
                    }
                    else if (curPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create expander with ID from current playlist
                            expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.folder);
                            if (expander != null) {
                                // Get resources
                                String[] files = res.getStringArray(fileRes);
                                String[] titles = res.getStringArray(titleRes);
                                String[] descriptions = res.getStringArray(descriptionRes);
                                String[] trackTypes = res.getStringArray(typeRes);
                                // Copy source parameters from current playlist
                                expander.source = curPlaylist.source;
                                expander.sourceOptions = curPlaylist.sourceOptions;
                                expander.sourceType = curPlaylist.sourceType;
                                expander.sourceTag = curPlaylist.sourceTag;
                                // Expand
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If cancelled, report it as an error
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylistID);
                    }
                    // ...else return expanded playlist
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed curPlaylist, the playlist as it was before
                        // expanding; currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(curPlaylist);
                        // Send notification to listeners
                        if (newPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Check if new playlist should be saved
                        if (savePlaylist) {
                            // Save playlist
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlaylistID);
                    }
                }
                else {
                    // There was no current playlist to expand, so no playlist id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is now; savePlaylist reports ERROR_SAVING if
                // there is none.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_OPERATION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The worker handles queued intents one at a time, so acting here lets a cancel take
            // effect while onHandleIntent is still busy.
            if (ACTION_CANCEL_OPERATION.equals(intent.getAction())) {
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
        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
