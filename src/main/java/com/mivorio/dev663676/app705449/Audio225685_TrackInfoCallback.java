/*
 * Track-info callback for one AudioItem of the outer Audio225685. The fetched TrackInfo supplies
 * only artist, album and year, while title and description always come from the item.
 */
package com.mivorio.dev663676.app705449;

/**
 * Fills the info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audio225685_TrackInfoCallback implements TrackInfoCallback {
	Audio225685_TrackInfoCallback(Audio225685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
	}

	final Audio225685 outer;
	final AudioItem item;
}
