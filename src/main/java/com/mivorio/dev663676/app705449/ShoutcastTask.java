/*
 * Reads the artist, album and year tags of a url on the AsyncTask worker thread, then hands them
 * to the callback on the main thread, or hands null when reading fails.
 */
package com.mivorio.dev663676.app705449;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track file from its url.
 */
final class ShoutcastTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;
	
	ShoutcastTask(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a media file the retriever can read.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The retriever is released whether or not reading succeeded; release declares
				// IOException here, and that exception is only logged.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfoLoaded(trackInfo);
	}
}
