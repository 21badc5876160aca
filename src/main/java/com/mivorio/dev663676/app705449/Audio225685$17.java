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
	public final void onTrackInfo(TrackInfo trackinfo) {
			outer.removeDialog(3);
			Audio225685.access$5300(outer);
			outer.infoTitle = item.title;
			if (trackinfo != null) {
				outer.infoArtist = trackinfo.artist;
				outer.infoAlbum = trackinfo.album;
				outer.infoYear = trackinfo.year;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			outer.infoComment = "";
			outer.infoDescription = item.description;
			Audio225685.access$5100(outer);
			outer.infoDialogShown = true;
			Audio225685.access$5500(outer);
			outer.showDialog(2);
	}

	final Audio225685 outer;
	final AudioItem item;
}
