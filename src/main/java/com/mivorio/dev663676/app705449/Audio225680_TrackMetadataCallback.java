/*
 * Connects a MetadataTask for one item to the outer activity. A successful load goes to
 * showTrackInfo with the item and its metadata, and certain errors record the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev663676.app705449;

final class Audio225680_TrackMetadataCallback implements MetadataTask.LoadCallback {
  final Audio225680 outer;
  final AudioItem item;

  Audio225680_TrackMetadataCallback(Audio225680 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int status) {
    // Only these two statuses keep the URL in lastBadHtml; every other status is ignored.
    switch(status) {
      case MetadataTask.STATUS_NO_STATUS_LINE: 
      case MetadataTask.STATUS_UNREACHABLE: {
        this.outer.lastBadHtml = url;
      }
    }
  }
}
