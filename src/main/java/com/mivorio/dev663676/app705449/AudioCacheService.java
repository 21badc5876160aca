/*
 * Keeps an in-memory AudioCacheMap of cached audio items for each cache file name and drives the
 * services that do the work: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader
 * write and read maps, and AudioCacheUpdater records a finished download in a cache file that is
 * no longer current. Requests arrive as start-command actions or direct method calls. Results come
 * back as local broadcasts, which four inner receivers catch and re-send under the AudioCache
 * actions. Maps pass between these services through the static registry keyed by file name, not
 * inside intents. Status-change and confirmed-save timestamps decide when a save is needed, and a
 * foreground notification stays up while activeDownloads is above zero.
 */
package com.mivorio.dev663676.app705449;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Process-wide registry shared with the saver and loader. It stays null until the first
	 * putCacheMap call with a non-empty name, so getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Each receiver field is null while unregistered. onCreate registers a receiver only when its
	 * field is null, and onDestroy nulls it after unregistering, so a receiver is never registered
	 * twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;

	/**
	 * Both hold System.currentTimeMillis() values and start at 0. The map counts as unsaved only
	 * after a status change later than the start of the last confirmed save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Set when a save starts. It is copied into lastSaveTime only when SAVED arrives for the same
	 * file, so a change made during the save still counts as unsaved. Example: save starts at
	 * 1000, a change at 1500, SAVED at 2000; lastSaveTime becomes 1000, which is below 1500, so
	 * hasUnsavedChanges stays true.
	 */
	private long savingStartTime;

	/**
	 * Names the file whose map is cacheMap. While it is empty, setCacheFilename switches with
	 * merge on the first name it is given.
	 */
	private String currentFilename = "";
	/**
	 * After a save finishes, the saver receiver loads this name if it is non-empty and then clears
	 * it.
	 */
	private String pendingFilename = "";
	/**
	 * savingFilename and loadingFilename name the save or load in flight, or hold "" when none is
	 * running. startSaving and startLoader drop a request for the same name, and the receivers
	 * ignore results whose name does not match.
	 */
	private String savingFilename;
	private String loadingFilename;

	/**
	 * Keys of downloads that have started or been reported DOWNLOADING and have not yet finished.
	 * The set is reset to null whenever it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Incremented once for each downloadFile call that reaches startForeground, and decremented on
	 * completion paths. It is clamped at 0; at 0 the service saves any changes and removes the
	 * foreground notification.
	 */
	private int activeDownloads;

	/**
	 * Gets each status change right after its broadcast; when null, only the broadcast goes out.
	 */
	private CacheServiceApi.StatusListener externalListener;

	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Every AudioCache broadcast and receiver goes through this LocalBroadcastManager, so they
	 * stay inside the app's process. It is set in onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * A null or empty name is ignored. A null map removes the entry instead of storing it, because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a registry that was never created, and for a name
	 * that was never registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(filename);
		}
		return result;
	}

	/**
	 * When the registry has a map for the new name, that map is adopted, its listeners are pointed
	 * at this service, and with merge the current map's items are passed to its merge method
	 * first. When it has none, a fresh map is registered and the loader starts; the loaded result
	 * arrives later in AudioCacheLoaderReceiver.
	 */
	private void switchFile(String newFilename, boolean merge) {
		AudioCacheMap newMap = getCacheMap(newFilename);
		if (newMap == null) {
			// The merge flag is not consulted on this branch. The new map starts empty until the
			// loader result comes in.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(newFilename, cacheMap);
			startLoader(newFilename);
		} else {
			newMap.deleteListener = mapListener;
			newMap.statusListener = itemListener;
			// The identity check stops a map from merging into itself when the registry already
			// holds the current map under this name.
			if (merge && cacheMap != null && newMap != cacheMap) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFilename = newFilename;
	}

	/**
	 * The comparison is strict, so a change stamped in the same millisecond as the save start
	 * counts as saved. Example: lastSaveTime 1000 and a change at 1000 gives false.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * These setters forward to the current map and do nothing once onDestroy has set cacheMap to
	 * null. setStatus goes through the map, whose statusListener is itemListener.
	 */
	@Override
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 * Built once and reused, so progress updates only change the text and progress bar. The
	 * "audio_cache" id matches the channel that onCreate creates on Android O and later, and
	 * setOnlyAlertOnce keeps repeated notify calls quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves under currentFilename only when a change is newer than the last confirmed save.
	 * startSaving still drops the request if that name is empty.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves without checking for changes; the ONLY_IF_CHANGED check is made by the caller in
	 * onStartCommand.
	 */
	private void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	private void startSaving(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() == 0
				|| map == null) {
			return;
		}
		// A second request for the file already being saved is dropped, not queued. Changes made
		// after savingStartTime stay unsaved, and a later saveIfChanged picks them up.
		if (filename.equals(savingFilename)) {
			return;
		}

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// the map is handed over through the static registry, only its name goes in the intent
		putCacheMap(filename, map);
		saveIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", filename);

		// Both fields are set before the saver starts, so its SAVED broadcast can be matched and
		// lastSaveTime can be set to the moment the save began.
		savingFilename = filename;
		savingStartTime = System.currentTimeMillis();
		// On Android O and later, a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Skips null or empty names and a name that is already loading. The outcome comes back as an
	 * AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver.
	 */
	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0
				&& !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", filename);

			loadingFilename = filename;
			startService(loaderIntent);

			// Clearing the pending name here stops the saver receiver from starting the same load
			// a second time.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * A set ignores duplicates, so a key added both by downloadFile and on the DOWNLOADING
	 * broadcast is stored once.
	 */
	private void addPendingDownload(final String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Returns false when nothing is pending or the key is null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null
				&& key != null && pendingDownloads.contains(key);
	}

	/**
	 * Turns delete results reported by the map into DELETED or ERROR broadcasts. onDestroy
	 * detaches it.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(String key, String path, boolean success) {
			if (success) {
				sendDeleted(key, path);
			} else {
				sendErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached as the statusListener of whichever map is current.
	 */
	private CacheServiceApi.StatusListener itemListener = new CacheServiceApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Stamping every status change here is what makes hasUnsavedChanges true. The
			// broadcast below carries the enum name and the item key in the FILE extra.
			lastChangeTime = System.currentTimeMillis();
			// broadcast the change
			Intent statusIntent = new Intent();
			statusIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.STATUS_CHANGE");
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra("com.mivorio.dev663676.app705449.extra.STATUS", status.name());
			statusIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILE", key);
			broadcastManager.sendBroadcast(statusIntent);
			// notify the direct listener
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Instance initializers run in textual order, so mapListener above is already set here. This
	 * map gets its statusListener in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each bind returns a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Creates the notification channel, makes sure a usable map is current, and registers the four
	 * result receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		// IMPORTANCE_LOW, secret lockscreen visibility and no lights, vibration or badge keep the
		// download notification unobtrusive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY instance, so this service's listeners are
		// never attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;

		// The null checks keep a repeated onCreate from registering a second copy of any receiver.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev663676.app705449.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev663676.app705449.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev663676.app705449.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Starting from "" means no save counts as in flight, so SAVED broadcasts are ignored
			// until startSaving sets a name.
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * START and SET_ITEM only make sure the service is running; unknown actions are ignored.
	 * START_NOT_STICKY means the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();
		if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.START")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
			// A missing FILENAME falls back to currentFilename. If both are empty, startSaving
			// receives the empty name and returns.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED true, the save is skipped unless there is an unsaved change;
			// the default false always saves.
			boolean unlessUpToDate = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.ONLY_IF_CHANGED", false);
			if (!unlessUpToDate || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		} else if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD")) {
			// The download key is the source URI. AUTOPLAY_INTENT is passed on to the downloader
			// and is fired once the file is in.
			String key = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT");
			downloadFile(key, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("com.mivorio.dev663676.app705449.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
			deleteFile(key);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The receivers are unregistered first, so any result that arrives after this point is not
	 * handled.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This save starts after the saver receiver is gone, so its SAVED broadcast is never
		// matched here. cacheMap is still set, so the save gets the current map.
		saveIfChanged();
		// Clearing the listeners keeps a map left in the static registry from calling back into
		// the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Sends the ERROR action with an empty FILE and no message; sendErrorMessage carries both.
	 */
	final void sendError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void sendErrorMessage(String file, String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILE", file);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void sendLoaded(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.LOADED");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(statusIntent);
	}

	final void sendCancelled(final String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * Asks the loader to merge another cache file into the current map, unless the file is already
	 * current or a "notfound_" preference marks it missing. newFilename must not be null; an empty
	 * name is ignored. MERGE_AND_DELETE is always true when sent, and it sends the LOADED result
	 * down the merge path of AudioCacheLoaderReceiver. The call goes through startService
	 * directly, so loadingFilename is not touched.
	 */
	public final void mergeCacheFile(String newFilename) {
		if (newFilename.length() > 0) {
			boolean merge = true;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// Without stored preferences the merge defaults to true.
				merge = !prefs.getBoolean("notfound_" + newFilename, false);
			}
			if (merge && !newFilename.equals(currentFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", newFilename);
				loaderIntent.putExtra("com.mivorio.dev663676.app705449.extra.MERGE_AND_DELETE", merge);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * There are three cases. The same name does nothing. With no current name yet, it switches
	 * with merge. Otherwise the current map is registered and saved under its old name before
	 * switching without merge. Example: current "a" with changes and new "b" starts a save of "a",
	 * then takes "b" from the registry or loads it. A null name fails on length(), and an empty
	 * one is ignored.
	 */
	public final void setCacheFilename(String newFilename) {
		if (newFilename.length() > 0) {
			if (cacheMap != null) {
				if (newFilename.equals(currentFilename)) {
					// no change
					return;
				}
				// Items collected before any file was chosen have no file of their own, so they
				// are offered to the new file's map.
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchFile(newFilename, true);
					return;
				}
				// Registering first lets the saver find this map under the old name once cacheMap
				// points elsewhere.
				putCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			switchFile(newFilename, false);
		}
	}

	public final boolean download(String key) {
		return (downloadFile(key, false, false, null));
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or a
	 * download has started. Returns false when there is no map, the key is null or empty, or there
	 * is no connection.
	 */
	public final boolean downloadFile(String key,
			boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isPending(key)) {
			// Already pending
			return true;
		}

		boolean itemValid = cacheMap != null && key != null && key.length() > 0;

		String path;
		if (itemValid) {
			// An item marked downloaded whose file is gone from disk falls through to a fresh
			// download.
			if (!overwrite && cacheMap.isDownloaded(key)) {
				path = cacheMap.getPath(key);
				if (new File(path).exists()) {
					cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", key);
					intent.putExtra("com.mivorio.dev663676.app705449.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
		}

		// Both checks come after the cache lookup, so a cached file is still reported while
		// offline.
		if (!itemValid || !ConnectivityUtil.isConnected()) {
			return false;
		}

		// startForeground uses the same notification id that progress updates later pass to
		// notify, so one notification is updated in place.
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder
				.setContentText("")
				.build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);

		cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
		// Ensure folder exists for download (create)
		new File(cacheMap.getFolder()).mkdirs();
		// The path is created and stored in the map before the downloader starts, so TO_PATH below
		// is read back from the map.
		path = cacheMap.createPath(key);
		cacheMap.setPath(key, path);

		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", key);
		download.putExtra("com.mivorio.dev663676.app705449.extra.TO_PATH", cacheMap.getPath(key));
		download.putExtra("com.mivorio.dev663676.app705449.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", autoPlay);
		// Tags the download with the cache file that is current now. When results come back, the
		// receiver compares this tag with currentFilename to tell whether the file changed in the
		// meantime.
		download.putExtra("com.mivorio.dev663676.app705449.extra.AUDIO_CACHE_FILENAME", currentFilename);

		long timestamp = System.currentTimeMillis();
		download.putExtra("com.mivorio.dev663676.app705449.extra.TIMESTAMP", timestamp);
		if (autoPlayIntent != null) {
			download.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT", autoPlayIntent);
		}

		// The downloader always gets false here. The overwrite argument only decides whether the
		// cache lookup above is skipped.
		download.putExtra("com.mivorio.dev663676.app705449.extra.OVERWRITE", false);
		ArrayList<String> unacceptables = new ArrayList<>();
		unacceptables.add("text/html");
		download.putStringArrayListExtra("com.mivorio.dev663676.app705449.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		startService(download);

		// Once the key is added, a repeated call returns true at isPending instead of starting a
		// second download.
		addPendingDownload(key);
		return true;
	}

	final void sendDownloaded(final String fromURL, final String toPath) {
		Intent downloadIntent = new Intent();
		downloadIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.DOWNLOADED");
		downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", fromURL);
		downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadIntent);
	}

	final void sendDeleted(final String fromURL, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", fromURL);
		intent.putExtra("com.mivorio.dev663676.app705449.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The status change comes later,
	 * through the CANCELLED broadcast.
	 */
	public final void cancelDownload(String key) {
		if (cacheMap == null || key == null || key.length() <= 0) {
			return;
		}

		CacheItem.CacheStatus status = cacheMap.getStatus(key);
		if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.mivorio.dev663676.app705449.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", key);
			long timestamp = System.currentTimeMillis();
			cancelIntent.putExtra("com.mivorio.dev663676.app705449.extra.TIMESTAMP", timestamp);
			cancelIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(cancelIntent);
		}
	}

	/**
	 * Returns false only when there is no map, the key is null or empty, or the item is not
	 * downloaded. Otherwise it returns true, even though an asynchronous delete may later fail.
	 */
	public final boolean deleteFile(final String key) {
		if (cacheMap == null || key == null || key.length() <= 0
				|| !cacheMap.isDownloaded(key)) {
			return false;
		}
		final String path = cacheMap.getPath(key);
		// An empty path returns true without changing anything.
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				// Defer UI update until actual delete is complete
				// Initiate delete
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onComplete(final boolean success) {
						if (success) {
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);

							sendDeleted(key, path);
						} else {
							sendErrorMessage(key,
									getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				task.execute(path);
				return true;
			} else {
				// With the file already gone, the map is updated at once and no DELETED broadcast
				// is sent. The callback above uses whichever map is current when it runs.
				cacheMap.setDownloaded(key, false);
				cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
			}
		}
		return true;
	}

	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		return false;
	}

	public final boolean hasItem(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	/**
	 * Returns "" rather than null when there is no map.
	 */
	public final String getPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * A cached file's name (CacheItem.path) -> its full path in the cache folder.
	 */
	public final String getCacheFile(String fileName) {
		if (cacheMap != null) {
			return new File(cacheMap.getFolder(), fileName).getPath();
		}
		return "";
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Applies FileDownloader results to the current map when the download was started for the
	 * current cache file, or when the map holds that key anyway. DOWNLOADED, CANCELLED and ERROR
	 * also settle the pending and active-download bookkeeping.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fullPath = null;

			final String action = intent.getAction();
			String fromURL;
			String filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.AUDIO_CACHE_FILENAME");
			// if ("" or null), then we assume the download was from before changing to this cache file
			boolean currentCacheIsSource = ((filename != null) && filename.equals(currentFilename));
			if ("com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromURL = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0
						&& (currentCacheIsSource || cacheMap.hasItem(fromURL))) {
					fullPath = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.TO_PATH");
					// Re-adding the key makes a download that was started for another cache file
					// count as pending once it is reported here.
					cacheMap.setStatus(fromURL, CacheItem.CacheStatus.DOWNLOADING);

					addPendingDownload(fromURL);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", fromURL);
					downloadingIntent.putExtra("com.mivorio.dev663676.app705449.extra.TO_PATH", fullPath);
					broadcastManager.sendBroadcast(downloadingIntent);

				}
			}
			if ("com.mivorio.dev663676.app705449.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// Decides whether this completion lowers activeDownloads.
				boolean deactivating = false;
				fromURL = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					if (currentCacheIsSource || cacheMap.hasItem(fromURL)) {
						fullPath = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.TO_PATH");
						cacheMap.setDownloaded(fromURL, true);
						cacheMap.setStatus(fromURL, CacheItem.CacheStatus.DOWNLOADED);

						// Autoplay fires after the status is set to DOWNLOADED. A cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false)) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (final PendingIntent.CanceledException e) {
									// nothing to do if the target was cancelled
								}
							}
						}

						// deactivating is true when the download belongs to the current file or
						// its key is pending. Example: activeDownloads is 1 and a current-file
						// download finishes, so the count drops to 0, changes are saved and
						// stopForeground(true) removes the notification.
						if (!currentCacheIsSource && !isPending(fromURL)) {
							deactivating = false;
						} else {
							deactivating = true;
						}

						// The key is removed before the DOWNLOADED broadcast, so listeners that
						// call isPending already see false.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURL);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						sendDownloaded(fromURL, fullPath);

						if (deactivating) {
							activeDownloads--;
							// Clamping keeps the count from going negative when more completions
							// arrive than downloads were counted.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This runs even when the current map also holds the key, so the file named in
					// the extra is updated as well.
					if (!currentCacheIsSource) {
						// the download was started for another cache file, so update that one
						String toPath = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& fromURL != null && !fromURL.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// All incoming extras, including AUTOPLAY and AUTOPLAY_INTENT, are
							// copied, then the cache file name, key and path are set explicitly.
							Intent updateIntent = new Intent("com.mivorio.dev663676.app705449.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.mivorio.dev663676.app705449.extra.KEY", fromURL);
							updateIntent.putExtra("com.mivorio.dev663676.app705449.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromURL = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0
						&& (currentCacheIsSource || cacheMap.hasItem(fromURL))) {
					long progress = intent.getLongExtra("com.mivorio.dev663676.app705449.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev663676.app705449.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.TO_PATH");
					// Shows only the part after the last '/', or after the last '\\' when there is
					// no '/'. Example: "/data/cache/abc.mp3" gives "abc.mp3"; a path with no
					// separator shows whole, and a null path shows "".
					String name = "";
					// Keep only the file name for display
					if (path != null) {
						name = path;
						int pos = name.lastIndexOf('/');
						if (pos < 0) {
							pos = name.lastIndexOf('\\');
						}
						if (pos >= 0) {
							name = name.substring(pos + 1);
						}
					}

					NotificationCompat.Builder builder = getNotificationBuilder();
					Notification notification = builder
							.setContentText(name)
							.setProgress((int) total,
									(int) progress,
									false)
							.build();
					// notify with the foreground id replaces the foreground notification instead
					// of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			// Sets the item to CANCELLED. The active count is only adjusted under the same rule as
			// DOWNLOADED.
			if ("com.mivorio.dev663676.app705449.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromURL = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					if (currentCacheIsSource || cacheMap.hasItem(fromURL)) {
						cacheMap.setStatus(fromURL, CacheItem.CacheStatus.CANCELLED);

						// Same bookkeeping as a finished download, but with no DOWNLOADED
						// broadcast.
						if (currentCacheIsSource || isPending(fromURL)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURL);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			// Sets the item to ERROR and broadcasts an error, then settles the counts under the
			// same rule.
			if ("com.mivorio.dev663676.app705449.FileDownloader.broadcast.ERROR".equals(action)) {
				fromURL = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FROM_URI");
				if (fromURL != null && fromURL.length() > 0) {
					if (currentCacheIsSource || cacheMap.hasItem(fromURL)) {
						cacheMap.setStatus(fromURL, CacheItem.CacheStatus.ERROR);

						String errMessage = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE");
						// The error broadcast that carries a message has no FILE extra. Without a
						// message, sendError sends an empty FILE.
						if (errMessage != null && errMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE", errMessage);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							sendError();
						}
						if (currentCacheIsSource || isPending(fromURL)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURL);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each outcome is matched only against the save in flight. Only SAVED advances lastSaveTime,
	 * so after a cancel or an error the changes stay unsaved. Every outcome clears savingFilename
	 * and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Uses the save start time, not now, so changes made while the save ran still
					// count as unsaved.
					lastSaveTime = savingStartTime;

					Intent statusIntent = new Intent();
					statusIntent.setAction("com.mivorio.dev663676.app705449.AudioCache.broadcast.SAVED");
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra("com.mivorio.dev663676.app705449.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(statusIntent);

					savingFilename = "";
					// The pending load starts only after the save has finished.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendCancelled(filename);

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					sendError();

					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED has two paths. A merge load folds the current items into the loaded map, makes that
	 * map current, deletes the source file and marks it not found. A normal load is applied only
	 * if its file is still current, so results for a file already switched away from are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.MERGE_AND_DELETE", false);
					// A merge result for the current file, or one whose map is missing from the
					// registry, is ignored.
					if (merge) {
						if (!filename.equals(currentFilename)) {
							AudioCacheMap newMap = getCacheMap(filename);
							if (newMap != null) {
								// the loaded map takes over the current items and becomes the current map
								newMap.deleteListener = mapListener;
								newMap.statusListener = itemListener;
								if (newMap != cacheMap && cacheMap != null) {
									newMap.merge(cacheMap);
								}
								cacheMap = newMap;
								// The merged map takes the current name in the registry. With an
								// empty currentFilename, putCacheMap ignores the call.
								putCacheMap(currentFilename, cacheMap);

								// getFileStreamPath resolves the name in the app's private files
								// directory, where the merged source file is deleted.
								final File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onComplete(final boolean success) {
											// result is ignored
										}
									});
									task.execute(path);
								}
								// Marking the file stops mergeCacheFile from loading it again.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								// Stamping a change makes the merged result count as unsaved, so a
								// later saveIfChanged writes it out.
								lastChangeTime = System.currentTimeMillis();
								sendLoaded(filename);
								return;
							}
						}
					} else if (filename.equals(currentFilename)) {

						// The registry now holds the loaded map, so switchFile adopts it and
						// merges into it the items that the placeholder map gathered while
						// loading.
						switchFile(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						lastChangeTime = System.currentTimeMillis();

						sendLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					sendCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			// For a merge load, this only records the file as not found. For the normal load in
			// flight, it broadcasts a generic error.
			if ("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.MERGE_AND_DELETE", false);
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
				return;
			}
			// Errors from merge loads are dropped without a broadcast.
			if ("com.mivorio.dev663676.app705449.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.MERGE_AND_DELETE", false);
				if (!merge && filename != null && filename.equals(loadingFilename)) {
					sendError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Stores "notfound_<name>" as true. apply writes asynchronously, and nothing in this class
	 * sets the flag back to false.
	 */
	private static void markNotFound(Context context, String newFilename) {
		if (newFilename != null && newFilename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + newFilename, true);
					// mergeCacheFile reads this key before starting a merge load.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater jobs that FileDownloaderReceiver started for a
	 * cache file other than the current one. A key still pending is removed and counted down;
	 * other keys only get the DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			if ("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false);

					// Autoplay fires here from the copied extras whether or not the key is still
					// pending.
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (final PendingIntent.CanceledException e) {
								// nothing to do if the target was cancelled
							}
						}
					}
					// Only a pending key lowers activeDownloads; otherwise the broadcast goes out
					// without touching the counts.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						sendDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {

						sendDownloaded(key, path);
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancel or an error changes only the bookkeeping, and only for a key that is
				// still pending. No broadcast is sent.
				key = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.mivorio.dev663676.app705449.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
