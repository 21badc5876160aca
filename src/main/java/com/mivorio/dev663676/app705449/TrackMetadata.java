/*
 * Holds one parsed status line. parse builds a new instance for each line, while empty() always
 * returns the same shared instance, so the empty case can be told apart by identity.
 */
package com.mivorio.dev663676.app705449;

/**
 * A live stream's statistics, as its server's /7.html status line gives them:
 * current listeners, stream status, peak, max, unique listeners, bitrate and
 * the server's song or station name.
 */
final class TrackMetadata {
	// Stands for "no statistics"; callers compare with == against it.
	private static final TrackMetadata EMPTY = new TrackMetadata();
	
	int online;
	int currentListeners;
	int totalListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String serverName = "";
	
	static TrackMetadata empty() {
		return EMPTY;
	}
	
	/**
	 * Reads a status line such as "3,1,10,100,7,128,Station name". The name is
	 * everything after the sixth comma, so it may hold commas itself. Null when
	 * the line has fewer than six numbers.
	 */
	static TrackMetadata parse(String line) {
		// The limit of 7 stops splitting after six commas, so "3,1,10,100,7,128,A, B" yields seven
		// parts, the last being "A, B".
		String[] parts = line.trim().split(",", 7);
		if (parts.length < 6) {
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			// The numbers are read in line order: current listeners, then status into online,
			// peak, max, the fifth into totalListeners and the sixth into bitrate. Any part that
			// is not a number makes the whole result null.
			metadata.currentListeners = Integer.parseInt(parts[0].trim());
			metadata.online = Integer.parseInt(parts[1].trim());
			metadata.peakListeners = Integer.parseInt(parts[2].trim());
			metadata.maxListeners = Integer.parseInt(parts[3].trim());
			metadata.totalListeners = Integer.parseInt(parts[4].trim());
			metadata.bitrate = Integer.parseInt(parts[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (parts.length > 6) {
			metadata.serverName = parts[6].trim();
		}
		return metadata;
	}
	
	String getServerName() {
		return serverName;
	}
}
