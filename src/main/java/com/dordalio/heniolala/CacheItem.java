/*
 * Plain record of one cached download: its state, whether it can be played from the cache, its
 * file name and its size.
 */
package com.dordalio.heniolala;

/**
 * One record of the download cache index, kept by AudioCacheMap under the track's URL.
 */
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	/**
	 * A new record starts as NONE, not available, with an empty file name.
	 */
	public CacheState state = CacheState.NONE;
	// the file is in the cache and may be played from there
	public boolean available;
	// name of the file in the cache directory
	public String fileName = "";
	public int size;

	/**
	 * Returns a fresh record on every call, so callers may modify it without affecting others.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
