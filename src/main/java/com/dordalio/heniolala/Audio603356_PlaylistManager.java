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
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audio603356_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread. status is static, so it stays UNKNOWN in a new process
	 * until an operation runs there.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager localBroadcastManager;
	private static volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * This field is static so the playlist outlives the service instance, which stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio603356_PlaylistManager()
	{
		super("Audio603356_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file without checking its
	 * age.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param filename
	 *            {@link String}
	 * 
	 * @return {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dordalio.heniolala.Audio603356.PlaylistManager.action.LOAD", null, context,
				Audio603356_PlaylistManager.class);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Attempt to load a previously persisted version of the list of media
	 * files. Will check if the version is out of date and then flag this.
	 * 
	 * @param filename
	 *            {@link String}
	 * @param maxAgeMillis
	 *            long
	 * 
	 * @return {@link Playlist}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				// Give up without a new status if loading was cancelled or
				// failed.
				if (loader.isCancelled() || loader.isFailed())
				{
					return null;
				}

				// For example, if now is 1,000,000 and the stored timestamp is 900,000, then age
				// is 100,000. A negative age means the stored timestamp is later than now.
				final long age = now - loader.timestamp;

				// A positive maximum age rejects stored playlists that are too
				// old or dated in the future.
				if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				final Playlist playlist = loader.read(this);
				// FRESH is stored before AudioService is notified, so readStatus already reports
				// it during that call.
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service.
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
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
		}

		return null;
	}

	/**
	 * Returns current {@link PlaylistStatus} for the PlaylistManager by
	 * checking {@link SharedPreferences}.
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * 
	 * @return {@link PlaylistStatus}
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.dordalio.heniolala.Audio603356.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// saveStatus only writes name(), so the stored string matches a PlaylistStatus
				// constant.
				status =
						PlaylistStatus.valueOf(prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
				// A LOADING or EXPANDING left by a process that died is over: nothing has run in
				// this one.
				if (Audio603356_PlaylistManager.status == PlaylistStatus.UNKNOWN
						&& (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING))
				{
					status = PlaylistStatus.UNKNOWN;
				}
			}
		}

		return status;
	}

	/**
	 * Returns com.dordalio.heniolala.Audio603356.PlaylistManager.
	 * 
	 * @return String
	 */
	public static String getPackagePrefix()
	{
		return "com.dordalio.heniolala.Audio603356.PlaylistManager.";
	}

	/**
	 * Sets current {@link Playlist}.
	 * 
	 * @param playlist
	 *            {@link Playlist}
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null filename is passed on, and broadcastError then leaves the FILENAME extra out.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced with the saving loader so that CANCEL and onDestroy act on the
			// save, not on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current {@link PlaylistStatus} of this service and persists
	 * it.
	 * 
	 * @param status
	 *            {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs =
				getSharedPreferences(
						"com.dordalio.heniolala.Audio603356.PlaylistManager",
						Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows setStatus.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this method, so the extra describes this error.
		intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());

		// What file couldn't be loaded, saved, etc
		if (filename != null)
		{
			intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
		}

		// Which playlist the error concerns
		if (playlistId != null)
		{
			intent.putExtra("com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns current {@link Playlist}.
	 * 
	 * @return The currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks if this service is expanding by checking its stored status.
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * 
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this service is loading by checking its stored status.
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * 
	 * @return boolean
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		// Expanding also counts as loading.
		return current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if this service is saving by checking its stored status.
	 * 
	 * @param context
	 *            {@link ContextWrapper}
	 * 
	 * @return boolean
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus current = readStatus(context);
		// Expanding also counts as saving, because an expansion may end with a save.
		return current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING;
	}

	/* ************************************************* */
	/* Overridden Methods */
	/* ************************************************* */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a running loader unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if ((loader.isPending() || loader.isRunning()))
			{
				loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dordalio.heniolala.Audio603356.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");
				// A missing extra means a 24 hour limit (24 * 60 * 60 * 1000 = 86400000 ms).
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge =
						intent.getLongExtra(
								"com.dordalio.heniolala.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// If a cancel request has been made in the meantime or the
					// loader or expander was cancelled then stop executing.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander
									.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// *** Update the current playlist ***
					if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast
									.setAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast
									.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME", filename);
							broadcast
									.putExtra(
											"com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.dordalio.heniolala.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME",
								filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				// Fail early
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;

				// Get the incoming resource ids
				int filesId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.dordalio.heniolala.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(
						"com.dordalio.heniolala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra(
						"com.dordalio.heniolala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// Only an empty filename blocks the save here. A null filename passes, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra(
								"com.dordalio.heniolala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					save = true;
				}

				Playlist newPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

						if (expander != null)
						{
							// Try getting each of the string arrays from
							// resources
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(trackTypesId);

							Playlist.PlaylistExpander builder = expander;
							// The expanded playlist keeps the source playlist's timestamp, cover
							// flag, description and source.
							builder.timestamp = playlist.timestamp;
							builder.hasCover = playlist.hasCover;
							builder.description = playlist.description;
							builder.source = playlist.source;

							newPlaylist = builder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null)
					{
						// *** Update the current playlist ***
						final Intent broadcast = new Intent();
						broadcast.setAction("com.dordalio.heniolala.Audio603356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is swapped before the broadcast, so receivers see the
						// expanded playlist, not the one it was built from.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(
								"com.dordalio.heniolala.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					if (save)
					{
						// Saving happens after the expanded broadcast, and savePlaylist sends its
						// own PLAYLIST_SAVED or ERROR broadcast.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is stored before the save starts, so onDestroy will not cancel this
				// loader.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.dordalio.heniolala.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dordalio.heniolala.Audio603356.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.dordalio.heniolala.Audio603356.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				// This flag is never cleared, so every later LOAD or EXPAND handled by this
				// instance reports a cancelled status.
				cancelled = true;

				if (loader != null)
				{
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL is handled here because onStartCommand runs on the main thread before the intent
		// is queued, so it can reach a load or expansion already running on the worker thread. The
		// super call still queues the intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
