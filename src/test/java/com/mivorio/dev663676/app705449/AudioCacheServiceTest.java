/*
 * Tests AudioCacheService by calling its onStartCommand directly with AudioCache actions, then
 * running one at a time the IntentServices it starts. FileDownloader fetches from an HttpServer
 * bound to the loopback address. A BroadcastReceiver on LocalBroadcastManager keeps every
 * AudioCache broadcast in order, and events and last read that list back. The static cache maps
 * for the three file names are set to null before and after each test, so no test sees another's
 * map. The slow route stalls its response on the release latch, so a test can cancel a download
 * while bytes are still in flight.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioCacheService with the services it starts (FileDownloader against a loopback server, the
 * saver, loader and updater), each run as the system would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, extra and preference name the service and its helpers use.
     */
    private static final String P = "com.mivorio.dev663676.app705449.";
    /**
     * File names whose static map entries setUp and tearDown reset.
     */
    private static final String[] FILES = {"test_cache.dat", "other_cache.dat", "audio_cache.dat"};
    /**
     * Body of every 200 response, 3000 bytes long.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    /**
     * Opened by the first request the server gets, so a test can wait until a download has truly
     * started.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow route after its first 100 bytes until counted down. tearDown counts it down
     * so a still-blocked handler returns.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled as LocalBroadcastManager delivers on the main looper, so readers idle that looper
     * first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Fills the body with i * 7 cast to a byte, a varying pattern that wraps every 256 values.
        // A byte-for-byte compare then catches a shifted or truncated copy.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /track.mp3 succeeds, /broken.mp3 answers 500 with no body, and /slow.mp3 sends 100 bytes
        // then waits for release.
        server.createContext("/track.mp3", exchange -> serve(exchange, 200, false));
        server.createContext("/broken.mp3", exchange -> serve(exchange, 500, false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, 200, true));
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens for every broadcast name the tests check. The default category is added so
        // intents sent with that category still match the filter.
        for (String event : new String[] {"STATUS_CHANGE", "ERROR", "LOADED", "CANCELLED", "SAVED", "ALREADY_IN_CACHE",
                "DOWNLOADING", "DOWNLOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (String file : FILES) {
            // Resets each static entry before the service is created, so it cannot pick up a map
            // left by an earlier test.
            AudioCacheService.putCacheMap(file, null);
        }
        // Only create is run; each test delivers its own start commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so its thread can finish.
        release.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String file : FILES) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    private void serve(HttpExchange exchange, int code, boolean slow) throws IOException {
        // Counted for every route, so requested also opens on a broken or slow request.
        requested.countDown();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A length of -1 tells HttpServer that no body follows, which is used for the 500 reply. A
        // 200 reply announces all 3000 bytes, even on the slow route.
        exchange.sendResponseHeaders(code, code == 200 ? AUDIO.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (code == 200) {
                // The slow route writes only the first 100 bytes here and flushes them so the
                // client is mid-download. It sends the other 2900 after release, or after 10
                // seconds.
                out.write(AUDIO, 0, slow ? 100 : AUDIO.length);
                if (slow) {
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 100, AUDIO.length - 100);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the server thread can see it.
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String url) {
        // Builds an AudioCache action with the URL in FROM_URI and delivers it as start id 1, as
        // the system would.
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", url);
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs each IntentService the cache started, until none is left; returns the other started intents. */
    @SuppressWarnings("unchecked")
    private List<Intent> runServices() throws Exception {
        List<Intent> others = new ArrayList<>();
        // Idles first so starts posted on the main thread are recorded before the loop reads them.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without a component names no class, so Object.class sends it to others.
            Class<?> type = intent.getComponent() != null ? Class.forName(intent.getComponent().getClassName()) : Object.class;
            if (IntentService.class.isAssignableFrom(type)) {
                // Builds the IntentService and runs handleIntent on this thread, so it finishes
                // before the next start is read. Services it starts join the same queue, and the
                // loop keeps going until the queue is empty.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Lets broadcasts and starts posted by that service land before the next pass.
            ShadowLooper.idleMainLooper();
        }
        return others;
    }

    /** The AudioCache broadcasts received so far, by their last name part, without STATUS_CHANGE. */
    private List<String> events() {
        // Delivers pending local broadcasts before reading the list.
        ShadowLooper.idleMainLooper();
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so an action ending in
            // AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
            String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!event.equals("STATUS_CHANGE")) {
                events.add(event);
            }
        }
        return events;
    }

    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps scanning so the newest matching broadcast wins. Returns null when none
            // matched.
            if (intent.getAction().endsWith("." + event)) {
                found = intent;
            }
        }
        return found;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time. On
        // timeout it just returns and the following assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private String download(String url) throws Exception {
        // The path is read back only after every started service has run.
        start("DOWNLOAD", url);
        runServices();
        return service.getPath(url);
    }

    @Test
    public void downloadStoresTheTrackAndASecondDownloadFindsItInTheCache() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);
        // A fresh download broadcasts DOWNLOADING then DOWNLOADED. events drops STATUS_CHANGE from
        // this list.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events());
        assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.offline && service.isDownloaded(url));
        // the screens check the file through its name
        assertEquals(path, service.getCacheFile(item.path));
        // Once the download has ended, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // The second request finds the item already downloaded and answers at once, with no
        // runServices needed and no downloader started.
        start("DOWNLOAD", url);
        assertEquals(List.of("ALREADY_IN_CACHE"), events());
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // nothing started, so the download notification is not raised again
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String url = url("/track.mp3");
        String path = download(url);
        broadcasts.clear();
        start("DELETE", url);
        // DELETED arrives asynchronously. Afterwards the item is back to READY and its file is
        // gone.
        waitUntil(() -> events().contains("DELETED"));
        assertEquals(List.of("DELETED"), events());
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void downloadErrorIsBroadcastWithItsMessage() throws Exception {
        String url = url("/broken.mp3");
        download(url);
        // The 500 reply becomes an ERROR broadcast whose message contains the status code. The
        // item is marked ERROR and no file is left behind.
        assertEquals(List.of("DOWNLOADING", "ERROR"), events());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // offline, a download is refused and starts nothing
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/track.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapSurvivesSaveAndLoadAndTakesInAMergedFile() throws Exception {
        String url = url("/track.mp3");
        String other = url("/other.mp3");
        // an older cache file to merge later, written by the saver
        AudioCacheMap older = new AudioCacheMap(null);
        // Marks a second URL QUEUED so the merge can be seen in the current map later.
        older.setStatus(other, CacheItem.CacheStatus.QUEUED);
        AudioCacheService.putCacheMap("audio_cache.dat", older);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "audio_cache.dat");
        IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create();
        // Pausing the saver's own looper keeps the work that onStartCommand queues from also
        // running. handleIntent below then runs it exactly once, on this thread.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).pause();
        // started with startForegroundService, it goes to the foreground at once
        saver.get().onStartCommand(save, 0, 1);
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver.get()).getLastForegroundNotificationId());
        saver.handleIntent();
        // Dropping the static entry afterwards means the merge must read the saved file from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // Switching to test_cache.dat before the download makes that the file SAVE_CACHE writes.
        service.setCacheFilename("test_cache.dat");
        runServices();
        download(url);
        // SAVE_CACHE writes the current map, and the SAVED broadcast carries the file name.
        Intent saveCache = new Intent(P + "AudioCache.action.SAVE_CACHE");
        service.onStartCommand(saveCache, 0, 2);
        runServices();
        assertEquals("test_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // a new service instance reads the file back
        controller.destroy();
        // The static entry is cleared and old starts discarded, so the new instance has to read
        // test_cache.dat from disk, which the LOADED broadcast confirms.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        shadowOf(app).clearStartedServices();
        broadcasts.clear();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCacheFilename("test_cache.dat");
        runServices();
        assertEquals(List.of("LOADED"), events());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(new File(service.getPath(url)).exists());

        File olderFile = app.getFileStreamPath("audio_cache.dat");
        // Merging brings the other URL in as QUEUED while the downloaded one stays. The merged
        // file is then deleted, off the main thread, so the test polls for that.
        service.mergeCacheFile("audio_cache.dat");
        runServices();
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(other).status);
        assertTrue(service.isDownloaded(url));
        waitUntil(() -> !olderFile.exists());
        assertFalse(olderFile.exists());
        // a merged file is not merged again
        service.mergeCacheFile("audio_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThereByTheUpdater() throws Exception {
        String url = url("/track.mp3");
        service.setCacheFilename("other_cache.dat");
        runServices();
        // The auto-play PendingIntent targets a service whose action the test can spot. Not being
        // an IntentService, it ends up in others.
        Intent autoPlay = new Intent(app, AudioCacheServiceTest.class).setAction("autoplay");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, autoPlay, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The FileDownloader start is taken while other_cache.dat is still the file, so the
        // download was requested under that name.
        Intent download = shadowOf(app).getNextStartedService();
        // the screen switches to its own file before the download ends
        service.setCacheFilename("test_cache.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        List<Intent> others = runServices();

        assertTrue(events().contains("DOWNLOADED"));
        // Only the auto-play intent is left over. The result is written to other_cache.dat, the
        // file the download began under, even though the service now uses test_cache.dat.
        assertEquals(1, others.size());
        assertEquals("autoplay", others.get(0).getAction());
        AudioCacheMap written = new AudioCacheMap(null);
        // A fresh AudioCacheMap reads the file to show exactly what was written.
        try (FileInputStream in = app.openFileInput("other_cache.dat")) {
            written.read(in);
        }
        assertTrue(written.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, written.getStatus(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadOfAQueuedItemStopsItsDownload() throws Exception {
        String url = url("/slow.mp3");
        start("DOWNLOAD", url);
        Intent download = shadowOf(app).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // the downloader's own queue stays still, so only the running download sees the cancel
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).pause();
        // onHandleIntent runs on its own thread because the slow response blocks it until release.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Once the server has the request, the item is still QUEUED while bytes are in flight.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);

        // cancelDownload starts FileDownloader with ACTION_CANCEL and the URL. Handing that to the
        // same downloader instance reaches the download already running.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(url, cancel.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        downloader.get().onStartCommand(cancel, 0, 2);
        // Lets the server finish its reply so the worker can end. The item then ends CANCELLED
        // with no file on disk.
        release.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a downloaded item has nothing to cancel
        service.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        service.cancelDownload(url);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
