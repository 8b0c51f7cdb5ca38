/*
 * Keeps a current AudioCacheMap of downloaded audio items keyed by URL, and a process-wide static
 * table of named maps that other classes can reach by name. Loading, saving, downloading and
 * recording downloads into a non-current cache are handed to separate services (AudioCacheLoader,
 * AudioCacheSaver, FileDownloader, AudioCacheUpdater) through intents. Their results come back as
 * local broadcasts to four inner receivers, which update the current map and rebroadcast
 * AudioCache events. Each download request raises a foreground count, and the matching DOWNLOADED,
 * CANCELLED or ERROR result lowers it. When the count reaches zero the service saves if there was
 * activity since the last save and leaves the foreground. onCreate must run before anything that
 * broadcasts, because broadcastManager is only set there.
 */
package com.dordalio.heniolala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// manages persisted cache maps
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Set in onCreate; every broadcast sent and every receiver registered here goes through it, so
	 * these events stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	// our download complete receiver
	private FileDownloaderReceiver downloaderReceiver;
	// our save complete receiver
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache whose save is in flight, or "" when none. startSaver refuses a second save
	 * of the same name while it is set, and the saver receiver acts only on results whose FILENAME
	 * matches it.
	 */
	private String savingFilename;
	// our load complete receiver
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache whose plain load is in flight, or "". startLoader ignores a repeat request
	 * for it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results are handled only when
	 * they match it.
	 */
	private String loadingFilename;
	/**
	 * Name under which currentCache is stored in cacheMaps; "" means no cache has been chosen yet.
	 * Downloader results carry the cache name they were started for, and comparing it with this
	 * field tells the receiver whether the result belongs to the current map.
	 */
	private String currentFilename = "";
	/**
	 * A load waiting for the running save to end. Each saver outcome (saved, cancelled, error)
	 * starts it and resets it to "".
	 */
	private String queuedFilename = "";
	
	/**
	 * Receives AudioCacheUpdater results for downloads that were recorded into a cache other than
	 * the current one.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private StatusListener statusListener;
	
	/**
	 * Given to every map this service makes current. It turns a map's delete result into a DELETED
	 * broadcast, or into an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
		@Override
		public final void onDeleted(String from, String toPath, boolean deleted) {
			if (deleted)
				broadcastDeleted(from, toPath);
			else
				broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	
	/**
	 * Built when the field is initialized, before onCreate runs; onCreate then attaches
	 * cacheStatusListener to it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Time of the last status change or load on the current map; set from the status listener and
	 * from the loader's LOADED handler.
	 */
	private long lastActivityTime = 0;
	/**
	 * Set when a SAVED result arrives, not when the save starts. With activity at 1100, a save
	 * started at 1000 and its result at 1200, lastSavedTime becomes 1200 and the change made at
	 * 1100 counts as saved.
	 */
	private long lastSavedTime = 0;
	
	/**
	 * Static reference to created cache maps.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Capacity handed to every AudioCacheMap this class builds.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
	
	/**
	 * Used to repost the download notification with progress, under the same id that
	 * startForeground uses.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Built once and reused. Each progress update changes this same builder, so content text and
	 * progress remain until they are overwritten. The channel id must match the "audio_cache"
	 * channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context appContext = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(appContext, "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// number of downloads the foreground notification is kept for
	private int foregroundCount = 0;
	/**
	 * Every call raises the count. Each finished, cancelled or failed download lowers it, and the
	 * notification stays up until the count is back to zero.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		// Each call uses the same id, so a new download replaces the shown notification instead of
		// adding another one.
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * An empty name is ignored and a null cache removes the entry. Because the table is static, a
	 * map stored here can be fetched by name from anywhere in the process; startSaver depends on
	 * this, since its intent carries only the name.
	 */
	public static void putCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0)
			return;
		
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null)
			return;

		if (cache != null) {
			cacheMaps.put(filename, cache);
		} else {
			cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, or while nothing has been stored yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		} else {
			return null;
		}
	}
	
	/**
	 * Writes a per-name flag into the "AudioCacheService" preferences file. mergeAndDeleteCache
	 * reads the flag and skips names that were already merged or found missing. apply() writes the
	 * value to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
	
	/**
	 * Returns false for an empty name and for names that were never marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return false;
		return prefs.getBoolean("notfound_" + filename, false);
	}

	/**
	 * The map is stored under the name before the saver starts, because the intent passes only the
	 * name. ContextCompat.startForegroundService uses startForegroundService on Android O and
	 * later.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null)
			return;
		// A save of the same name is already running; a second one is not started until the saver
		// receiver clears savingFilename.
		if (filename.equals(savingFilename))
			return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		AudioCacheService.putCache(filename, cache);

		saveIntent.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);
		this.savingFilename = filename;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Saves the current map only when activity is newer than the last recorded save.
	 */
	private void saveIfNeeded() {
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * The map is stored under its name first so that the saver can find it.
	 */
	private void saveCurrent() {
		putCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Starts a load only. The result goes to AudioCacheLoaderReceiver, which switches to the
	 * loaded map only when its name equals currentFilename. This clears queuedFilename when it
	 * starts that same name, so the queued load is not run again.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0
			|| filename.equals(loadingFilename))
			return;

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);
		this.loadingFilename = filename;
		startService(loadIntent);
		if (filename.equals(queuedFilename))
			queuedFilename = "";
	}
	
	/**
	 * Every status change on the current map counts as activity, which makes the next saveIfNeeded
	 * save. The change is broadcast as STATUS_CHANGE with the state's enum name and then passed to
	 * statusListener if one is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState status) {
			lastActivityTime = System.currentTimeMillis();
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.dordalio.heniolala.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.dordalio.heniolala.extra.STATUS", status.name());
			statusIntent.putExtra("com.dordalio.heniolala.extra.FILE", file);
			broadcastManager.sendBroadcast(statusIntent);
			// call instance listener
			if (statusListener != null)
				statusListener.onStatusChanged(file, status);
		}
	};
	
	/**
	 * Compares the two timestamps. Activity at 1000 with a last save at 900 returns true; with a
	 * last save at 1200 it returns false.
	 */
	private boolean hasUnsavedChanges() {
		return lastActivityTime > lastSavedTime;
	}
	
	/**
	 * Looks for a backslash only when there is no '/' in the path. "dir\x.mp3" gives "x.mp3",
	 * "a/b\c.mp3" gives "b\c.mp3", and null gives "". The result is used as the notification text.
	 */
	private static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		
		String filename;
		
		int pos = path.lastIndexOf('/');
		if (pos < 0)
			pos = path.lastIndexOf('\\');
		if (pos < 0)
			filename = path;
		else
			filename = path.substring(pos + 1);
		
		return filename;
	}
	
	// makes the named cache the current one
	private void switchCache(String filename, boolean allowUnsaved) {
		// When nothing is stored under the name, a new empty map is registered and a load is
		// started. The LOADED handler later calls this method again for the same name with
		// allowUnsaved true, and whatever map is then stored under the name becomes current.
		AudioCacheMap existingCache = getCache(filename);
		
		if (existingCache == null) {
			// start new cache
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			// The delete listener already came through the constructor; only the status listener
			// has to be attached.
			currentCache.statusListener = cacheStatusListener;
			
			putCache(filename, currentCache);
			// start loading file
			startLoader(filename);
		} else {
			// use existing cache
			existingCache.deleteListener = deleteListener;
			existingCache.statusListener = cacheStatusListener;
			
			// keep the items of the previous map
			if (allowUnsaved && currentCache != null && existingCache != currentCache) {
				existingCache.merge(currentCache);
			}
			
			currentCache = existingCache;
		}
		this.currentFilename = filename;
	}

	/**
	 * Always saves currentCache, even when the name differs from currentFilename, for example when
	 * SAVE_CACHE passes another name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The setters that follow forward to the current map and do nothing once onDestroy has cleared
	 * it.
	 */
	public final void setItemAvailable(String key, boolean available) {
		if (currentCache != null) {
			currentCache.setAvailable(key, available);
		}
	}

	public final void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setSize(key, size);
		}
	}

	public final void setItemState(String key, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(key, state);
		}
	}

	public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setSizeAndState(key, size, state);
		}
	}

	/**
	 * Loads the given cache file, merges it into the current cache and deletes it.
	 * @param filename cache file name
	 */
	public final void mergeAndDeleteCache(String filename) {
		// filename must not be null. This does not set loadingFilename, so it does not block a
		// plain load. The loader receiver tells merge results apart from plain loads by the
		// MERGE_AND_DELETE extra on the result. The current name and names already marked not
		// found are skipped.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);
			loadIntent.putExtra("com.dordalio.heniolala.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * Switches to the given cache file, saving the current one first.
	 * @param filename cache file name
	 */
	public final void setCurrentCache(String filename) {
		// Asking for the current name does nothing. If no name was chosen yet, the switch keeps
		// the entries gathered so far. Otherwise the current map is saved under its old name first
		// and the switch does not merge. For example, going from "a" to "b" saves "a", then loads
		// or reuses "b".
		if (filename.length() <= 0)
			return;
		if (currentCache != null) {
			if (filename.equals(currentFilename))
				return;
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			saveCurrent();
		}
		switchCache(filename, false);
	}

	// download
	
	public final void cancelDownload(String url) {
		// Only QUEUED or DOWNLOADING items are cancelled. The downloader answers with a CANCELLED
		// broadcast, and that broadcast lowers the foreground count.
		if (currentCache == null || url == null || url.length() <= 0)
			return;
		
		CacheItem.CacheState status = currentCache.getState(url);
		
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent abortIntent =
				new Intent("com.dordalio.heniolala.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			abortIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
			abortIntent.putExtra("com.dordalio.heniolala.extra.TIMESTAMP", System.currentTimeMillis());
			abortIntent.putExtra("com.dordalio.heniolala.extra.AUDIO_CACHE_FILENAME", currentFilename);
			
			startService(abortIntent);
		}
	}

	/**
	 * @param url server URL to download to cache
	 * @param overwrite should the server URL be downloaded if already in the cache?
	 * @param autoPlay should the media be started after downloading?
	 * @param intent optional instructions to start media when download completes
	 * @return false if the URL cannot be downloaded; does not guarantee it is downloaded
	 */
	public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent intent) {
		
		// A URL already waiting gets true at once. No second request is made and the foreground
		// count is not raised again.
		if (isPendingDownload(url))
			return true;
		
		if (currentCache == null || url == null || url.length() <= 0)
			return false;

		// If the item is marked cached but its file is gone, the code falls through and downloads
		// it again. In that case the overwrite flag does not matter.
		if (!overwrite && currentCache.isCached(url)) {
			// check if file really exists
			String cachePath = currentCache.getPath(url);

			if (new File(cachePath).exists()) {
				// An existing file gives READY plus an ALREADY_IN_CACHE broadcast, without
				// entering the foreground.
				currentCache.setState(url, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(url, cachePath);
				return true;
			}
		}

		if (!CacheSettings.isCacheEnabled())
			return false;
		
		// The foreground count is raised for each request that gets this far, and DOWNLOADED,
		// CANCELLED or ERROR lowers it. The text is cleared until the first PROGRESS broadcast
		// fills in the file name.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());
		currentCache.setState(url, CacheItem.CacheState.QUEUED);
		
		// Creates the cache directory if needed before the downloader writes into it.
		new File(currentCache.getDirectory()).mkdirs();
		
		// The generated name is stored on the item before TO_PATH is built from getPath below.
		String filename = currentCache.createFilename(url);
		currentCache.setFilename(url, filename);
		
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
		downloadIntent.putExtra("com.dordalio.heniolala.extra.TO_PATH", currentCache.getPath(url));
		downloadIntent.putExtra("com.dordalio.heniolala.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY", autoPlay);
		// Ties the result to the cache that is current now. If the current cache changes before
		// the download ends, the receiver hands the result to AudioCacheUpdater instead.
		downloadIntent.putExtra("com.dordalio.heniolala.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloadIntent.putExtra("com.dordalio.heniolala.extra.TIMESTAMP", System.currentTimeMillis());
		if (intent != null)
			downloadIntent.putExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT", intent);
		downloadIntent.putExtra("com.dordalio.heniolala.extra.OVERWRITE", false);
		// reject web pages served instead of audio
		ArrayList<String> unacceptableTypes = new ArrayList<>();
		unacceptableTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("com.dordalio.heniolala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		
		startService(downloadIntent);
		// Recorded after the request is sent. Later calls for the same URL return early at the top
		// of this method.
		addPendingDownload(url);
		return true;
	}

	/**
	 * Plain download: uses a cached copy when its file exists, no autoplay, no intent.
	 */
	public final boolean startDownload(String url) {
		return download(url, false, false, null);
	}
	
	/**
	 * Asynchronously deletes a cached resource.
	 * @param url full URL of resource
	 * @return true if the item is in the cache and its deletion was handled
	 */
	public final boolean deleteCachedFile(final String url) {
		// Returns true once the item is cached, even when its path is empty and nothing is
		// deleted. The file deletion itself finishes later, in the callback.
		if (currentCache == null || url == null || url.length() <= 0)
			return false;
		if (!CacheSettings.isCacheEnabled())
			return false;
		if (!currentCache.isCached(url))
			return false;
		final String path = currentCache.getPath(url);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				FileDeleteTask fileDelTask = new FileDeleteTask(
						new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean result) {
						// On success the item stays in the map but is marked not available and
						// READY, and DELETED is broadcast with the path.
						if (result) {
							currentCache.setAvailable(url, false);
							currentCache.setState(url, CacheItem.CacheState.READY);
							broadcastDeleted(url, path);
						} else
							broadcastErrorMessage(url,
								getString(R.string.unable_to_delete_file, path));
					}
				});
				
				// delete file async
				fileDelTask.execute(path);
			} else {
				// file has since been removed from disk
				currentCache.setAvailable(url, false);
				currentCache.setState(url, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	/**
	 * When no current map exists, CacheItem.empty() is returned instead of null.
	 */
	public final CacheItem getCacheItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String key) {
		return currentCache != null && currentCache.contains(key);
	}
	
	public final boolean isCached(String key) {
		return currentCache != null && currentCache.isCached(key);
	}
	
	/**
	 * These getters return "" when no current map exists.
	 */
	public final String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}
	
	public final String getItemPath(String key) {
		return currentCache != null ? currentCache.getPath(key) : "";
	}
	
	public final String getItemSource(String key) {
		return currentCache != null ? currentCache.getSource(key) : "";
	}

	// Broadcasts
	final void broadcastLoaded(String filename) {
		Intent loadBroadcast = new Intent();
		loadBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.LOADED");
		loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		loadBroadcast.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(loadBroadcast);
	}

	/**
	 * Used when no message is available; FILE is sent as "" so that readers of the extra get a
	 * string.
	 */
	final void broadcastError() {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.dordalio.heniolala.extra.FILE", "");

		broadcastManager.sendBroadcast(errorBroadcast);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE", message);
		errorBroadcast.putExtra("com.dordalio.heniolala.extra.FILE", file);
		
		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Sent for both a cancelled save and a cancelled load, with the cache name.
	 */
	final void broadcastCancelled(String filename) {
		Intent cancelledBroadcast = new Intent();
		cancelledBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.CANCELLED");
		cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledBroadcast.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(cancelledBroadcast);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent downloadedBroadcast = new Intent();
		downloadedBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADED");
		downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedBroadcast.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
		downloadedBroadcast.putExtra("com.dordalio.heniolala.extra.TO_PATH", path);
		
		broadcastManager.sendBroadcast(downloadedBroadcast);
	}

	final void broadcastDeleted(String url, String path) {
		Intent resultBroadcast = new Intent();
		resultBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.DELETED");
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
		resultBroadcast.putExtra("com.dordalio.heniolala.extra.TO_PATH", path);
		
		broadcastManager.sendBroadcast(resultBroadcast);
	}

	private void broadcastAlreadyInCache(String url, String path) {
		Intent resultBroadcast = new Intent();
		resultBroadcast.setAction("com.dordalio.heniolala.AudioCache.broadcast.ALREADY_IN_CACHE");
		resultBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		resultBroadcast.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
		resultBroadcast.putExtra("com.dordalio.heniolala.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(resultBroadcast);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this instance.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. Low importance, hidden on the lock
		// screen and no badge, lights or vibration keep the download notice quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceChannel.setShowBadge(false);
			serviceChannel.enableLights(false);
			serviceChannel.enableVibration(false);
			notificationManager.createNotificationChannel(serviceChannel);
		}
		
		// EMPTY is replaced by a new map so that the setters and downloads below have a map of
		// their own to change.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		currentCache.statusListener = cacheStatusListener;
		
		// Each receiver is registered only when it is not already set, so calling onCreate again
		// does not add a second registration.
		if (downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.dordalio.heniolala.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.dordalio.heniolala.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.dordalio.heniolala.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.dordalio.heniolala.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.dordalio.heniolala.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
		}
		
		if (saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.dordalio.heniolala.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.dordalio.heniolala.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.dordalio.heniolala.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, receiverFilter);
				// A fresh registration starts with no save in flight; the same holds for
				// loadingFilename below.
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.dordalio.heniolala.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.dordalio.heniolala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.dordalio.heniolala.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.dordalio.heniolala.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.dordalio.heniolala.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.dordalio.heniolala.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.dordalio.heniolala.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so this instance does not see that
		// save's SAVED result and lastSavedTime stays unchanged.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfNeeded();
		
		// The map may still be stored in cacheMaps; removing its listeners stops it from calling
		// into the destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are compared on the intent as given, so the intent and its action must be
		// present. START_NOT_STICKY means the system does not restart the service after a kill.
		String action = intent.getAction();

		if (action.equals("com.dordalio.heniolala.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.dordalio.heniolala.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
			// With no name given, the current cache name is used. If both are empty, startSaver
			// ignores the request.
			if ((filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			
			// When ONLY_IF_CHANGED is set, the save happens only if there was activity since the
			// last recorded save.
			if (!intent.getBooleanExtra("com.dordalio.heniolala.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.dordalio.heniolala.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
				&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			
			// Only loads; the LOADED result switches maps only if this name is already
			// currentFilename.
			startLoader(filename);
		} else if (action.equals("com.dordalio.heniolala.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.dordalio.heniolala.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI"),
				intent.getBooleanExtra("com.dordalio.heniolala.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.dordalio.heniolala.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.dordalio.heniolala.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI")); 
		}
		
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when a client binds again.
		return true;
	}

	/**
	 * The set is created lazily. The result handlers set it back to null once they remove the last
	 * URL.
	 */
	private void addPendingDownload(String url) {
		// initialize pending downloads
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(url);
	}

	final boolean isPendingDownload(String url) {
		return pendingDownloads != null && url != null
				&& pendingDownloads.contains(url);
	}

	/**
	 * URLs requested or reported as DOWNLOADING whose outcome has not arrived. It decides whether
	 * a result lowers the foreground count.
	 */
	private Set<String> pendingDownloads;

	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String cacheFilename = intent.getStringExtra(
				"com.dordalio.heniolala.extra.AUDIO_CACHE_FILENAME");

			// is the broadcast about the current cache?
			boolean processingCurrent = false;
			// Results for another cache are still used when the URL is also in the current map.
			if (cacheFilename != null && cacheFilename.equals(currentFilename))
				processingCurrent = true;

			// Downloads started elsewhere are also recorded as pending here. The result is then
			// rebroadcast as AudioCache DOWNLOADING with its path.
			if ("com.dordalio.heniolala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				String url = intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI");

				if (url == null || url.length() <= 0 
					|| (!processingCurrent && !currentCache.contains(url)))
					return;

				String path = intent.getStringExtra("com.dordalio.heniolala.extra.TO_PATH");
				currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
				addPendingDownload(url);

				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.dordalio.heniolala.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.dordalio.heniolala.extra.FROM_URI", url);
				downloadingIntent.putExtra("com.dordalio.heniolala.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			
			if ("com.dordalio.heniolala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				String url = intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI");

				if (url == null || url.length() <= 0)
					return;

				String path = intent.getStringExtra("com.dordalio.heniolala.extra.TO_PATH");

				// Marks the item available and DOWNLOADED, then sends the autoplay intent if one
				// was requested. An intent that has been cancelled is ignored.
				if (processingCurrent || currentCache.contains(url)) {
					currentCache.setAvailable(url, true);
					currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);
					
					boolean autoPlay = intent.getBooleanExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent pendingIntent =
							intent.getParcelableExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					
					// Read before the URL is removed. Because it is removed here, a later updater
					// SAVED result for the same URL finds it not pending and does not lower the
					// count a second time.
					boolean wasPending = (processingCurrent || isPendingDownload(url));
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					broadcastDownloaded(url, path);

					if (wasPending) {
						// one less download to wait for
						foregroundCount--;
						// At zero the map is saved if it changed, and stopForeground(true) also
						// removes the notification.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
					
				}
				
				// A result for another cache is passed to AudioCacheUpdater, which records it in
				// the map stored under cacheFilename. All original extras are copied, so AUTOPLAY
				// and its intent travel along. Its answer arrives at AudioCacheUpdaterReceiver.
				if (!processingCurrent) {
					// let the updater record the download in the cache it belongs to
					if (cacheFilename == null || cacheFilename.isEmpty())
						return;
					
					if (path == null || path.isEmpty())
						return;
					
					Intent updateIntent = new Intent (
						"com.dordalio.heniolala.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					
					if (intent != null)
						updateIntent.putExtras(intent.getExtras());
					updateIntent.putExtra("com.dordalio.heniolala.extra.AUDIO_CACHE_FILENAME", cacheFilename);
					updateIntent.putExtra("com.dordalio.heniolala.extra.KEY", url);
					updateIntent.putExtra("com.dordalio.heniolala.extra.PATH", path);
					
					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
				}
				
				return;
			}
			
			if ("com.dordalio.heniolala.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI");
				
				if (url == null || url.length() <= 0 
					|| (!processingCurrent && !currentCache.contains(url)))
					return;

				long progress = intent.getLongExtra(
					"com.dordalio.heniolala.extra.PROGRESS_BYTES", 0);
				long length = intent.getLongExtra(
					"com.dordalio.heniolala.extra.TOTAL_BYTES", 0);

				String path = intent.getStringExtra("com.dordalio.heniolala.extra.TO_PATH");
				String filename = (path != null) ? getFileName(path) : "";
				
				// The byte counts are cast to int for setProgress, so values above
				// Integer.MAX_VALUE wrap. Example: 5,000 of 20,000 bytes shows a quarter-filled
				// bar labelled with the file name.
				Notification notice = getNotificationBuilder()
					.setContentText(filename)
					.setProgress((int) length, (int) progress, false).build();
	
				notificationManager.notify(R.id.audio_download_notification, notice);
				
				return;
			}
			
			if ("com.dordalio.heniolala.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String url = intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI");

				if (url == null || url.length() <= 0 
					|| (!processingCurrent && !currentCache.contains(url)))
					return;
				
				// The state is set even for a result from another cache when the URL is in the
				// current map. The count is lowered only when the result was pending or belongs to
				// the current cache.
				currentCache.setState(url, CacheItem.CacheState.CANCELLED);
				
				if (processingCurrent || isPendingDownload(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// one less download to wait for
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
				return;
			} 
			
			if ("com.dordalio.heniolala.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String url = intent.getStringExtra("com.dordalio.heniolala.extra.FROM_URI");

				if (url == null || url.length() <= 0 
					|| (!processingCurrent && !currentCache.contains(url)))
					return;

				currentCache.setState(url, CacheItem.CacheState.ERROR);

				// A non-empty message is relayed without a FILE extra; otherwise broadcastError
				// sends FILE as "" and no message.
				String message = intent.getStringExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.dordalio.heniolala.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.dordalio.heniolala.extra.ERROR_MESSAGE", message);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}
				
				if (processingCurrent || isPendingDownload(url)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					// one less download to wait for
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Only results for savingFilename are used. Each outcome frees the saving slot and starts any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordalio.heniolala.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// Recording the save time here makes hasUnsavedChanges false until new
					// activity arrives.
					lastSavedTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.dordalio.heniolala.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";

					// start any queued load
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}

			if ("com.dordalio.heniolala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent
					.getStringExtra("com.dordalio.heniolala.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";

					// start any queued load
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}

			if ("com.dordalio.heniolala.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent
					.getStringExtra("com.dordalio.heniolala.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";

					// start any queued load
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}
		}
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// A LOADED result either merges and deletes another cache file, or completes a plain
			// load of the current cache; loads of other names are ignored.
			if ("com.dordalio.heniolala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename =
					intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
				if (filename == null || filename.length() <= 0)
					return;
				
				if (intent.getBooleanExtra("com.dordalio.heniolala.extra.MERGE_AND_DELETE", false)) {
					boolean merged = false;
					
					if (filename.length() > 0
						&& !filename.equals(currentFilename)) {
						// The loaded map stored under the merged name takes in the current map's
						// entries. It then becomes current and replaces the entry under
						// currentFilename.
						AudioCacheMap mergeCache = AudioCacheService.getCache(filename);
						if (mergeCache != null) {
							if (mergeCache != null) {
								mergeCache.deleteListener = deleteListener;
								mergeCache.statusListener = cacheStatusListener;
								
								if (mergeCache != currentCache && currentCache != null)
									mergeCache.merge(currentCache);

								currentCache = mergeCache;
								
								AudioCacheService.putCache(currentFilename, currentCache);
							}
							
							// the merged cache file is no longer needed
							final File cacheFile = getFileStreamPath(filename);
							final String path = cacheFile.getAbsolutePath();
							if (cacheFile.exists()) {
								FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onDeleted(final boolean result) {
									}
								});
								delete.execute(path);
							}

							markNotFound(AudioCacheService.this, filename);
							
							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							merged = true;
						}
					}
					
					if (merged) {
						// Marking activity makes the next saveIfNeeded write the merged result
						// under the current name.
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					// Makes the map stored under the name current and merges into it the entries
					// gathered while the load ran.
					switchCache(filename, true);
					if (filename.equals(queuedFilename))
						queuedFilename = "";
					
					lastActivityTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			
				return;
			}
			
			if ("com.dordalio.heniolala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename =
					intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
				
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			if ("com.dordalio.heniolala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename =
					intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
				
				// A missing merge file is marked so that mergeAndDeleteCache will not ask for it
				// again. It does not touch loadingFilename.
				if (intent.getBooleanExtra("com.dordalio.heniolala.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			
			if ("com.dordalio.heniolala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename =
					intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
				// Errors from merge loads are dropped; only an error for the plain load in flight
				// is broadcast.
				if (!intent.getBooleanExtra("com.dordalio.heniolala.extra.MERGE_AND_DELETE", false)
					&& filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
		}
	}

	/**
	 * Results of downloads recorded into a non-current cache. This receiver autoplays, updates the
	 * pending set and lowers the foreground count just as the downloader receiver does, but only
	 * for URLs still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dordalio.heniolala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String cacheKey = intent.getStringExtra("com.dordalio.heniolala.extra.KEY");

				if (cacheKey == null || cacheKey.length() <= 0)
					return;

				String path = intent.getStringExtra("com.dordalio.heniolala.extra.PATH");

				boolean autoPlay = intent.getBooleanExtra("com.dordalio.heniolala.extra.AUTOPLAY", false);

				if (autoPlay) {
					PendingIntent pendingIntent =
						intent.getParcelableExtra("com.dordalio.heniolala.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}

				// For a URL that the downloader receiver already removed, this is false, so the
				// count is lowered only once.
				boolean wasPending = isPendingDownload(cacheKey);
				if (pendingDownloads != null) {
					pendingDownloads.remove(cacheKey);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				broadcastDownloaded(cacheKey, path);

				if (wasPending) {
					// one less download to wait for
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}

				return;
			}

			if ("com.dordalio.heniolala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String cacheKey = intent.getStringExtra("com.dordalio.heniolala.extra.KEY");

				if (cacheKey == null || cacheKey.length() <= 0)
					return;

				// Only a URL still pending lowers the count; otherwise cancellation needs no
				// bookkeeping.
				if (isPendingDownload(cacheKey)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(cacheKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// one less download to wait for
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
				return;
			}

			if ("com.dordalio.heniolala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String cacheKey = intent.getStringExtra("com.dordalio.heniolala.extra.KEY");

				if (cacheKey == null || cacheKey.length() <= 0)
					return;

				// An updater error does not change any map state or broadcast anything; it only
				// ends the pending download.
				if (isPendingDownload(cacheKey)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(cacheKey);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					// one less download to wait for
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
			}
		}
	}
}
