/*
 * Runs one load request per intent. It reads the app file named by the FILENAME extra into a new
 * AudioCacheMap and registers that map with AudioCacheService under the same name. It then sends a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply carries the
 * request's extras so the receiver can match it to its request.
 */
package com.dordalio.heniolala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Adds the file's records to whatever map already holds. The stream is closed even when read
	 * throws.
	 */
	static void load(File file, AudioCacheMap map) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			map.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dordalio.heniolala.extra.FILENAME");
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is sized by defaultCacheSize and has no delete listener. An index with
				// more records than that drops its oldest ones as they are read and deletes their
				// files without any report.
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				load(file, map);
				AudioCacheService.putCache(filename, map);
				result = "LOADED";
			} catch (IOException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent loaded = new Intent("com.dordalio.heniolala.AudioCacheLoader.broadcast." + result);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all request extras lets receivers see MERGE_AND_DELETE and act on it.
		loaded.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(loaded);
	}
}
