/*
 * Updates one entry of a cache map file on the service's worker thread, one request at a time.
 * onStartCommand puts the service in the foreground with the saving notification before the intent
 * is queued. onHandleIntent marks the entry and writes the file. onDestroy raises the cancelled
 * flag, so a request still running skips its write. When AudioCacheService.getCacheMap returns a
 * map, that registered map is changed in place; otherwise the map is read from the app's private
 * file. Every SET_DOWNLOADED request that returns normally ends in one local broadcast.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in another cache file (AUDIO_CACHE_FILENAME):
 * in its registered map when there is one, else in the map read from the file (empty when there
 * is no file), and writes that file. It answers SAVED, CANCELLED (stopped before writing) or
 * ERROR, each carrying the request's extras (so AUTOPLAY and AUTOPLAY_INTENT come back) and KEY
 * and PATH.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev663676.app705449.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev663676.app705449.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev663676.app705449.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev663676.app705449.extra.PATH";
	public static final String BROADCAST_SAVED = "com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * onDestroy writes this on the main thread and onHandleIntent reads it on the worker thread,
	 * hence volatile; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is called before the superclass queues the intent, so every start goes to the
		// foreground promptly, as startForegroundService requires.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		// Stays ERROR unless a branch below completes; an IOException while reading or writing
		// leaves it so.
		String result = BROADCAST_ERROR;
		try {
			// A registered map is updated in place, so whoever holds it sees the new entry even
			// when the write below is cancelled or fails.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try (FileInputStream in = openFileInput(filename)) {
					map.read(in);
				} catch (FileNotFoundException e) {
					// a file never saved starts empty
				}
			}
			map.setPath(key, path);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			// Checked after the map changes but before the file is opened, so a destroy during the
			// update leaves the file as it was.
			if (cancelled) {
				result = BROADCAST_CANCELLED;
			} else {
				// MODE_PRIVATE replaces the whole file with the map's current contents.
				try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.write(out);
				}
				result = BROADCAST_SAVED;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent(result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras go back unchanged, so a receiver can match the reply to its
		// request.
		resultIntent.putExtras(intent.getExtras());
		resultIntent.putExtra(EXTRA_KEY, key);
		resultIntent.putExtra(EXTRA_PATH, path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
