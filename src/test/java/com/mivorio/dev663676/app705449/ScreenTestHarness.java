/*
 * Shared setup for the Robolectric screen tests, with the screen type as A. setUp resets
 * LocalBroadcastManager, gives every MediaPlayer track one duration, and starts a loopback
 * HttpServer whose answers come from serve. It also registers AudioService and AudioCacheService
 * so that binding to them returns their real binders. open builds a screen, then runServices
 * passes each started-service intent to its service until none is left, collecting the rest in
 * others; waitUntil repeats that while polling a condition. tearDown stops every screen opened
 * through open, then the server, the services and the static cache maps.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: a loopback server playing the track server (the M3U playlist entry, remote files,
 * a live stream's /7.html status page), AudioService and AudioCacheService bound and run as the system would run
 * them, and every screen a test opened stopped after it.
 *
 * @param <A> the screen, or Activity where a test class drives more than one
 */
abstract class ScreenTestHarness<A extends Activity> {
    /**
     * Package prefix, used here to build AudioService's bind action.
     */
    static final String P = "com.mivorio.dev663676.app705449.";
    private final int duration;
    private final String[] cacheFiles;
    /** What the server serves by path; any other path gets what {@link #m3u} makes, or a 404 while it is null. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The playlist every .m3u path gets; /7.html gets the status page, any other path a track. */
    volatile String m3u;
    HttpServer server;
    /** The server's address, as Playlist.PlaylistExpander.baseUrl. */
    String base;
    Application app;
    ServiceController<AudioService> audioController;
    ServiceController<AudioCacheService> cacheController;
    /** The screen opened last. */
    ActivityController<? extends A> controller;
    /**
     * Every screen opened, so tearDown can stop all of them and not only the last.
     */
    private final List<ActivityController<? extends A>> screens = new ArrayList<>();
    /** Intents the screen started that no service of the test runs (activities, SetRingtoneService). */
    final List<Intent> others = new ArrayList<>();

    /**
     * @param duration the length MediaPlayer gives every track, in ms
     * @param m3u the server's playlist at the start, or null
     * @param cacheFiles the screens' cache maps, forgotten after each test as audio_cache.dat is
     */
    ScreenTestHarness(int duration, String m3u, String... cacheFiles) {
        this.duration = duration;
        this.m3u = m3u;
        this.cacheFiles = cacheFiles;
    }

    @Before
    public void setUp() throws Exception {
        // LocalBroadcastManager is a static singleton: screens left by earlier tests must not hear this one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source given to MediaPlayer reports the test's duration, with a preparation
        // delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = serve(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows, so a 404 closes the exchange
            // with nothing written.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Port 0 let the system pick a port, which is read back here so base names the running
        // server.
        base = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
        Playlist.PlaylistExpander.baseUrl = base;
        app = RuntimeEnvironment.getApplication();
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // A screen that binds with this START intent for AudioService gets the created service's
        // binder, as it would from the system.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioController.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    /** The screens are stopped, so their receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown() {
        for (ActivityController<? extends A> screen : screens) {
            // Skips screens a test already destroyed itself.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        server.stop(0);
        Playlist.PlaylistExpander.baseUrl = null;
        audioController.destroy();
        cacheController.destroy();
        // Puts null under audio_cache.dat and under each screen's cache file, so the next test
        // starts without the maps this one built.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (String file : cacheFiles) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    /** The server's answer to a path, null for a 404. */
    byte[] serve(String path) {
        // A registered file always wins, and while m3u is null every other path is a 404. With m3u
        // set, "/a/list.m3u" gets m3u, "/7.html" gets the status page and "/a/one.wav" gets the
        // fixed track bytes.
        byte[] body = files.get(path);
        if (body != null || m3u == null) {
            return body;
        }
        return (path.endsWith(".m3u") ? m3u : path.equals("/7.html")
                ? "<html><body>3,1,10,100,7,128,Test Radio</body></html>" : "RIFF....WAVE").getBytes(StandardCharsets.UTF_8);
    }

    /** Runs what the screen started (its manager, the audio and cache services) until nothing is left. */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        // At most 50 intents are taken per call, which bounds services that keep starting each
        // other; i also serves as the start id.
        for (int i = 0; i < 50 && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Runs AudioService's onStartCommand with this intent, through the controller
                // created in setUp.
                audioController.withIntent(intent).startCommand(0, i);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists the bind intent (no action) among the started services too.
                if (intent.getAction() != null) cacheController.get().onStartCommand(intent, 0, i);
            } else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class) {
                // Other IntentServices, such as the screens' managers, run here on the test
                // thread; SetRingtoneService goes to others with the activity intents.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            // Idling after each intent delivers the broadcasts and posted work it caused before
            // the next intent is taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the screen and runs what it started: its manager loads or expands the playlist. */
    <T extends A> T open(Class<T> type, Intent intent) throws Exception {
        // setup takes the screen through create and resume, so the services it started in those
        // steps are queued for runServices.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        controller = screen;
        runServices();
        return screen.get();
    }

    /** Waits up to 10 s for the screen's background work (its AsyncTasks, downloads), running the main looper and started services. */
    void waitUntil(BooleanSupplier condition) throws Exception {
        // 1000 rounds of 10 ms give the 10 s limit, and each round also runs services so work
        // started by a background task can finish.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        // Fails if the condition still does not hold after the limit.
        assertTrue(condition.getAsBoolean());
    }

    static RecyclerView list(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring with 0 specs and laying out a 1000 by 5000 area makes the RecyclerView create
        // its rows, so getChildAt finds them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        return recycler;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the item with that title from its context menu. */
    static void contextItem(Activity screen, int row, int title) {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        // The message lists the menu's titles, so a missing item shows what the menu held instead.
        assertTrue(items + "", items.contains(screen.getString(title)));
        // Clicks the index found for the title, so the menu's order does not matter.
        shadowOf(menu).clickOnItem(items.indexOf(screen.getString(title)));
        ShadowLooper.idleMainLooper();
    }
}
