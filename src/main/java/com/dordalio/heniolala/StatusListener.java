package com.dordalio.heniolala;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
	/**
	 * @param file the item's key (its URL)
	 * @param status the new state
	 */
	void onStatusChanged(String file, CacheItem.CacheState status);
}
