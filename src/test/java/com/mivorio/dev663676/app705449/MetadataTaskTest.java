/*
 * MetadataTask is run against a loopback server, and its callbacks are recorded in order: onLoaded
 * adds the metadata, and onError adds the response and then the status. The server answers only
 * /7.html with the chosen status and gives 404 elsewhere. The url handed to the task ends in
 * /stream, so a successful parse shows the task fetched /7.html from the same host and port.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	private HttpServer server;
	private final List<Object> results = new ArrayList<>();

	/** Serves path /7.html with the given HTTP status and body; returns a stream url of that server. */
	private String serve(final int status, final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Every other path gets 404 with the same body.
			int code = "/7.html".equals(exchange.getRequestURI().getPath()) ? status : 404;
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// A new port on each call; stopServer leaves server pointing at the last one started.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private void run(String url) throws Exception {
		MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
			@Override
			public void onLoaded(TrackMetadata metadata) {
				results.add(metadata);
			}

			@Override
			public void onError(String response, int status) {
				results.add(response);
				results.add(status);
			}
		});
		// get() waits for the background work, and idling the main looper then runs the callbacks
		// posted there.
		task.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheServersStatusLine() throws Exception {
		// The fields are read in order: current 3, online 1, peak 10, max 100, total 7, bitrate
		// 128. The comma inside the server name stays in the name.
		run(serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,10,100,7,128,Loop FM, the test station</body></html>"));
		assertEquals(1, results.size());
		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.online);
		assertEquals(10, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(7, metadata.totalListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Loop FM, the test station", metadata.getServerName());
	}

	@Test
	public void reportsErrorsThenEmptyMetadata() throws Exception {
		// A 200 response whose body has no status line makes the task call onError(url, -3) and
		// then onLoaded with the empty metadata.
		String url = serve(200, "<html><body>Not a status line</body></html>");
		run(url);
		assertEquals(3, results.size());
		assertEquals(url, results.get(0));
		assertEquals(-3, results.get(1));
		// assertSame shows that empty() returns one shared instance.
		assertSame(TrackMetadata.empty(), results.get(2));

		results.clear();
		// With the server stopped the connection fails, and the status reported is -1.
		stopServer();
		run(url);
		assertEquals(-1, results.get(1));

		results.clear();
		// An HTTP error passes its own status, 503, and is still followed by the empty metadata.
		run(serve(503, "busy"));
		assertEquals(503, results.get(1));
		assertSame(TrackMetadata.empty(), results.get(2));
	}
}
