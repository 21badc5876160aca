/*
 * Reads a bundled asset's media tags into a TrackInfo on a background thread. The result, or null
 * when the retriever cannot read the asset, goes to the callback on the main thread. The task
 * takes over the descriptor it is given and closes it when done.
 */
package com.mivorio.dev663676.app705449;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;
	
	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length confine the retriever to this asset's bytes inside the file
			// the descriptor points into.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return readTrackInfo(retriever);
		} catch (RuntimeException e) {
			// The asset is not a media file the retriever can read.
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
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
