package com.mivorio.dev663676.app705449;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and
 * comment are blanked.
 */
final class Audio225685$18 implements Runnable {
	Audio225685$18(Audio225685 audio225685, AudioItem audioitem) {
		outer = audio225685;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio225685 outer;
	final AudioItem item;
}
