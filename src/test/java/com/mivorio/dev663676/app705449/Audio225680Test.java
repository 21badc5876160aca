package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio225680 screen, and its twin Audio225683, as a user drives them: the playlist manager,
 * AudioService and AudioCacheService run as the system would run them, the remote entries come
 * from a loopback server.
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
    ActivityController<? extends Activity> screen;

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

    /** The screen is stopped, so its receivers leave LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        server.stop(0);
        Playlist.PlaylistExpander.baseUrl = null;
        audio.destroy();
        cache.destroy();
        for (String file : new String[] {"audio_cache.dat", "Audio225680_cache.dat", "Audio225683_cache.dat"}) {
            AudioCacheService.putCacheMap(file, null);
        }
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
            if (type == AudioService.class) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (type == AudioCacheService.class && intent.getAction() != null) {
                cache.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the screen and lets its manager load or expand the playlist. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        return open(screen, null);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        this.screen = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return (T) this.screen.get();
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

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets background tasks run until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Long-presses a row and picks the entry of its context menu with that title. */
    static void contextItem(Activity screen, int row, int title) {
        assertTrue(list(screen).getChildAt(row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        assertTrue(items + "", items.contains(screen.getString(title)));
        shadowOf(menu).clickOnItem(items.indexOf(screen.getString(title)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the track-info task's background work, reads the info dialog and closes it with OK.
     * Robolectric prepares a managed dialog only when it creates it, so the dialog is then removed.
     */
    static String trackInfo(Activity screen) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(R.id.scrollview);
        String info = text(view, R.id.title_text) + "|" + text(view, R.id.shoutcast_text) + "|" + text(view, R.id.description_text);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.removeDialog(2);
        return info;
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

    @Test
    public void aTappedRowPlaysAndThePausedTimeBlinks() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        list(screen).getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        runServices();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheListArrives() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class, new Intent(app, Audio225680.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatButtonCyclesTheModeAndKeepsIt() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));

        list(screen).getChildAt(0).performClick();
        runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsTheServerPlaylistAgain() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        assertEquals(5, list(screen).getAdapter().getItemCount());
        serveList("Audio225680", "North", "South", "East");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        runServices();
        assertEquals(7, list(screen).getAdapter().getItemCount());
        assertEquals("East", text(list(screen).getChildAt(6), R.id.row_title));
    }

    @Test
    public void shareNamesTheAppOrTheChosenTrack() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Mivorio Audio", share.getStringExtra(Intent.EXTRA_TEXT));

        contextItem(screen, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAStreamsStatisticsAndAnAssetsDescription() throws Exception {
        serveList("Audio225680", "North");
        files.put("/7.html", "<html><body>3,1,10,100,7,128,Test Radio</body></html>".getBytes(StandardCharsets.UTF_8));
        Audio225680 screen = open(Audio225680.class);
        contextItem(screen, 3, R.string.audio_context_menu_track_info);
        String info = trackInfo(screen);
        assertTrue(info, info.startsWith("Live stream\n\nTest Radio|Stream is online\nListeners: 3 of 7"));
        assertTrue(info, info.endsWith("Bitrate: 128 kbps|A live stream from the server"));

        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Chime||A short chime bundled with the app", trackInfo(screen));
    }

    @Test
    public void setAsNotificationSoundAsksForTheRightsThenStartsTheService() throws Exception {
        serveList("Audio225680", "North");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio225680 screen = open(Audio225680.class);
        contextItem(screen, 0, R.string.audio_context_menu_notification_sound);
        String[] wanted = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, wanted[0]);
        screen.onRequestPermissionsResult(2, wanted, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Chime", ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio225680", intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void downloadCachesTheRemoteTrackThenOffersDelete() throws Exception {
        serveList("Audio225680", "North");
        files.put("/tracks/Audio225680/remote.wav", new byte[3000]);
        Audio225680 screen = open(Audio225680.class);
        String url = Playlist.PlaylistExpander.baseUrl + "tracks/Audio225680/remote.wav";
        contextItem(screen, 2, R.string.audio_context_menu_download);
        runServices();
        assertTrue(cache.get().isDownloaded(url));
        File file = new File(cache.get().getPath(url));
        assertEquals(3000, file.length());

        contextItem(screen, 2, R.string.audio_context_menu_delete);
        waitFor(() -> !cache.get().isDownloaded(url));
        assertFalse(cache.get().isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void audio225683ListsItsOwnTracksThroughItsOwnManagerAndPlaysARow() throws Exception {
        serveList("Audio225683", "West");
        files.put("/tracks/West.wav", new byte[3000]);
        Audio225683 screen = open(Audio225683.class);
        RecyclerView recycler = list(screen);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("West", text(recycler.getChildAt(4), R.id.row_title));
        assertTrue(new File(app.getFilesDir(), "Audio225683_playlist.json").exists());

        recycler.getChildAt(4).performClick();
        runServices();
        assertEquals("West", text(screen, R.id.track_title));
        assertEquals(Playlist.PlaylistExpander.baseUrl + "tracks/West.wav", audio.get().getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
