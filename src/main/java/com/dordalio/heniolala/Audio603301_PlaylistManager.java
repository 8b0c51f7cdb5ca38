/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts and a status name kept in shared preferences. A load reads a
 * file into a static playlist. An expand rebuilds that stored playlist with tracks from four
 * string-array resources and can then save it. A save writes the stored playlist to a file, so
 * expand and save need an earlier successful load in the same process. Every status change goes
 * through setStatus, which updates the static status and the preference read by the static query
 * helpers. A cancel request is caught in onStartCommand before it is queued, and it flags the
 * current loader or expander.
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

//================================================================
// A service to manage playlists:
//   - Loads playlists from a file
//   - Saves playlists to a file
//   - Expands the loaded playlist from resource arrays
//================================================================

public class Audio603301_PlaylistManager extends IntentService {
   //   ================================================================
   //   Minder préférences
   //   ================================================================
   static final String PREFERENCES_NAME = "com.dordalio.heniolala.Audio603301.PlaylistManager";
   /**
    * Also prefixes every action and broadcast name below, and callers get it through getKeyPrefix.
    */
   static final String KEY_PREFIX = "com.dordalio.heniolala.Audio603301.PlaylistManager.";
   /**
    * Key inside the PREFERENCES_NAME file that holds the enum name of the current status.
    */
   static final String KEY_STATUS = "STATUS";
   /**
    * Mirrored into shared preferences by setStatus, so the static getStatus can read it without a
    * reference to this service. It is static, so it stays UNKNOWN in a new process
    * until an operation runs there.
    */
   private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   //   ================================================================
   //   Minder Playlist
   //   ================================================================
   private static Playlist loadedPlaylist = null;
   /**
    * Volatile because onStartCommand marks these cancelled on the main thread while onHandleIntent
    * uses them on the worker thread; each load or save replaces the loader, so it refers to the
    * latest one.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a cancel request; the load and expand branches read it to drop their results.
    */
   private volatile boolean cancelled;

