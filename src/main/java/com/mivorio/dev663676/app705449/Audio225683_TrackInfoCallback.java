/*
 * Callback that runs once track info for one AudioItem has been fetched. It closes dialog 3,
 * writes the outer Audio225683's track-info fields and opens dialog 2. The title and description
 * always come from the item, never from the TrackInfo.
 */
package com.mivorio.dev663676.app705449;

final class Audio225683_TrackInfoCallback implements TrackInfoCallback {
  final Audio225683 outer;
  final AudioItem item;

  Audio225683_TrackInfoCallback(Audio225683 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed first. A null TrackInfo still opens dialog 2, with the item's title and
    // description and empty artist, album and year.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if(trackInfo == null) {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    else {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }

    // Shoutcast is blanked in both branches; the TrackInfo fills only artist, album and year.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
