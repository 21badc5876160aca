package com.mivorio.dev663676.app705449;

/**
 * Metadata callback for one AudioItem. Only status codes -3 and -1 keep their message; every other
 * code is ignored.
 */
final class Audio225685$16 implements com.mivorio.dev663676.app705449.MetadataTask.LoadCallback {
	Audio225685$16(Audio225685 audio225685, AudioItem audioitem) {
		outer = audio225685;
		item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata trackmetadata) {
		outer.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		switch (i) {
		default:
			break;

		case -3:
		case -1:
			outer.lastHtml = s;
			break;
		}
	}

	final Audio225685 outer;
	final AudioItem item;
}
