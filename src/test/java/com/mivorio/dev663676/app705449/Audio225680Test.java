/*
 * Drives the Audio225680 and Audio225683 screens through ScreenTestHarness. serveList writes an
 * M3U body into the harness's files map under the screen's playlist path. open starts the screen,
 * and list, text, contextItem and runServices then act on it the way taps and menus would. Every
 * test serves a list before opening, because the screen expands the server playlist while it
 * starts. Assertions read back the AudioService and AudioCacheService the harness holds in
 * audioController and cacheController, and the shared preferences named with the P prefix.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio225680 screen, and its twin Audio225683, as a user drives them: the playlist manager,
 * AudioService and AudioCacheService run as the system would run them, the remote entries come
 * from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225680Test extends ScreenTestHarness<Activity> {
    /**
     * The three values go to the harness. With 60000 as the first, the played Tone track's total
     * time is asserted as "1:00" below. The Audio225685 tests pass 1000 and assert "0:01".
     */
    public Audio225680Test() {
        super(60000, null, "Audio225680_cache.dat", "Audio225683_cache.dat");
    }

    /** Serves the screen's server playlist with the given track names. */
    void serveList(String screen, String... tracks) {
        // Each track becomes an #EXTINF line with a one-second length, followed by a path line.
        // For example, serveList("X", "North") yields
        // "#EXTM3U\n#EXTINF:1,North\n/tracks/North.wav\n".
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String track : tracks) {
            m3u.append("#EXTINF:1,").append(track).append("\n/tracks/").append(track).append(".wav\n");
        }
        // Replaces any earlier body stored under the same path.
        // refreshExpandsTheServerPlaylistAgain relies on this to change the list between two
        // loads.
        files.put("/playlists/" + screen + ".m3u", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the screen and lets its manager load or expand the playlist. */
    <T extends Activity> T open(Class<T> screen) throws Exception {
        // Same as the two-argument form with a null intent. Only the auto-play test passes an
        // intent of its own.
        return open(screen, null);
    }

    /**
     * Waits for the track-info task's background work, reads the info dialog and closes it with OK.
     * Robolectric prepares a managed dialog only when it creates it, so the dialog is then removed.
     */
    String trackInfo(Activity screen) throws Exception {
        // The dialog shows only after the background lookup ends, so the wait checks two things:
        // that the newest dialog is an AlertDialog and that it is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(R.id.scrollview);
        // Joins title, stream statistics and description with '|', so one string compare covers
        // all three. An empty part, as for a bundled asset, leaves two bars side by side.
        String info = text(view, R.id.title_text) + "|" + text(view, R.id.shoutcast_text) + "|" + text(view, R.id.description_text);
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal posted by the OK click run before the dialog is removed.
        ShadowLooper.idleMainLooper();
        // Dialog id 2 is dropped so that a second trackInfo call in the same test gets a freshly
        // prepared dialog for the new row.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void opensWithItsTracksAndTheServerPlaylistExpanded() throws Exception {
        // Four rows belong to the screen itself and the server adds one per served track. So 4 + 2
        // = 6, with the bundled Chime at index 0 and South at index 5.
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
        // Row 1 is the bundled Tone track. runServices lets AudioService handle the play request
        // before its state is read.
        list(screen).getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audioController.get().getPlaybackState());
        assertEquals("Tone", text(screen, R.id.track_title));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Pausing swaps the buttons back. After 500 ms on the main looper the current time has
        // blinked to INVISIBLE. After playing again and a full second, it is VISIBLE, so the
        // blinking ends with playback.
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
        // AutoPlayTrack 1 names the Tone row. No tap or runServices follows, so open must already
        // leave it playing.
        Audio225680 screen = open(Audio225680.class, new Intent(app, Audio225680.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, audioController.get().getPlaybackState());
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void theRepeatButtonCyclesTheModeAndKeepsIt() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        // Each tap advances the repeat mode one step and shows a toast. Two taps reach ALL_TRACKS,
        // which is stored under REPEAT_MODE in the AudioActivity preferences.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));

        // Playing a row hands the stored mode to the playlist AudioService receives, as its
        // repeatMode shows.
        list(screen).getChildAt(0).performClick();
        runServices();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioController.get().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsTheServerPlaylistAgain() throws Exception {
        serveList("Audio225680", "North");
        Audio225680 screen = open(Audio225680.class);
        // One served track gives 4 + 1 = 5 rows. After the body is replaced with three tracks and
        // refresh reloads it, there are 4 + 3 = 7 rows, with East last at index 6.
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
        // From the options menu the share text names the app. From a row's context menu it names
        // that row's track.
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
        // Statistics page for the stream row. The asserts show its first and fifth fields as
        // "Listeners: 3 of 7", the sixth as the bitrate and the last as the station title.
        files.put("/7.html", "<html><body>3,1,10,100,7,128,Test Radio</body></html>".getBytes(StandardCharsets.UTF_8));
        Audio225680 screen = open(Audio225680.class);
        // Row 3 is the live stream. Row 0, the bundled Chime, has an empty statistics part.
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
        // External storage is marked mounted before opening. The context item then asks for
        // WRITE_EXTERNAL_STORAGE.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio225680 screen = open(Audio225680.class);
        contextItem(screen, 0, R.string.audio_context_menu_notification_sound);
        String[] wanted = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, wanted[0]);
        // Answers request code 2 with a grant. That starts SetRingtoneService with the
        // notification type, the chosen item and the screen's folder name.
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
        // 3000 zero bytes at the remote row's path, so the cached file's length can be checked.
        files.put("/tracks/Audio225680/remote.wav", new byte[3000]);
        Audio225680 screen = open(Audio225680.class);
        String url = Playlist.PlaylistExpander.baseUrl + "tracks/Audio225680/remote.wav";
        contextItem(screen, 2, R.string.audio_context_menu_download);
        runServices();
        assertTrue(cacheController.get().isDownloaded(url));
        File file = new File(cacheController.get().getPath(url));
        assertEquals(3000, file.length());

        contextItem(screen, 2, R.string.audio_context_menu_delete);
        // Deletion finishes off the main thread, so the test polls before checking the cache and
        // the file.
        waitUntil(() -> !cacheController.get().isDownloaded(url));
        assertFalse(cacheController.get().isDownloaded(url));
        assertFalse(file.exists());
    }

    @Test
    public void audio225683ListsItsOwnTracksThroughItsOwnManagerAndPlaysARow() throws Exception {
        // Audio225683 has its own server list and cache file. One served track gives 4 + 1 = 5
        // rows, and its manager writes Audio225683_playlist.json into the files directory.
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
        // The served path /tracks/West.wav is resolved against the expander's base URL.
        assertEquals(Playlist.PlaylistExpander.baseUrl + "tracks/West.wav", audioController.get().getCurrentItem().url);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
