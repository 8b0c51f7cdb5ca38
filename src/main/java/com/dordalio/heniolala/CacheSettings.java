/*
 * Ties the download cache's availability to the mounted state of external storage; the second
 * switch follows the first.
 */
package com.dordalio.heniolala;

import android.os.Environment;

/**
 * The cache lives on external storage (AudioCacheMap.getDirectory), so it can be used only while
 * that storage is mounted.
 */
public class CacheSettings {

	// cached files may be downloaded, played and deleted
	public static boolean isCacheEnabled() {
		// Checked on every call, so the answer changes as soon as storage is unmounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// queued downloads are started again by the screens
	public static boolean isAutoDownloadEnabled() {
		return isCacheEnabled();
	}
}
