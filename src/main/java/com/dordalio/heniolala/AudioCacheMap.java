/*
 * Tracks which remote tracks have files in the audio cache and what state each one is in, keyed by
 * URL. The records sit in an access-ordered LinkedHashMap, so reads and writes keep the least
 * recently used record first, and an overflow evicts it and deletes its file. Public methods lock
 * the map, while listeners are called outside the lock. write and read store the records in a flat
 * binary index file that the loader, saver and updater services share.
 */
package com.dordalio.heniolala;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URL. It holds at most maxItems records; adding one more
 * drops the least recently used record and deletes its file, which is reported to the delete
 * listener. Every state change is reported to the status listener.
 */
public class AudioCacheMap {

	/**
	 * With maxItems 0, every put evicts at once, so EMPTY never keeps a record.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteResultListener {
		void onDeleted(String from, String toPath, boolean deleted);
	}

	/**
	 * Read once per change in statusChanged, so it may be swapped at any time. Setting it to null
	 * stops the reports.
	 */
	public StatusListener statusListener;
	public DeleteResultListener deleteListener;

	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxItems, DeleteResultListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
		// With accessOrder true, get and put move a record to the end. The eldest entry is
		// therefore the least recently used one.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With maxItems 3, a fourth put makes size 4, so the eldest record is dropped and
				// its file deleted.
				if (size() <= AudioCacheMap.this.maxItems)
					return false;
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(String key, CacheItem item) {
		// A record with no file name, or whose file is already gone, is dropped without any
		// report.
		if (item.fileName.length() <= 0)
			return;
		File file = new File(getDirectory(), item.fileName);
		if (!file.exists())
			return;
		boolean deleted = file.delete();
		// The listener hears of every attempt on an existing file, with deleted false when the
		// delete failed.
		if (deleteListener != null)
			deleteListener.onDeleted(key, file.getPath(), deleted);
	}

	// the record for the key, made when missing
	private CacheItem item(String key) {
		// Every setter goes through here, so setting a field for an unknown key adds a record, and
		// that can evict another.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Called after the map lock is released, so a listener can call back into the map without
	 * waiting on itself.
	 */
	private void statusChanged(String key, CacheItem.CacheState state) {
		StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	// the items of other replace those under the same keys
	public void merge(AudioCacheMap other) {
		// The copy is taken under other's lock and put under this lock, so the two locks are never
		// held at once. The copy shares the CacheItem objects with other rather than duplicating
		// them, and putAll can evict and delete files.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public synchronized void setAvailable(String key, boolean available) {
		item(key).available = available;
	}

	public synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			item(key).state = state;
		}
		// Reported even when the state did not change.
		statusChanged(key, state);
	}

	public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = item(key);
			item.size = size;
			item.state = state;
		}
		statusChanged(key, state);
	}

	/**
	 * Unknown keys give NONE without adding a record, but get on a known key does make it the most
	 * recent.
	 */
	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * Depends only on the available flag, not on state, so a record can be DOWNLOADED and still
	 * not count as cached.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	// full path of the key's file, or "" when it has none
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		if (item == null || item.fileName.length() <= 0)
			return "";
		return new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * A fixed folder on external storage. Nothing here creates it.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.dordalio.heniolala/cache/audio").getPath();
	}

	/**
	 * A name for the URL's file that no other file or record in the directory has: the last part
	 * of the URL's path, numbered when taken, e.g. "Night_Train.wav", "Night_Train-1.wav".
	 */
	public synchronized String createFilename(String url) {
		// The query and fragment are cut first. For example, a URL ending in "/a/Night
		// Train.wav?x=1" gives "Night Train.wav", and then "Night_Train.wav" once disallowed
		// characters become "_".
		String name = url.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// A URL ending in "/" leaves an empty name, which becomes "audio".
		if (name.length() <= 0)
			name = "audio";
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 treats a leading dot as part of the name, so ".wav" is numbered as
		// ".wav-1".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String filename = name;
		// The number grows until neither a file on disk nor another URL's record uses the name.
		// For example, "Night_Train.wav" is taken, so "Night_Train-1.wav" is tried, then
		// "Night_Train-2.wav".
		for (int i = 1; new File(getDirectory(), filename).exists() || isNameTaken(url, filename); i++)
			filename = base + "-" + i + extension;
		return filename;
	}

	/**
	 * Only called from createFilename, which holds the lock for this loop. The URL's own record is
	 * skipped, so a name it already uses does not count as taken here.
	 */
	private boolean isNameTaken(String url, String filename) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(url) && entry.getValue().fileName.equals(filename))
				return true;
		}
		return false;
	}

	public synchronized void setFilename(String key, String filename) {
		item(key).fileName = filename;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A missing key returns CacheItem.empty() instead of null and adds no record.
		return item != null ? item : CacheItem.empty();
	}

	// the URL the item's file comes from, which is its key
	public synchronized String getSource(String key) {
		// Returns "" when the key has no record.
		return items.containsKey(key) ? key : "";
	}

	// index file: the number of items, then key, state, available, file name and size of each
	final synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.available);
			out.writeUTF(item.fileName);
			out.writeInt(item.size);
		}
	}

	/**
	 * An unknown state name throws IllegalArgumentException, and an early end of file throws
	 * EOFException. Records read before a failure stay in the map. Keys already present are
	 * replaced and may evict older records.
	 */
	final synchronized void read(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.available = in.readBoolean();
			item.fileName = in.readUTF();
			item.size = in.readInt();
			items.put(key, item);
		}
	}
}
