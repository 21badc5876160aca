/*
 * Closes progress dialog 3 of the outer activity and shows a long unable_to_get_track_info toast,
 * packaged as a Runnable that a handler can post.
 */
package com.mivorio.dev663676.app705449;

import android.widget.Toast;

final class Audio225680_TrackInfoErrorRunnable implements Runnable {
  final Audio225680 outer;

  Audio225680_TrackInfoErrorRunnable(Audio225680 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
