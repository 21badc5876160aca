package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Audio225679 screen as a user runs it: started with Robolectric.buildActivity, its audio and
 * cache services bound, its manager and the services it starts run, and a loopback server playing
 * the track server (the M3U playlist entry, remote files, a live stream's /7.html status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225679Test {
    private static final String P = "com.mivorio.dev663676.app705449.";
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /** Intents the screen started that no service of the test runs (activities, SetRingtoneService). */
    private final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith(".m3u") ? "#EXTINF:1,First\nfirst.wav\n" : path.equals("/7.html")
                    ? "<html><body>3,1,10,100,7,128,Test Radio</body></html>" : "RIFF....WAVE").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getAddress().getPort() + "/";
        Playlist.PlaylistExpander.baseUrl = base;
        app = RuntimeEnvironment.getApplication();
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioController.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        Playlist.PlaylistExpander.baseUrl = null;
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio225679_cache.dat", null);
    }

    /** Runs what the screen started (its manager, the audio and cache services) until nothing is left. */
    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        for (int i = 0; i < 50 && (intent = shadowOf(app).getNextStartedService()) != null; i++) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioController.withIntent(intent).startCommand(0, i);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists the bind intent (no action) among the started services too.
                if (intent.getAction() != null) cacheController.get().onStartCommand(intent, 0, i);
            } else if (IntentService.class.isAssignableFrom(type) && type != SetRingtoneService.class) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else {
                others.add(intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private ActivityController<Audio225679> controller;

    private Audio225679 open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio225679.class, intent).setup();
        runServices();
        return controller.get();
    }

    private static RecyclerView list(Audio225679 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private static String text(Audio225679 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTheServerPlaylistExpanded() throws Exception {
        Audio225679 screen = open(null);
        RecyclerView recycler = list(screen);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("First", ((TextView) recycler.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }
}
