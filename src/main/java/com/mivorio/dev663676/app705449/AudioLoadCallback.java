package com.mivorio.dev663676.app705449;

/**
 * Handles the loaded track info.
 * 
 */
final class AudioLoadCallback implements TrackInfoCallback {
	private final Audio225679 owner;
	private final AudioItem item;
	
	AudioLoadCallback(Audio225679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// The progress dialog is closed first, and the fields are cleared before they are filled, so
		// stale values cannot survive.
		owner.removeDialog(Audio225679.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		
		//	Save the track info
		owner.trackInfoTitle = item.title;
		// A null result still shows the track info dialog, with blank artist, album and year.
		if (trackInfo!= null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		//	Display the track info dialog
		owner.showingTrackInfo = true;
		owner.showDialog(Audio225679.DIALOG_TRACK_INFO);
	}
	
}
