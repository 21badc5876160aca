/*
 * FileDownloader's onHandleIntent is run against a loopback HttpServer, and every local broadcast
 * it sends is recorded. The server has four paths: one serves audio bytes, one serves an HTML
 * page, one gives a 500 with no body, and one sends 100 bytes and then blocks. The blocked path
 * waits on the release latch. The cancel test counts that latch down after sending its cancel, and
 * tearDown counts it down as well, so a waiting handler returns before the server stops. actions()
 * idles the main looper first, because local broadcasts are delivered from there.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Filled in setUp with i cast to byte, a pattern that repeats every 256 bytes; its 3000 bytes
     * are far more than the slow path's first 100.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private FileDownloader downloader;
    private File target;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; request reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", 200, AUDIO, false));
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html", 200, "<html/>".getBytes(), false));
        server.createContext("/broken.mp3", exchange -> serve(exchange, "audio/mpeg", 500, new byte[0], false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", 200, AUDIO, true));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five actions share one receiver, so the list keeps their order across types.
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        target = new File(context.getFilesDir(), "track.mp3");
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private void serve(com.sun.net.httpserver.HttpExchange exchange, String type, int code, byte[] body, boolean slow) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // With this server, a length of -1 means no body, so the empty 500 response sends headers
        // only.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The slow path writes the first 100 bytes and flushes them, so the client has started
            // reading before the handler blocks.
            out.write(body, 0, slow ? 100 : body.length);
            if (slow) {
                out.flush();
                // After a 10 s timeout, await returns false and the remaining bytes are still
                // written.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 100, body.length - 100);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The same URI string is what a cancel names to pick out this download.
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // text/html is marked unacceptable, so /page.mp3 fails on its content type even though its
        // status is 200.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    private List<String> actions() {
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadStoresTheServedBytesAndReportsProgress() throws Exception {
        downloader.onHandleIntent(request("/track.mp3"));
        // A 3000-byte body yields exactly one progress broadcast, and its progress and total both
        // equal the full length.
        assertEquals(List.of(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED), actions());
        Intent progress = broadcasts.get(1);
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void serverErrorsAndUnacceptableTypesAreReportedAndNotStored() {
        // A 500 status and an unacceptable type give the same result: DOWNLOADING, then ERROR with
        // a non-empty message, and no file left behind.
        for (String path : new String[] {"/broken.mp3", "/page.mp3"}) {
            broadcasts.clear();
            downloader.onHandleIntent(request(path));
            assertEquals(List.of(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), actions());
            assertTrue(broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).length() > 0);
            assertFalse(target.exists());
        }
    }

    @Test
    public void requestWithoutTargetIsAnInvalidParameterError() {
        Intent intent = request("/track.mp3");
        // Without a target path only ERROR is sent, so the request is checked before DOWNLOADING
        // would be broadcast.
        intent.removeExtra(FileDownloader.EXTRA_TO_PATH);
        downloader.onHandleIntent(intent);
        assertEquals(List.of(FileDownloader.BROADCAST_ERROR), actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelOfTheRunningUriStopsTheDownload() throws Exception {
        Intent intent = request("/slow.mp3");
        // The slow response blocks onHandleIntent, so it runs on its own thread while this thread
        // sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the download has announced itself, so the cancel hits a
        // running transfer.
        while (!actions().contains(FileDownloader.BROADCAST_DOWNLOADING) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The cancel goes through onStartCommand on this thread while the worker is still blocked;
        // it carries only the URI of the running download.
        downloader.onStartCommand(cancel, 0, 2);
        // The rest of the body is released only after the cancel is in place, and the join waits
        // up to 10 s.
        release.countDown();
        worker.join(10000);
        List<String> actions = actions();
        assertTrue(actions.contains(FileDownloader.BROADCAST_CANCELLED));
        assertFalse(actions.contains(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());
    }
}
