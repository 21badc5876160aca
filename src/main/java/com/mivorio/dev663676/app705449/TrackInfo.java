/*
 * A plain holder that TrackInfoTask.readTrackInfo fills and TrackInfoCallback receives.
 */
package com.mivorio.dev663676.app705449;

/**
 * The tags read from a track file. A tag the file does not hold is null.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
