package com.mivorio.dev663676.app705449;

final class Audio225680$16 implements MetadataTask.LoadCallback {
  final Audio225680 outer;
  final AudioItem item;

  Audio225680$16(Audio225680 outer, AudioItem item) {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata) {
    this.outer.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String infoText, int error) {
    // Only error codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
    switch(error) {
      case -3: 
      case -1: {
        this.outer.lastBadHtml = infoText;
      }
    }
  }
}
