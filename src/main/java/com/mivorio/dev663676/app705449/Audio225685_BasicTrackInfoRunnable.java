/*
 * Runnable on the outer Audio225685 that replaces dialog 3 with dialog 2, filling the track-info
 * fields from the item alone.
 */
package com.mivorio.dev663676.app705449;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and
 * comment are blanked.
 */
final class Audio225685_BasicTrackInfoRunnable implements Runnable {
	Audio225685_BasicTrackInfoRunnable(Audio225685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// clearTrackInfo runs before the assignments so it cannot wipe them.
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
