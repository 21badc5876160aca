/*
 * Error path of the Audio225685 track-info lookup: unlike the other two paths it opens no dialog
 * 2, only a long toast that uses the outer Audio225685 as its context.
 */
package com.mivorio.dev663676.app705449;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio225685_TrackInfoErrorRunnable implements Runnable {
	final Audio225685 outer;

	Audio225685_TrackInfoErrorRunnable(Audio225685 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
