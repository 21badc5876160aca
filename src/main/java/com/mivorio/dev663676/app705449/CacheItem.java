/*
 * A mutable holder for one cache entry, whose public fields the cache map and services set
 * directly. A new instance has no file, status NONE, progress 0 and offline false.
 */
package com.mivorio.dev663676.app705449;

/**
 * What the cache keeps for one key (the track URL).
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * Set while the downloaded file is kept for offline play.
	 */
	public boolean offline;
	/**
	 * The file's name inside the cache folder, "" before one is chosen.
	 * AudioCacheService.getCacheFile(path) gives its full path.
	 */
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;

	/**
	 * An item for a key the cache does not hold: no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
