/*
 * Metadata callback that passes loaded metadata, together with its AudioItem, to the outer
 * Audio225685's showTrackInfo.
 */
package com.mivorio.dev663676.app705449;

/**
 * Metadata callback for one AudioItem. Only MetadataTask.STATUS_NO_STATUS_LINE and STATUS_UNREACHABLE
 * keep the stream URL (in lastBadHtml); every other status is ignored.
 */
final class Audio225685_TrackMetadataCallback implements MetadataTask.LoadCallback {
	Audio225685_TrackMetadataCallback(Audio225685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int status) {
		switch (status) {
		case MetadataTask.STATUS_NO_STATUS_LINE:
		case MetadataTask.STATUS_UNREACHABLE:
			// A later matching error overwrites the URL kept from an earlier one, and a successful
			// load does not clear it.
			outer.lastBadHtml = url;
			break;
		}
	}

	final Audio225685 outer;
	final AudioItem item;
}
