/*
 * Exercises the four screen playlist managers: each test builds a manager's IntentService, calls
 * its onHandleIntent on the test thread with an EXPAND, LOAD or SAVE intent, and collects the
 * local broadcasts it sends. A loopback HttpServer answers every path under /playlists/ with the
 * same two-entry M3U and every other path with a 404. Playlist.PlaylistExpander.baseUrl points at
 * that server while each test runs. Each manager keeps its playlist in a static slot reached
 * through the setter and getter pairs given to expandSaveAndLoad, so a test clears or seeds that
 * slot before it runs an intent.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The four playlist managers through their intents, on their screens' arrays; the remote playlist
 * entry of each screen is an M3U list served on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names are P + screen + ".PlaylistManager." + "action." or "broadcast." + name, while
     * extras are keyed under X.
     */
    private static final String P = "com.mivorio.dev663676.app705449.";
    private static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/playlists/");
            // The blank line between entries yields no item. The relative entry resolves against
            // the playlist's location under /playlists/, so it becomes base + "songs/one.mp3".
            byte[] body = "#EXTM3U\n#EXTINF:61,Song one\n../songs/one.mp3\n\nhttp://localhost:1/two.mp3\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // The field is static, so stopServer sets it back to null before other tests run.
        Playlist.PlaylistExpander.baseUrl = base;
    }

    @After
    public void stopServer() {
        server.stop(0);
        Playlist.PlaylistExpander.baseUrl = null;
    }

    /** Runs one intent of screen's manager on this thread and delivers its broadcasts. */
    private Intent run(Class<? extends IntentService> manager, String screen, String action, Intent intent) {
        // Cleared on every run so names() reports only this intent's broadcasts.
        broadcasts.clear();
        String prefix = P + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        // All five outcome broadcasts are registered, so a failure shows up in names() as ERROR or
        // PLAYLIST_NOT_LOADED rather than going unheard.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        intent.setAction(prefix + "action." + action);
        try {
            IntentService service = Robolectric.buildIntentService(manager).create().get();
            // Reflection reaches onHandleIntent, which IntentService declares protected, and runs
            // it synchronously here instead of on the service's worker thread; any reflective
            // failure becomes an AssertionError.
            manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // LocalBroadcastManager delivers through the main looper, so the receiver only sees
        // broadcasts after this idle.
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Throws IndexOutOfBoundsException when the intent sent nothing; callers read the id or
        // filename that the first broadcast carries.
        return broadcasts.get(0);
    }

    private static String name(Intent broadcast) {
        String action = broadcast.getAction();
        String status = broadcast.getStringExtra(X + "STATUS");
        // Keeps the text after the last dot of the action and appends the STATUS extra if present:
        // an action ending in "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND".
        return action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private static Intent load(String file) {
        return new Intent().putExtra(X + "FILENAME", file);
    }

    private void expandSaveAndLoad(Class<? extends IntentService> manager, String screen,
                                   Consumer<Playlist> setter, Supplier<Playlist> getter) {
        // The template gives the expansion a playlist with this screen's storage key and id, which
        // the loaded copy must report later.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.storageKey = screen + "/playlist";
        template.playlistId = P + screen;
        setter.accept(template.build());
        Intent expand = new Intent();
        for (String array : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Derives the array name from the extra name: "TRACK_TYPES" lowercases to
            // "track_types", then loses "track_" to become "types", giving
            // "Audio225679_track_types"; "FILES" gives "Audio225679_track_files".
            String res = screen + "_track_" + array.toLowerCase().replace("track_", "");
            expand.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(res, "array", app.getPackageName()));
        }
        expand.putExtra(X + "FILENAME", screen + "_playlist.json");
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);

        assertEquals(P + screen, run(manager, screen, "EXPAND", expand).getStringExtra(X + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes one EXPAND intent send both broadcasts, in this order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names());
        Playlist expanded = getter.get();
        // Items 4 and 5 are the two M3U entries: the #EXTINF title applies to the first, and the
        // absolute URL of the second is kept as it is.
        assertEquals(6, expanded.size());
        assertEquals("Song one", expanded.getItem(4).title);
        assertEquals(base + "songs/one.mp3", expanded.getItem(4).url);
        assertEquals("http://localhost:1/two.mp3", expanded.getItem(5).url);
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

        // Clearing the slot proves the loaded playlist comes from the saved file and not from
        // memory.
        setter.accept(null);
        assertEquals(screen + "_playlist.json", run(manager, screen, "LOAD", load(screen + "_playlist.json")).getStringExtra(X + "FILENAME"));
        assertEquals("[PLAYLIST_LOADED]", names());
        Playlist loaded = getter.get();
        assertEquals(P + screen, loaded.id);
        // The folder is expected to be the part of the storage key before the slash.
        assertEquals(screen, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertTrue(loaded.getItem(i).isSameAs(expanded.getItem(i)));
        }
        // Item 3 comes from the screen's arrays, and its LIVE source must survive the save and
        // load round trip.
        assertEquals(AudioItem.Source.LIVE, loaded.getItem(3).source);
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(name(broadcast));
        }
        return names.toString();
    }

    @Test
    public void expandExpandsTheRemotePlaylistSavesItAndLoadGivesItBack() {
        expandSaveAndLoad(Audio225679_PlaylistManager.class, "Audio225679",
                Audio225679_PlaylistManager::setCurrentPlaylist, Audio225679_PlaylistManager::getCurrentPlaylist);
        expandSaveAndLoad(Audio225680_PlaylistManager.class, "Audio225680",
                Audio225680_PlaylistManager::setPlaylist, Audio225680_PlaylistManager::getPlaylist);
        expandSaveAndLoad(Audio225683_PlaylistManager.class, "Audio225683",
                Audio225683_PlaylistManager::setSharedPlaylist, Audio225683_PlaylistManager::getSharedPlaylist);
        expandSaveAndLoad(Audio225685_PlaylistManager.class, "Audio225685",
                Audio225685_PlaylistManager::setCurrentPlaylist, Audio225685_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void loadReportsMissingStaleAndCorruptFiles() throws Exception {
        // none.json was never written, so the status is NOT_FOUND.
        run(Audio225680_PlaylistManager.class, "Audio225680", "LOAD", load("none.json"));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", names());

        new Playlist.PlaylistFile(new Playlist.PlaylistExpander("id", "Audio225683/list").build()).writeFile(app, "old.json");
        // Sleeping 30 ms makes the file older than the 20 ms limit given to the next load.
        Thread.sleep(30);
        run(Audio225683_PlaylistManager.class, "Audio225683", "LOAD", load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 20L));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", names());
        // A limit of 0 loads the same file, so 0 turns the age check off.
        run(Audio225683_PlaylistManager.class, "Audio225683", "LOAD", load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 0L));
        assertEquals("[PLAYLIST_LOADED]", names());

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // The JSON stops after "items":, so parsing fails and the manager reports
            // ERROR_LOADING.
            out.write("{\"timestamp\": 1, \"items\": ".getBytes(StandardCharsets.UTF_8));
        }
        run(Audio225685_PlaylistManager.class, "Audio225685", "LOAD", load("bad.json"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", names());
    }

    @Test
    public void saveWithoutPlaylistAndUnreachableRemotePlaylistAreErrors() {
        Audio225685_PlaylistManager.setCurrentPlaylist(null);
        // With no playlist to write, SAVE answers with an ERROR broadcast whose status is
        // ERROR_SAVING.
        run(Audio225685_PlaylistManager.class, "Audio225685", "SAVE", load("Audio225685_playlist.json"));
        assertEquals("[ERROR ERROR_SAVING]", names());

        // Paths under /gone/ do not start with /playlists/, so the server answers 404 and the
        // expansion fails.
        Playlist.PlaylistExpander.baseUrl = base + "gone/";
        Audio225679_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(P + "Audio225679", "Audio225679/list").build());
        Intent expand = new Intent()
                .putExtra(X + "FILES_RES_ID", R.array.Audio225679_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio225679_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio225679_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio225679_track_types);
        run(Audio225679_PlaylistManager.class, "Audio225679", "EXPAND", expand);
        assertEquals("[ERROR ERROR_EXPANDING]", names());
        // The manager also keeps the failure status, which readStatus returns after the broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio225679_PlaylistManager.readStatus(app));
    }
}
