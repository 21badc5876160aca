package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Audio225680 screen as a user drives it: the playlist manager, AudioService and
 * AudioCacheService run as the system would run them, the remote entries come from a loopback
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225680Test {
    static final String P = "com.mivorio.dev663676.app705449.";
    /** What the loopback server serves, by path. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    HttpServer server;
    Application app;
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        Playlist.PlaylistExpander.baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves the screen's server playlist with the given track names. */
    void serveList(String screen, String... tracks) {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String track : tracks) {
            m3u.append("#EXTINF:1,").append(track).append("\n/tracks/").append(track).append(".wav\n");
        }
        files.put("/playlists/" + screen + ".m3u", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hands every intent the app started to its service, as the system would, until none is left.
     * Robolectric also lists the intents of bindService; the cache binds with no action.
     */
    @SuppressWarnings("unchecked")
    void runServices() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent.getAction() == null) {
                continue;
            } else if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the screen and lets its manager load or expand the playlist. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runServices();
        return activity;
    }

    static RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        return recycler;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndTheServerPlaylistExpanded() throws Exception {
        serveList("Audio225680", "North", "South");
        Audio225680 screen = open(Audio225680.class);
        RecyclerView recycler = list(screen);
        assertEquals(6, recycler.getAdapter().getItemCount());
        assertEquals("Chime", text(recycler.getChildAt(0), R.id.row_title));
        assertEquals("South", text(recycler.getChildAt(5), R.id.row_title));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
