/*
 * Gives subclasses readTrackInfo, which fills a TrackInfo from a retriever whose data source is
 * already set; the worker thread calls it, and the main thread receives the result.
 */
package com.mivorio.dev663676.app705449;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks, so a screen can hold and cancel whichever one
 * is running. A cancelled task reports nothing: AsyncTask then skips
 * onPostExecute, where the callbacks are called.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	
	/**
	 * The artist, album and year tags of the retriever's data source.
	 */
	static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
		TrackInfo trackInfo = new TrackInfo();
		// extractMetadata returns null for a tag the source lacks, which gives TrackInfo its null
		// fields.
		trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return trackInfo;
	}
}
