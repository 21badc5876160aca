/*
 * Runs SetRingtoneService's onHandleIntent directly for an asset item, a downloadable item and an
 * unreachable one, then checks the broadcast it sent and the default sound it left. A loopback
 * HttpServer serves TONE at /sounds/tone.mp3 and nothing else. MediaProvider is registered under
 * the media authority, so files the service inserts can be read back through their content URIs.
 * setSound registers the provider and a receiver, sends one intent and returns the actions it
 * received; the tests compare these with the files the provider recorded.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String P = "com.mivorio.dev663676.app705449.SetRingtoneService.";
	/**
	 * Served as the body of tone.mp3; the downloaded ringtone file must hold exactly these bytes.
	 */
	private static final byte[] TONE = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0, 1, 2, 3};
	private HttpServer server;
	private String base;

	/** The MediaStore's provider: one row per inserted file, read back by RingtoneManager. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because each setSound registers a new provider instance; stopServer clears it
		 * after every test.
		 */
		static final List<String> paths = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString("_data"));
			return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
		}
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			String path = paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean found = "/sounds/tone.mp3".equals(exchange.getRequestURI().getPath());
			// -1 means no body, so the 404 for every other path sends nothing.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? TONE.length : -1);
			if (found) exchange.getResponseBody().write(TONE);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
	}

	@After
	public void stopServer() {
		server.stop(0);
		MediaProvider.paths.clear();
	}

	private List<String> setSound(AudioItem item, String folder, int type) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		final List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				actions.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", folder)
				.putExtra(P + "RINGTONE_TYPE", type);
		// onHandleIntent runs synchronously here instead of on the IntentService worker thread, so
		// its work is done when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper, and idling it fills actions.
		shadowOf(Looper.getMainLooper()).idle();
		return actions;
	}

	@Test
	public void setsAnAssetAsTheAlarmSound() throws Exception {
		AudioItem item = new AudioItem("Chime", "", "chime.wav", AudioItem.Source.ASSET);
		// The asset is read under the folder passed, here Audio225679, and the default alarm URI
		// must be the first inserted row.
		assertEquals(List.of(P + "RINGTONE_SET"), setSound(item, "Audio225679", RingtoneManager.TYPE_ALARM));
		assertEquals("content://media/external/audio/media/1", String.valueOf(
				RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM)));
		File file = new File(MediaProvider.paths.get(0));
		assertEquals("Alarms", file.getParentFile().getName());
		// The copy in an Alarms directory must match the asset byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio225679/chime.wav").toPath()),
				Files.readAllBytes(file.toPath()));
	}

	@Test
	public void setsADownloadedTrackAsTheNotificationSound() throws Exception {
		AudioItem item = new AudioItem("Tone", "", base + "tone.mp3", AudioItem.Source.REMOTE);
		// A remote item needs no folder, because its file is downloaded from the server under its
		// own name.
		List<String> actions = setSound(item, null, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of(P + "RINGTONE_SET"), actions);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals("content://media/external/audio/media/1", String.valueOf(uri));
		File file = new File(MediaProvider.paths.get(0));
		assertEquals("tone.mp3", file.getName());
		assertEquals("Notifications", file.getParentFile().getName());
		assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void anUnreachableTrackIsAnError() throws Exception {
		AudioItem item = new AudioItem("Gone", "", base + "missing.mp3", AudioItem.Source.REMOTE);
		List<String> actions = setSound(item, null, RingtoneManager.TYPE_RINGTONE);
		assertEquals(List.of(P + "ERROR"), actions);
		// When the download fails, the default ringtone stays unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE));
	}
}
