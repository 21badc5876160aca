/*
 * Drives the Audio225679 screen end to end through ScreenTestHarness, using its open, runServices,
 * list, text and waitUntil helpers and its controllers. The small helpers below wrap the screen
 * actions a user takes: click presses a view, play taps a row, and select picks a context menu
 * item by title. Each of them lets the started work run before returning. The tests then check
 * views, the AudioService or AudioCacheService state, toasts, dialogs and started intents. The
 * hold latch and requested flag let one test freeze a download while its request is being served.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio225679 screen as a user runs it: started with Robolectric.buildActivity, its audio and
 * cache services bound, its manager and the services it starts run, and a loopback server playing
 * the track server (the M3U playlist entry, remote files, a live stream's /7.html status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio225679Test extends ScreenTestHarness<Audio225679> {
    /**
     * Only the cancel test sets this latch. It is volatile because serve reads it on the thread
     * answering requests, while the test thread sets it and counts it down.
     */
    private volatile CountDownLatch hold;
    /**
     * serve raises this flag once the held request arrives, so the test knows the download has
     * begun before it cancels.
     */
    private volatile boolean requested;

    public Audio225679Test() {
        // 60000 agrees with the 1:00 total and the seek bar max of 60000 checked below. The M3U
        // text gives one playlist entry, First, at the end of the list.
        super(60000, "#EXTINF:1,First\nfirst.wav\n", "Audio225679_cache.dat");
    }

    /** A request for first.wav waits while hold is set, so that its download can be cancelled. */
    @Override
    byte[] serve(String path) {
        if (path.endsWith("first.wav") && hold != null) {
            requested = true;
            try {
                // The wait is capped at ten seconds, so a request still ends even if the latch is
                // never counted down.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than lost, and the file is still served.
                Thread.currentThread().interrupt();
            }
        }
        return super.serve(path);
    }

    private Audio225679 open(Intent intent) throws Exception {
        return open(Audio225679.class, intent);
    }

    private void click(Audio225679 screen, int id) throws Exception {
        // runServices after the click lets the intents the click started run before the caller
        // asserts.
        screen.findViewById(id).performClick();
        runServices();
    }

    /** Taps a row; the service plays it. */
    private AudioService play(Audio225679 screen, int row) throws Exception {
        // The row's click listener starts playback, and the bound service is read only after
        // runServices has let the start run.
        list(screen).getChildAt(row).performClick();
        runServices();
        return audioController.get();
    }

    /** The row's context menu, as the window builds it, then its item with that title handed to the screen. */
    private boolean select(Audio225679 screen, int row, int titleRes) throws Exception {
        // The menu is built through the row itself, so its items are exactly those the row's
        // context menu offers.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their shown title, not by id. A false result means the row
            // offered no such item, which the cache sync test relies on.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                boolean handled = screen.onContextItemSelected(menu.getItem(i));
                // Idling runs what the selection posted, such as dialogs and toasts, before the
                // caller looks.
                ShadowLooper.idleMainLooper();
                return handled;
            }
        }
        return false;
    }

    @Test
    public void opensWithItsTracksAndTheServerPlaylistExpanded() throws Exception {
        Audio225679 screen = open(null);
        RecyclerView recycler = list(screen);
        // Five rows: the screen's four own tracks, then the single First entry from the served
        // playlist at row 4.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("First", ((TextView) recycler.getChildAt(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapARowPlaysItAndTheControlsFollow() throws Exception {
        Audio225679 screen = open(null);
        AudioService service = play(screen, 0);
        assertTrue(service.isPlaying());
        assertEquals("Chime", text(screen, R.id.track_title));
        // 1:00 is the 60000 ms length in m:ss form.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(list(screen).getChildAt(0).isActivated());
        assertFalse(list(screen).getChildAt(1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        // Idling 5.5 seconds lets the periodic updates run; 5500 ms shows as 0:05 because partial
        // seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(screen, R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousAndStopDriveTheService() throws Exception {
        Audio225679 screen = open(null);
        AudioService service = play(screen, 0);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // the time blinks while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After half a second of pause the time label is in its hidden phase.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Next moves from row 0 (Chime) to row 1 (Tone).
        click(screen, R.id.next);
        assertEquals("Tone", text(screen, R.id.track_title));
        // Prev returns to Chime, and playback continues.
        click(screen, R.id.prev);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // Stop is an options menu item, so it is clicked there and the services are run
        // afterwards.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Once stopped, the title is cleared and Play shows again.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        Audio225679 screen = open(null);
        AudioService service = play(screen, 1);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag, and the service position, the
        // bar and the label all follow to 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals(30000, seekBar.getProgress());
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeWithAToastAndAreKeptForTheNextStart() throws Exception {
        Audio225679 screen = open(null);
        // Each indicator click toggles its mode and shows a toast; the first repeat click moves to
        // ONE_TRACK.
        click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioController.get().getDefaultRepeatMode());
        // The menu sets ALL_TRACKS as the default, which a later screen must show as checked.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioController.get().getDefaultRepeatMode());
        // The screen is torn down so that the next open builds a new activity, which must pick up
        // the kept modes.
        controller.pause().stop().destroy();

        Audio225679 again = open(null);
        MenuItem all = shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all);
        // onPrepareOptionsMenu is called by hand so the check marks reflect the kept mode before
        // the item is read.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        assertTrue(all.isChecked());
        // From ALL_TRACKS one click turns repeat off. Shuffle is still on from the first screen,
        // so its click turns it off.
        click(again, R.id.indicator_repeat);
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_shuffle);
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsThePlaylistWithItsSpinner() throws Exception {
        Audio225679 screen = open(null);
        // The served playlist changes before the refresh, so the list grows to 4 own rows plus 2
        // entries, 6 in all.
        m3u = "#EXTINF:1,First\nfirst.wav\n#EXTINF:1,Second\nsecond.wav\n";
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item shows its spinner as an expanded action view until the services finish.
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackWhereItMoved() throws Exception {
        Audio225679 screen = open(null);
        // Row 4 is First, the only playlist entry at this point.
        AudioService service = play(screen, 4);
        // Amber now comes before First, so First moves from row 4 to row 5, and the playing index
        // and highlight must follow it.
        m3u = "#EXTINF:1,Amber\namber.wav\n#EXTINF:1,First\nfirst.wav\n#EXTINF:1,Third\nthird.wav\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        assertEquals("First", text(list(screen).getChildAt(5), R.id.row_title));
        assertTrue(list(screen).getChildAt(5).isActivated());
        assertFalse(list(screen).getChildAt(4).isActivated());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        // Next after the moved First reaches Third, which shows the service's playlist order was
        // replaced as well.
        click(screen, R.id.next);
        assertEquals("Third", service.getCurrentItem().title);
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        Audio225679 screen = open(null);
        // With nothing playing, the share text names the app; once a track plays, it names the
        // track.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent.getStringExtra(Intent.EXTRA_TEXT));
        play(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Chime"), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Row 2 is the remote track. Its share runs through the services before the send starts,
        // and its text holds the title and the full url.
        assertTrue(select(screen, 2, R.string.audio_context_menu_share));
        runServices();
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Remote track " + base + "tracks/Audio225679/remote.wav"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack is a row index; 1 plays Tone as soon as the screen opens.
        Audio225679 screen = open(new Intent(app, Audio225679.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audioController.get().isPlaying());
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        Audio225679 screen = open(null);
        play(screen, 1);
        // recreate gives a new activity instance, and the title, the pause button and the list
        // rows must all come back on it.
        controller.recreate();
        runServices();
        Audio225679 again = controller.get();
        assertTrue(again != screen);
        assertEquals("Tone", text(again, R.id.track_title));
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        assertEquals(5, list(again).getAdapter().getItemCount());
    }

    @Test
    public void recreationWhileAnAssetsInfoIsFetchedAndTheListIsStillLoadingShowsTheFailureToast() throws Exception {
        open(null);
        // A paused executor keeps the info task's background work pending across the recreation.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        assertTrue(select(controller.get(), 0, R.string.audio_context_menu_track_info));
        Audio225679 again = controller.recreate().get();
        // Android restores the progress dialog and prepares it again, before the manager has loaded the list;
        // Robolectric restores no managed dialog, so the test shows it as Android would
        again.showDialog(3);
        // The test expects the failure toast here, while the list still ends up with its five
        // rows.
        runServices();
        assertEquals(again.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(5, list(again).getAdapter().getItemCount());
    }

    private AlertDialog trackInfo(String title) throws Exception {
        // The info dialog only appears after a background lookup, so the test polls until a
        // showing dialog's title starts with the track title.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().startsWith(title));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAStreamsStatisticsAnAssetsFieldsOrTheFailureToast() throws Exception {
        Audio225679 screen = open(null);
        // Row 3 is the live stream: a progress dialog shows first, then the info dialog built from
        // the served status line.
        assertTrue(select(screen, 3, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        AlertDialog info = trackInfo("Live stream");
        assertTrue(text(info, R.id.title_text).endsWith("Test Radio"));
        // The listener counts and the 128 bitrate must come from the served status line.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every showDialog, Robolectric only when it creates it
        screen.removeDialog(2);

        // Row 0 is a bundled asset, so its dialog shows the description and hides the stream
        // statistics heading.
        assertTrue(select(screen, 0, R.string.audio_context_menu_track_info));
        info = trackInfo("Chime");
        assertEquals("A short chime bundled with the app", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // an asset the app does not bundle: the failure toast
        ((PlaylistAdapter) list(screen).getAdapter()).getItem(1).url = "missing.wav";
        assertTrue(select(screen, 1, R.string.audio_context_menu_track_info));
        waitUntil(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void writeSettings(int mode) {
        // Sets the app-op for writing system settings for this app, so the screen sees that
        // permission as withheld or granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setAsSoundGoesThroughWriteSettingsAndStoragePermissionThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        Audio225679 screen = open(null);
        // With write settings withheld, choosing a notification sound first shows an explanation,
        // then opens the system settings page for a result.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(select(screen, 1, R.string.audio_context_menu_notification_sound));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Asking for a rationale makes the storage step show its own explanation before the
        // permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Returning from settings with the op now allowed moves the flow on to the storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand; after it, the last started intent must be the one for
        // SetRingtoneService.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        runServices();
        Intent set = others.get(others.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The intent service runs directly against the provider registered for the media
        // authority; its first row, id 1, becomes the notification default.
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertEquals("content://media/external/audio/media/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));

        // A live stream cannot be set as a sound, so choosing it as an alarm only shows a toast.
        assertTrue(select(screen, 3, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheActionsDownloadDeletePlayAndDownloadAndCancel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio225679 screen = open(null);
        AudioCacheService cache = cacheController.get();
        String url = base + "tracks/Audio225679/remote.wav";
        // Downloading from the context menu must leave the cache entry DOWNLOADED and the file at
        // its cache path.
        assertTrue(select(screen, 2, R.string.audio_context_menu_download));
        runServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(url).status);
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        assertTrue(select(screen, 2, R.string.audio_context_menu_delete));
        // The test polls until both the file and the cache entry are gone.
        waitUntil(() -> !file.exists() && !cache.isDownloaded(url));

        // Play and download both caches the file and starts the remote track.
        assertTrue(select(screen, 2, R.string.audio_context_menu_play_and_download));
        runServices();
        assertTrue(file.exists());
        assertTrue(audioController.get().isPlaying());
        assertEquals("Remote track", text(screen, R.id.track_title));

        // a download held at the server is offered Cancel, which stops it
        String first = base + "playlists/first.wav";
        // From here on, serve blocks requests for first.wav until hold is counted down.
        hold = new CountDownLatch(1);
        assertTrue(select(screen, 4, R.string.audio_context_menu_download));
        Intent download = shadowOf(app).getNextStartedService();
        // The downloader is built with its own looper paused, so onHandleIntent can be run on a
        // separate thread while the test keeps control.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
        // The download runs on its own thread, leaving the test thread free to cancel while serve
        // is blocked.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // The cancel only comes once the request has reached the server, so the download is really
        // in progress.
        waitUntil(() -> requested);
        assertTrue(select(screen, 4, R.string.audio_context_menu_cancel_download));
        // The cancel intent the screen started goes straight to onStartCommand with start id 2,
        // after the download's.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server lets the blocked download carry on and meet the cancel.
        hold.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();
        // The cancelled download is marked CANCELLED, and no file is left at its path.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(first).status);
        assertFalse(new File(cache.getPath(first)).exists());
    }

    @Test
    public void cacheSyncTellsTheCacheOfADownloadedFileGoneFromDisk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio225679 screen = open(null);
        AudioCacheService cache = cacheController.get();
        String url = base + "tracks/Audio225679/remote.wav";
        assertTrue(select(screen, 2, R.string.audio_context_menu_download));
        runServices();
        // The file is deleted without telling the cache, and restarting the screen is what brings
        // the cache back in line.
        assertTrue(new File(cache.getPath(url)).delete());
        controller.pause().stop().restart().resume();
        waitUntil(() -> !cache.isDownloaded(url));
        // Once the cache no longer counts the file, the row offers Download again and no Delete.
        assertTrue(select(screen, 2, R.string.audio_context_menu_download));
        assertFalse(select(screen, 2, R.string.audio_context_menu_delete));
    }
}
