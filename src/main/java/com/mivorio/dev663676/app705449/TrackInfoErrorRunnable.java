package com.mivorio.dev663676.app705449;

import android.widget.Toast;

//  Tells the user that the track info could not be loaded
final class TrackInfoErrorRunnable implements Runnable {
	private final Audio225679 owner;
	
	TrackInfoErrorRunnable(Audio225679 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// The progress dialog is removed before the toast so it does not stay open after a failure.
		owner.removeDialog(Audio225679.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner,
				       R.string.unable_to_get_track_info, 
				       Toast.LENGTH_LONG).show();
	}
}
