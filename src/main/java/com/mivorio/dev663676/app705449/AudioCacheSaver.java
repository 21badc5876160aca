/*
 * IntentService that writes one registered cache map per intent to a private file and reports the
 * outcome through a local broadcast, running in the foreground while it works. The map is fetched
 * by name from AudioCacheService, so the matching putCacheMap must happen before the intent is
 * handled. The FILENAME serves as both the registry key and the file name.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under the FILENAME extra (AudioCacheService.putCacheMap) to that file
 * in the app's files dir, and answers SAVED, CANCELLED (stopped before writing) or ERROR (no such
 * map, or the write failed), each with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.dev663676.app705449.extra.FILENAME";
	public static final String BROADCAST_SAVED = "com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Set by onDestroy and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so it goes to the foreground at once, on the channel
	 * AudioCacheService creates.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, before super queues the intent for the worker thread.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The foreground notification of a service writing a cache file (this one and AudioCacheUpdater).
	 */
	static Notification savingNotification(Service service) {
		return new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Starts as ERROR, so both a missing map and a failed write report ERROR.
		String result = BROADCAST_ERROR;
		// Checked only before writing; a stop that comes once writing has begun does not interrupt
		// it.
		if (cancelled) {
			result = BROADCAST_CANCELLED;
		} else if (map != null) {
			// MODE_PRIVATE replaces any earlier content of the file.
			try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.write(out);
				result = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent(result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
