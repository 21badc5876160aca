/*
 * Download state of tracks kept per cache file: status, progress, offline flag and file name,
 * keyed by track URL. Setters create entries on demand, write and read turn the map into JSON and
 * back, and merge combines two maps. When merge orphans a downloaded file, it deletes that file
 * through FileDeleteTask and reports the result to the DeleteListener.
 */
package com.mivorio.dev663676.app705449;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the track URL). The setters add the item when the
 * key is new. An item keeps its file's name; the full path is that name in getFolder().
 * The saver and loader read and write it on their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * A shared map that holds nothing; AudioCacheService replaces it before adding items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	/**
	 * Told of every status change.
	 */
	CacheServiceApi.StatusListener statusListener;
	/**
	 * Told when a file that no item points to any more has been deleted (or could not be).
	 */
	DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem find(String key) {
		return key != null ? items.get(key) : null;
	}

	/**
	 * For a null key a new CacheItem is returned but not stored, so a setter called with null
	 * changes a throwaway item and leaves the map as it was.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = find(key);
		if (item == null) {
			item = new CacheItem();
			if (key != null) {
				items.put(key, item);
			}
		}
		return item;
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = obtain(key);
		// Setting the same status again is ignored, so the listener hears each change once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = find(key);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	public void setDownloaded(String key, boolean downloaded) {
		obtain(key).offline = downloaded;
	}

	public boolean isDownloaded(String key) {
		CacheItem item = find(key);
		return item != null && item.offline;
	}

	public boolean hasItem(String key) {
		return find(key) != null;
	}

	public CacheItem getItem(String key) {
		CacheItem item = find(key);
		// An unknown key gets CacheItem.empty() rather than null, and that item is not added to
		// the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The folder of the downloaded files, on external storage in the app's own directory.
	 */
	public String getFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev663676.app705449/files/AudioCache").getPath();
	}

	/**
	 * The full path of the key's file, "" while it has none.
	 */
	public String getPath(String key) {
		CacheItem item = find(key);
		// The stored value is only a file name, so an empty name means the item has no file yet.
		if (item == null || item.path.length() == 0) {
			return "";
		}
		return new File(getFolder(), item.path).getPath();
	}

	/**
	 * A path in the folder that is the same for the same key; the hash keeps apart URLs that end
	 * in the same file name.
	 */
	public String createPath(String key) {
		// Example: a key whose hashCode is -1 gets the prefix ffffffff_, since toHexString prints
		// negative ints as unsigned 32-bit hex. The key must not be null.
		return new File(getFolder(), Integer.toHexString(key.hashCode()) + "_"
				+ URLUtil.guessFileName(key, null, null)).getPath();
	}

	/**
	 * Keeps the file's name; the file lies in getFolder().
	 */
	public void setPath(String key, String path) {
		// Only the last path element is kept, e.g. /x/y/song.mp3 becomes song.mp3, so getPath
		// always rebuilds the path under the current getFolder().
		obtain(key).path = new File(path).getName();
	}

	/**
	 * The other map's items are taken over. An item that has a file replaces this map's item;
	 * when this map's item had a downloaded file under another name, that file belongs to no item
	 * any more and is deleted. An item without a file only brings its status and progress.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			// Their item wins if we have none or if it carries a file name; the CacheItem object
			// itself is shared with the other map, not copied.
			if (mine == null || theirs.path.length() > 0) {
				items.put(key, theirs);
				// Example: if mine is offline with a.mp3 and theirs has b.mp3, a.mp3 is deleted;
				// if both name a.mp3, nothing is deleted.
				if (mine != null && mine.offline && mine.path.length() > 0 && !mine.path.equals(theirs.path)) {
					deleteFile(key, new File(getFolder(), mine.path).getPath());
				}
			} else {
				// Keeps our path and offline flag, so a file we already know survives a merge from
				// a map that has none.
				mine.status = theirs.status;
				mine.progress = theirs.progress;
			}
		}
	}

	private void deleteFile(final String key, final String path) {
		if (new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (deleteListener != null) {
						deleteListener.onDelete(key, path, success);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Writes the items as a JSON array, one object per key.
	 */
	void write(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("status", item.status.name())
						.put("offline", item.offline)
						.put("path", item.path)
						.put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// Written in one piece as UTF-8, the charset read() decodes with.
		out.write(array.toString().getBytes("UTF-8"));
	}

	/**
	 * Adds the items that write() wrote.
	 */
	void read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole stream is buffered before parsing, since JSONArray needs the complete text.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.offline = object.getBoolean("offline");
				item.path = object.getString("path");
				item.progress = object.getInt("progress");
				// A repeated key keeps its last object, and an item already in this map under the
				// same key is replaced.
				items.put(object.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
