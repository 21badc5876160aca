/*
 * Fills the owner's track info fields from an AudioItem alone, blanking artist, album, year and
 * Shoutcast. It then swaps the getting-info dialog for the track info dialog.
 */
package com.mivorio.dev663676.app705449;

/**
 * Displays track info with only the item's title and description. Just
 * shows a dialog.
 *
 */
final class BasicTrackInfoRunnable implements Runnable {
	private final Audio225679 owner;
	private final AudioItem item;
	
	BasicTrackInfoRunnable(Audio225679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio225679.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		// Fields are set after clearTrackInfo so they are not wiped.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio225679.DIALOG_TRACK_INFO);
	}
}
