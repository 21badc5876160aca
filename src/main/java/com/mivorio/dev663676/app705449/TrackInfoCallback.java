package com.mivorio.dev663676.app705449;

/**
 * Receives the result of an AssetInfoTask or a ShoutcastTask, on the main thread.
 */
interface TrackInfoCallback {
	// trackInfo is null when the file's tags could not be read.
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
