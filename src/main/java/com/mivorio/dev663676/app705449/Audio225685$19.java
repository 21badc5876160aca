package com.mivorio.dev663676.app705449;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio225685$19 implements Runnable {
	final Audio225685 outer;

	Audio225685$19(Audio225685 audio225685) {
		outer = audio225685;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
