package com.mivorio.dev663676.app705449;

import android.widget.Toast;

final class Audio225683$19 implements Runnable {
  final Audio225683 outer;

  Audio225683$19(Audio225683 outer) {
    super();
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
