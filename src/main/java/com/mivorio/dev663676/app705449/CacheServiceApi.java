/*
 * Implementers record, by track URL, an item's progress and status; a StatusListener receives each
 * status change.
 */
package com.mivorio.dev663676.app705449;

/**
 * What a cache service offers its clients by key (the track URL): an item's progress and status.
 */
public interface CacheServiceApi {
	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheStatus status);

	/**
	 * Told of every change of an item's status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
