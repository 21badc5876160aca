package com.mivorio.dev663676.app705449;

/**
 * Callback for MetadataTask
 *
 */
final class AudioDownloadListener implements
		MetadataTask.LoadCallback {
	private final Audio225679 owner;
	private final AudioItem item;
	
	AudioDownloadListener(Audio225679 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	@Override
	public final void onError(String responseData, int statusCode) {
		// Only status codes -3 and -1 keep the response body in lastBadHtml; other errors are
		// ignored.
		if(statusCode == -3 ||
		   statusCode == -1) {
			owner.lastBadHtml = responseData;
		}
	}
	
}
