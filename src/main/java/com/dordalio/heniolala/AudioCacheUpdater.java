/*
 * Marks one downloaded track as available in a cache index and saves that index, as a foreground
 * service. It prefers the map already registered under the index name. Otherwise it loads the
 * index file into a temporary map, or starts from an empty one when the file is missing. The
 * result goes out as a local broadcast ending in SAVED or ERROR that carries the request's extras,
 * so AUTOPLAY and AUTOPLAY_INTENT reach the receiver.
 */
package com.dordalio.heniolala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the downloaded file PATH of KEY as available in the cache index file
 * AUDIO_CACHE_FILENAME (its registered map, else the file) and saves that file. It broadcasts SAVED
 * or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply broadcast.
		if (!"com.dordalio.heniolala.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.dordalio.heniolala.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.dordalio.heniolala.extra.KEY");
		String path = intent.getStringExtra("com.dordalio.heniolala.extra.PATH");
		File file = getFileStreamPath(filename);
		String result;
		try {
			// Updating the registered map keeps the in-memory state and the file in step. A
			// temporary map is never registered.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists())
					AudioCacheLoader.load(file, map);
			}
			// Only the file name of PATH is stored, so the file must sit in getDirectory for
			// getPath to find it later.
			map.setFilename(key, new File(path).getName());
			map.setAvailable(key, true);
			// On the registered map this also notifies its status listener.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The whole map is written again, not just this record.
			AudioCacheSaver.save(map, file);
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent saved = new Intent("com.dordalio.heniolala.AudioCacheUpdater.broadcast." + result);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
	}
}
