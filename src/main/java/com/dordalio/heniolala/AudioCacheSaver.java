/*
 * Saves one registered cache map to the app file of the same name, as a foreground service while
 * its queue lasts. onHandleIntent looks the map up with AudioCacheService.getCache, writes it
 * through save, then sends a local broadcast ending in SAVED or ERROR. AudioCacheUpdater reuses
 * save and the notification.
 */
package com.dordalio.heniolala;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// the notification of the saver and the updater, on the cache service's channel
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setShowWhen(false)
			.build();
	}

	// written beside the file first, so a failed save leaves the old index
	static void save(AudioCacheMap map, File file) throws IOException {
		// The ".part" file is overwritten on every save. It stays behind when the rename fails.
		File part = new File(file.getPath() + ".part");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)));
		try {
			map.write(out);
		} finally {
			// The stream is closed before renaming, so the buffered bytes reach the file first.
			out.close();
		}
		// renameTo only reports failure with false, so the IOException turns that result into an
		// ERROR reply.
		if (!part.renameTo(file))
			throw new IOException("Unable to write " + file);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started in onCreate, so a single foreground period covers every intent queued until the
		// service stops.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
	}

	@Override
	public void onDestroy() {
		// true also removes the notification once the queue is empty.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
		// With no map registered under that name, the file is left untouched and ERROR is sent.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				// map.write holds the map's lock for the whole write, so changes to the map wait
				// until it finishes.
				save(map, getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent saved = new Intent("com.dordalio.heniolala.AudioCacheSaver.broadcast." + result);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is copied into the reply, unlike the loader and updater, which copy all
		// extras.
		saved.putExtra("com.dordalio.heniolala.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
	}
}
