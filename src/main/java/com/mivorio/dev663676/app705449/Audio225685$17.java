package com.mivorio.dev663676.app705449;

/**
 * Fills the info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audio225685$17 implements TrackInfoCallback {
	Audio225685$17(Audio225685 audio225685, AudioItem audioitem) {
		outer = audio225685;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
			if (trackinfo != null) {
				outer.trackInfoArtist = trackinfo.artist;
				outer.trackInfoAlbum = trackinfo.album;
				outer.trackInfoYear = trackinfo.year;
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
