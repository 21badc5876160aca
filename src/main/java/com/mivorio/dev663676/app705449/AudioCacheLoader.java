/*
 * IntentService that loads one cache file per intent on its worker thread and reports the outcome
 * through a local broadcast. The loaded map goes to AudioCacheService only after the whole read
 * succeeds, so a half-read map is never registered. The caller's MERGE_AND_DELETE flag is not used
 * here; it only rides back on the answer for the receiver.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file named by the FILENAME extra from the app's files dir into a new map, registers
 * it under that name (AudioCacheService.putCacheMap) and answers LOADED. A missing file answers
 * FILE_NOT_FOUND, a stop before registering CANCELLED, a bad file ERROR. Every answer carries the
 * FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.dev663676.app705449.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev663676.app705449.extra.MERGE_AND_DELETE";
	public static final String BROADCAST_LOADED = "com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = new AudioCacheMap(null);
		String result;
		try (FileInputStream in = openFileInput(filename)) {
			map.read(in);
			// Checked only after the whole file is read, so a stop during the read still finishes
			// reading but the map is then dropped.
			if (cancelled) {
				result = BROADCAST_CANCELLED;
			} else {
				AudioCacheService.putCacheMap(filename, map);
				result = BROADCAST_LOADED;
			}
		} catch (FileNotFoundException e) {
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent resultIntent = new Intent(result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		// Defaults to false when the request had no such extra.
		resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
