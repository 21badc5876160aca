/*
 * Runs the Audio225685 screen through ScreenTestHarness, with the server playlist passed once to
 * the constructor and later edited through the harness's m3u field. Each test opens the screen and
 * acts through taps, the options menu or a row's context menu. runServices then hands the started
 * work to AudioService, AudioCacheService and SetRingtoneService before their state is read. The
 * track-info tests also read fields the screen exposes (showingTrackInfo, lastBadHtml and
 * trackInfoDescription) to wait for and check its background lookup. One test recreates the
 * activity through the harness controller.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Audio225685 screen as a user runs it, with its services bound and a loopback server for its remote entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio225685Test extends ScreenTestHarness<Audio225685> {
    public Audio225685Test() {
        // The body lists First and Second as relative paths. With 1000 as the first value, the
        // played track's total time is asserted as "0:01".
        super(1000, "#EXTINF:1,First\nfirst.wav\n#EXTINF:1,Second\nsecond.wav\n", "Audio225685_cache.dat");
    }

    private Audio225685 open() throws Exception {
        // Every test but the auto-play one opens the screen without an intent of its own.
        return open(Audio225685.class, null);
    }

    @Test
    public void opensWithItsTracksAndTheServerPlaylistExpanded() throws Exception {
        // Four screen rows plus the two served tracks give 6, with Second last at index 5.
        Audio225685 screen = open();
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Chime", text(list(screen).getChildAt(0), R.id.row_title));
        assertEquals("Second", text(list(screen).getChildAt(5), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        Audio225685 screen = open();
        AudioService audio = audioController.get();
        list(screen).getChildAt(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals("Tone", audio.getTrackTitle());
        assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Held across the clicks so the same view instance is checked for blinking.
        View time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused for 500 ms, the time is hidden. Once playing again, another 500 ms leaves it
        // shown, so the blink is tied to the paused state.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceTheListArrives() throws Exception {
        // AutoPlayTrack 1 is the Tone row, expected to be playing as soon as open returns.
        open(Audio225685.class, new Intent(app, Audio225685.class).putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlaybackState.Playing, audioController.get().getPlaybackState());
        assertEquals("Tone", audioController.get().getTrackTitle());
    }

    @Test
    public void shuffleButtonAndRepeatMenuSetTheModesKeptForTheNextStart() throws Exception {
        Audio225685 screen = open();
        // The shuffle button sets the playlist's mode at once and shows a toast. The repeat mode
        // comes from the options menu.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioController.get().getPlaylist().shuffleMode);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioController.get().getPlaylist().repeatMode);

        // A second open builds a new screen. Its menu, prepared again, has both modes checked, so
        // they were kept between starts.
        Audio225685 again = open();
        Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsTheServerPlaylistAgain() throws Exception {
        Audio225685 screen = open();
        // Prepending Third makes it the first served entry: 4 + 3 = 7 rows, with Third at adapter
        // index 4 right after the screen's own rows.
        m3u = "#EXTINF:1,Third\nthird.wav\n" + m3u;
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the reload runs. It collapses once
        // runServices lets the reload finish.
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertEquals(7, list(screen).getAdapter().getItemCount());
        assertEquals("Third", ((PlaylistAdapter) list(screen).getAdapter()).getItem(4).title);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void shareSendsTheTrackTitleAndAddress() throws Exception {
        Audio225685 screen = open();
        // Row 2 is the remote track. Its share text joins the title and the track's full address
        // under the expander's base URL.
        contextItem(screen, 2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track " + Playlist.PlaylistExpander.baseUrl + "tracks/Audio225685/remote.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAStreamsStatisticsAndAnAssetsDetails() throws Exception {
        Audio225685 screen = open();
        contextItem(screen, 3, R.string.audio_context_menu_track_info);
        // showingTrackInfo turns true once the lookup has ended and the dialog is up, and false
        // again after OK.
        waitUntil(() -> screen.showingTrackInfo);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live stream\n\nTest Radio", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 of 7"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);

        contextItem(screen, 0, R.string.audio_context_menu_track_info);
        waitUntil(() -> screen.showingTrackInfo);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime bundled with the app", text(info, R.id.description_text));
    }

    @Test
    public void anUnreachableStreamShowsItsInfoWithoutStatisticsAndIsNotAskedAgain() throws Exception {
        Audio225685 screen = open();
        // With the server stopped, the stream lookup fails. The screen records the failed address
        // in lastBadHtml and shows the title alone, with the statistics view gone.
        server.stop(0);
        contextItem(screen, 3, R.string.audio_context_menu_track_info);
        waitUntil(() -> screen.showingTrackInfo);
        assertEquals(Playlist.PlaylistExpander.baseUrl + "live/Audio225685", screen.lastBadHtml);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anOpenTrackInfoDialogSurvivesRecreation() throws Exception {
        open();
        // The context item goes to the harness controller's current activity, which recreate
        // replaces below.
        contextItem(controller.get(), 0, R.string.audio_context_menu_track_info);
        waitUntil(() -> controller.get().showingTrackInfo);
        // recreate builds a new instance. After runServices, the new screen still reports the
        // dialog open, holds the description, and the redrawn dialog shows the Chime title.
        Audio225685 screen = controller.recreate().get();
        runServices();
        assertTrue(screen.showingTrackInfo);
        assertEquals("A short chime bundled with the app", screen.trackInfoDescription);
        assertEquals("Chime", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void alarmSoundAsksForWriteSettingsAndStorageThenStartsTheService() throws Exception {
        Audio225685 screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED makes the write-settings check fail, so the screen first explains that
        // right in a confirmation dialog.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(screen, 0, R.string.audio_context_menu_alarm_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(confirm.getWindow().getDecorView(), android.R.id.message));
        // OK opens the system MANAGE_WRITE_SETTINGS page for a result.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

        // The right is allowed before the result is delivered. The screen then moves on to the
        // storage request, with request code 3.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers code 3 with a grant, after which runServices lets the started work run.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        // The SetRingtoneService intent is expected as the last entry of the harness's others
        // list, carrying the alarm type, the screen's folder and the Chime item.
        Intent set = others.get(others.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio225685", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void downloadCachesTheTrackAndDeleteRemovesIt() throws Exception {
        Audio225685 screen = open();
        String url = Playlist.PlaylistExpander.baseUrl + "tracks/Audio225685/remote.wav";
        AudioCacheService cache = cacheController.get();
        contextItem(screen, 2, R.string.audio_context_menu_download);
        runServices();
        // The download completes off the main thread, so the test polls until the cache reports
        // it.
        waitUntil(() -> cache.isDownloaded(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        contextItem(screen, 2, R.string.audio_context_menu_delete);
        // Deletion also finishes off the main thread. The test waits for the file to go before
        // asking the cache.
        waitUntil(() -> !file.exists());
        assertFalse(cache.isDownloaded(url));
    }
}
