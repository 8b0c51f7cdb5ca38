/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status stored in SharedPreferences.
 * onStartCommand catches CANCEL on the main thread and flags the running loader or expander, while
 * onHandleIntent sends the queued LOAD, EXPAND and SAVE actions to loadPlaylist, the in-line
 * expansion and savePlaylist. The static currentPlaylist is shared between actions: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. So EXPAND or SAVE needs an earlier successful
 * LOAD or a setCurrentPlaylist call. Static helpers such as readStatus and isLoading let other
 * components check progress without a service instance.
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

public class Audio603312_PlaylistManager extends IntentService {
    /**
     * Status of the most recent operation. It is static, so it stays UNKNOWN in a new process until
     * an operation runs there.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The current {@link Playlist}.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker thread sets these, and onStartCommand and onDestroy read them on the main thread
     * to request cancellation, hence volatile. loader holds whichever loader was created last,
     * whether for loading or for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A CANCEL in onStartCommand sets this, and nothing in this class clears it, so every later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved file is read however old it is.
     */
    static Intent createIntent(Context c, String filename) {
        Intent pmLoad = new Intent(ACTION_LOAD, null, c,
                Audio603312_PlaylistManager.class);
        pmLoad.putExtra(EXTRA_FILENAME, filename);
        pmLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return pmLoad;
    }

    /**
     * Returns the playlist it read, or null with the reason left in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or the caller's LOADING unchanged when the loader reports itself cancelled or
     * failed after open.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus loadResult = null;
        long now;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request rather than from the end of the read.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()
                        && !loader.isFailed()) {

                    long age = now - loader.timestamp;

                    // A positive max age rejects a file stamped in the future (negative age) or
                    // one that is too old. For example, with the one-day default, a timestamp
                    // 90,000,000 ms before now gives age 90,000,000 > 86,400,000, so the result is
                    // STALE and nothing is read. A max age of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(Audio603312_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                loadResult = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadResult = PlaylistStatus.ERROR_LOADING;
            }

            // Exceptions are turned into a status here rather than thrown, so the caller only sees
            // a null result and reads the reason from status.
            if (loadResult != null) {
                setStatus(loadResult);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so callers without a service instance can see the
     * last outcome. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sp.getString(PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
                // A LOADING or EXPANDING left by a process that died is over: nothing has run in
                // this one.
                if (Audio603312_PlaylistManager.status == PlaylistStatus.UNKNOWN
                        && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
                    status = PlaylistStatus.UNKNOWN;
                }
            }
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename through a new loader and broadcasts SAVED or ERROR. A null
     * playlist, a null filename or an empty filename fails at once with ERROR_SAVING and nothing
     * is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing loader here means onDestroy sees the saving loader, which it leaves alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(
                    playlist);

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

    /**
     * Updates the static status in memory and persists it with commit, which writes synchronously,
     * so a readStatus right afterwards returns the new value. Callers set the status before
     * broadcastError because that broadcast copies the current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFIX,
                Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString(key, value.name());
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the current {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both count EXPANDING as in progress, so both return true during an
     * expansion.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio603312_PlaylistManager() {
        super("Audio603312_PlaylistManager");
    }

    /**
     * Called when the service is initially created, before
     * {@link #onHandleIntent(android.content.Intent)} is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (unless saving) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left running, unlike one that is loading.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending()
                        || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles an intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        boolean saveAfterExpanding;

        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            long maxAgeMillis;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so status queries report progress while the file is
                // read. loadPlaylist then replaces it with the outcome, except when the loader is
                // cancelled or fails without an exception.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // max age is 1 day by default
                maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                MAX_PLAYLIST_FILE_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null
                        || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three cancel signals turns the result into CANCELLED_LOADING, even if
                    // a playlist was read. The expander check also sees an expander cancelled
                    // during an earlier EXPAND, because the field keeps it.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded = getCurrentPlaylist();
                String playlistId = null;
                Playlist playlist = null;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;

                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // Each id defaults to 0 when its extra is missing. All four must name
                    // string-array resources, since getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is excluded here. A null filename still turns saving
                    // on, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // A CANCEL received before expansion starts ends the request early, and no
                    // expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander
                                    (unexpanded.id, unexpanded.folder);
                            if (expander != null) {
                                files = resources.getStringArray
                                        (filesResId);
                                titles = resources.getStringArray
                                        (titlesResId);
                                descriptions = resources.getStringArray
                                        (descriptionsResId);
                                trackTypes = resources.getStringArray
                                        (trackTypesResId);

                                // The expanded playlist keeps the source playlist's metadata; only
                                // the track list comes from the resource arrays.
                                expander.description = unexpanded.description;
                                expander.info = unexpanded.info;
                                expander.creator = unexpanded.creator;
                                expander.image = unexpanded.image;

                                playlist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that reached the expander during addTracks or build wins over a
                    // playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the playlist as it was before expansion, and
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(unexpanded);

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Saving runs after the EXPANDED broadcast, so listeners may see EXPANDED
                        // followed by SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then sets SAVING again, or ERROR_SAVING if the current playlist or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Handles CANCEL as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start request, while onHandleIntent runs later on
        // the worker, so the flags set here reach a loader or expander that is still working. The
        // CANCEL intent still goes to super and is queued, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander that is
                // still pending or running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Default maximum age of a saved playlist file (one day).
     */
    public static final long MAX_PLAYLIST_FILE_AGE_MILLISECS = 86400000L;


    /**
     * Misc constants.
     */
    public static final String PREFIX =
            "com.dordalio.heniolala.Audio603312.PlaylistManager.";

    /**
     * Key in the PREFIX preferences file that setStatus writes and readStatus reads.
     */
    private final static String PREF_STATUS = "STATUS";

    /**
     * Local broadcast actions.
     */
    public final static String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";

    /**
     * Actions handled by this service.
     */
    public final static String ACTION_LOAD =
            PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE =
            PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    /**
     * Supported extras for LOAD.
     */
    public final static String EXTRA_FILENAME =
            "com.dordalio.heniolala.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS =
            "com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Supported extras for EXPAND.
     */
    public final static String EXTRA_FILES_RES_ID =
            "com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
            "com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast Intent extras.
     */
    public final static String EXTRA_STATUS =
            "com.dordalio.heniolala.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID =
            "com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID";
}
