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
		Audio225685.access$5300(outer);
		Audio225685.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio225685.access$5100(outer);
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}

	final Audio225685 outer;
	final AudioItem item;
}