   //   ================================================================
   // Diffuser service
   //   - Quand playlist est chargée, sauvegardée, expansée ou a une erreur
   //   ================================================================
   private LocalBroadcastManager broadcastManager;
   private static final String EXTRA_PREFIX =
      "com.dordalio.heniolala.PlaylistManager.extra.";
   /**
    * Intent actions that onHandleIntent dispatches on; CANCEL is mostly handled earlier, in
    * onStartCommand.
    */
   private static final String ACTION_LOAD =
      KEY_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND =
      KEY_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE =
      KEY_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL =
      KEY_PREFIX + "action.CANCEL";
   /**
    * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process get
    * them; each one carries CATEGORY_DEFAULT.
    */
   private static final String BROADCAST_PLAYLIST_LOADED =
      KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED =
      KEY_PREFIX + "broadcast.PLAYLIST_SAVED";   
   private static final String BROADCAST_PLAYLIST_EXPANDED =
      KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR =
      KEY_PREFIX + "broadcast.ERROR";
   private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
   /**
    * A value of zero turns the age check in loadPlaylist off; if the extra is missing,
    * onHandleIntent uses one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   /**
    * Ignored when the filename extra is an empty string, because saveAfterExpanding is then forced
    * to false.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   //   ================================================================
   // Constructeur
   //   ================================================================
   public Audio603301_PlaylistManager() {
      // Names the worker thread on which IntentService runs onHandleIntent, one intent at a time.
      super("Audio603301_PlaylistManager");
   }

   //   ================================================================
   //   Retour intention pour charger le fichier choisi
   //   ================================================================
   static Intent createLoadIntent(Context context, String filename) {
      // The intent names this class explicitly, so only this service receives it.
      final Intent intent
      = new Intent(Audio603301_PlaylistManager.ACTION_LOAD, null, context,
                   Audio603301_PlaylistManager.class);
      intent.putExtra(Audio603301_PlaylistManager.EXTRA_FILENAME, filename);

      // 0 = aucune limite d'âge
      final long maxAgeMilliSecs = 0L;

      // Passing 0 explicitly means loads started through this helper never go stale; without the
      // extra, the one-day default in onHandleIntent would apply.
      intent.putExtra(Audio603301_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                      maxAgeMilliSecs);
      return intent;
   }

   //   ================================================================
   //   Charger une playlist
   //   ================================================================
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      // Stays null when the file is stale, missing, unreadable, or the loader reports cancelled or
      // failed.
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open, so the age is measured from the moment before the file is opened.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // If the loader reports cancelled or failed without throwing, no status is set here,
            // so the LOADING status set by onHandleIntent remains.
            if (!loader.isCancelled() && !loader.isFailed()) {
               final long age = now - loader.timestamp;
               // Example: with a one-day limit of 86400000 and a timestamp 90000000 ms old, age
               // exceeds the limit and gives STALE; a negative age, from a timestamp in the
               // future, is also stale.
               if ((maxAgeMilliSecs > 0)
                     && ((age < 0) || (age > maxAgeMilliSecs))) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told before onHandleIntent stores the playlist and broadcasts
                  // it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch, because FileNotFoundException
            // is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   //   ================================================================
   //   Lire le statut dans les préférences
   //   ================================================================
   static PlaylistStatus getStatus(ContextWrapper parent) {
      // Stays UNKNOWN when no status has ever been written in this preference file.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs
      = parent.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(KEY_STATUS)) {
         final String psName
         = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         // valueOf throws IllegalArgumentException if the stored string is not an enum constant
         // name.
         status = PlaylistStatus.valueOf(psName);
         // A LOADING or EXPANDING left by a process that died is over: nothing has run in this one.
         if ((Audio603301_PlaylistManager.status == PlaylistStatus.UNKNOWN)
               && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))) {
            status = PlaylistStatus.UNKNOWN;
         }
      }
      return status;
   }

   //   ================================================================
   //   Retour préfixe clés pour préférences partagées
   //   ================================================================
   public static String getKeyPrefix() {
      return KEY_PREFIX;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   //   ================================================================
   //   Sauvegarder une playlist dans un fichier
   //   ================================================================
   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with
      // an error broadcast.
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            // An IOException here falls through to the ERROR_SAVING tail after the try.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returns so that the error tail below runs only on failure.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   //   ================================================================
   //   Minder statut
   //   ================================================================
   private void setStatus(PlaylistStatus status) {
      // Assigns the static field, so every instance and getStatus in this process see the change.
      this.status = status;
      // Mirrored into preferences so that components without a service reference can read it
      // through getStatus.
      saveStatus(KEY_STATUS, status);
   }

   //   ================================================================
   // Diffuser playlist sauvegardée
   //   ================================================================
   private void broadcastPlaylistSaved(String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   //   ================================================================
   //   Minder statut dans préférences
   //   ================================================================
   private void saveStatus(String key, PlaylistStatus status) {
      final SharedPreferences prefs
      = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            final String psName = status.name();
            editor.putString(key, psName);
            // commit writes synchronously on the worker thread, so the new value is on disk when
            // setStatus returns.
            editor.commit();
         }
      }
   }

   //   ================================================================
   //   Diffuser une ERREUR
   //   ================================================================
   private void broadcastError(String filename, String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status as it stands at call time; every caller sets a specific failure status
      // first, so receivers learn which kind of failure happened.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper parent) {
      // Reads the persisted status, so it also works from components outside this service.
      return getStatus(parent) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper parent) {
      final PlaylistStatus status = getStatus(parent);
      // EXPANDING counts as loading here, so callers see a running expand as a load.
      return (status == PlaylistStatus.LOADING)
             || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSaving(ContextWrapper parent) {
      final PlaylistStatus status = getStatus(parent);
      // EXPANDING counts as saving too, since an expand may end with a save.
      return (status == PlaylistStatus.SAVING)
             || (status == PlaylistStatus.EXPANDING);
   }

   //   ================================================================
   //   Initialiser le gestionnaire de diffusion
   //   ================================================================
   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any broadcast; onCreate runs before any intent reaches onHandleIntent.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   //   ================================================================
   //   Arrêter chargeur et playlist builder / expander
   //   ================================================================
   @Override
   public void onDestroy() {
      // While a save runs, its loader is left alone so the file write can finish; the expander
      // below is cancelled in every case.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();

         // Charger une playlist
         if (ACTION_LOAD.equals(action)) {
            // Set before the filename check, so even a rejected request briefly reports LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename
            = intent.getStringExtra(EXTRA_FILENAME);
            // Un jour par défaut
            final long maxAgeMilliSecs
            = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                  86400000L);
            // A missing or empty filename ends in ERROR_LOADING without touching the loader.
            if ((filename != null) && !"".equals(filename)) {
               final Playlist playlist
               = loadPlaylist(filename, maxAgeMilliSecs);
               // Checked after the load returns, because a cancel may have arrived on the main
               // thread while loadPlaylist was running.
               if (!cancelled
                     && ((loader == null) || !loader.isCancelled())
                     && ((expander == null) || !expander.isCancelled())) {
                  if (playlist != null) {
                     // Diffuser bonne nouvelle
                     if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getLoadedPlaylist
                        // see the new playlist.
                        Audio603301_PlaylistManager.loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                     // when the loader stopped without an exception.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               } else {
                  // Reached when a cancel came through either the flag or the loader or expander
                  // state.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }

            // Expander la playlist chargée
         } else if (ACTION_EXPAND.equals(action)) {
            // Set before the stored playlist is checked, so isLoading and isSaving both report
            // true during the expand.
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static once, so a concurrent setLoadedPlaylist cannot change the playlist
            // partway through.
            final Playlist playlist = loadedPlaylist;
            if (playlist != null) {
               final String playlistId = playlist.id;
               Playlist result = null;

               // All four ids default to 0, so callers must pass real array resource ids;
               // getStringArray throws Resources.NotFoundException for an unknown id.
               final int filesResId
               = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId
               = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId
               = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId
               = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename
               = intent.getStringExtra(EXTRA_FILENAME);
               // Example: a filename of "" forces false; a null filename still reads the flag, and
               // the later save then fails with ERROR_SAVING.
               final boolean saveAfterExpanding
               = ("".equals(filename)) ? false
                 : intent.getBooleanExtra(
                      EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Returns right away, so no expander is built and the stored playlist is left
                  // unchanged.
                  broadcastError(null, playlist.id);
                  return;
               } else {
                  if (playlist != null) {
                     final Resources resources = getResources();
                     if (resources != null) {
                        // The new expander starts from the stored playlist's id and folder; its
                        // creator, info, description and image are copied from the stored playlist
                        // before the tracks are added.
                        expander
                        = new Playlist.PlaylistExpander(playlist.id,
                                                       playlist.folder);
                        if (expander != null) {
                           final String[] files
                           = resources.getStringArray(filesResId);
                           final String[] titles
                           = resources.getStringArray(titlesResId);
                           final String[] descriptions
                           = resources.getStringArray(descriptionsResId);
                           final String[] trackTypes
                           = resources.getStringArray(trackTypesResId);
                           expander.creator = playlist.creator;
                           expander.info = playlist.info;
                           expander.description = playlist.description;
                           expander.image = playlist.image;
                           result
                           = expander.addTracks(files, titles,
                                            descriptions,
                                            trackTypes).build();
                        }
                     }
                  }
               }
               // The expander's cancel state is checked first, so a cancel during build wins even
               // if build returned a playlist.
               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (result != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if (result != null) {
                     // Diffuser bonne nouvelle
                     final Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaces the stored playlist, so a later save or expand works on the
                     // expanded version.
                     Audio603301_PlaylistManager.loadedPlaylist = result;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }

                  // Sauvegarder playlist expansée?
                  if (saveAfterExpanding) {
                     // savePlaylist overwrites EXPANDED with SAVED or ERROR_SAVING and sends its
                     // own broadcast.
                     savePlaylist(result, filename);
                     return;
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // Reached when no load has stored a playlist yet in this process.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }

            // Sauvegarder la playlist chargée
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again if its inputs are valid, or ERROR_SAVING if they are
            // not.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = loadedPlaylist;
            final String filename
            = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

            // Annuler le service (géré dans onStartCommand())
         } else if (ACTION_CANCEL.equals(action)) {

         }
      }

   }

   //   ================================================================
   //   Annuler le chargement ou l'expansion en cours
   //   ================================================================
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as soon as the cancel arrives, while the worker thread may still
      // be busy with an earlier intent.
      if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // Asks the service to stop; onDestroy then cancels any pending or running loader or
         // expander that has not already been flagged.
         stopSelf();
      }
      // The cancel intent is still queued through super, and its branch in onHandleIntent does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

}
