/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem, filling the outer
 * Audio225683's track-info fields from the item alone, with no fetched metadata.
 */
package com.mivorio.dev663676.app705449;

final class Audio225683_BasicTrackInfoRunnable implements Runnable {
  final Audio225683 outer;
  final AudioItem item;

  Audio225683_BasicTrackInfoRunnable(Audio225683 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    // Always opens dialog 2 with only the item's title and description; artist, album, year and
    // shoutcast are left empty.
    this.outer.removeDialog(3);
    // Cleared first, so the assignments that follow are the values left in place when dialog 2 is
    // shown.
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
