/*
 * Passes MetadataTask results back to the owning screen. A loaded result is shown for the item the
 * task was created with, and the listed failures record the failing url on the screen.
 */
package com.mivorio.dev663676.app705449;

/**
 * Callback for MetadataTask
 *
 */
final class TrackMetadataCallback implements
		MetadataTask.LoadCallback {
	private final Audio225679 owner;
	private final AudioItem item;
	
	TrackMetadataCallback(Audio225679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String url, int status) {
		// Only these two statuses keep the stream url in lastBadHtml; other errors are
		// ignored.
		if(status == MetadataTask.STATUS_NO_STATUS_LINE ||
		   status == MetadataTask.STATUS_UNREACHABLE) {
			owner.lastBadHtml = url;
		}
	}
	
}
