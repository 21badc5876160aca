/*
 * Checks that AssetInfoTask reads artist, album and year from a bundled asset and reports them
 * exactly once to its callback. The shadow retriever is given tags for the asset's exact
 * descriptor, offset and length. The lookup therefore only matches if the task opens that same
 * range.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetInfoTaskTest {
	@Test
	public void readsAnAssetsTags() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio225679/chime.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final List<TrackInfo> results = new ArrayList<>();
		new AssetInfoTask(new TrackInfoCallback() {
			@Override
			public void onTrackInfoLoaded(TrackInfo trackInfo) {
				results.add(trackInfo);
			}
		}).execute(asset).get();
		// get() only waits for the background work. onPostExecute is posted to the main looper, so
		// the looper must be idled before the callback has run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, results.size());
		assertEquals("Bell Ringers", results.get(0).artist);
		assertEquals("Chimes", results.get(0).album);
		assertEquals("1999", results.get(0).year);
	}
}
