/*
 * AudioService is driven through start-command intents under Robolectric, and each test checks the
 * local broadcasts it sends, its playback state and the playlist's current index. setUp installs a
 * media info provider that records every data source a shadow player is asked about. Counting
 * those sources shows how many times a track was opened, as opposed to resumed. A receiver turns
 * each broadcast into one short word, so a whole sequence can be compared as a single string.
 * Every command is followed by idling the main looper, so work the service posts has run before
 * the assertions.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AudioService driven by its intents; ShadowMediaPlayer holds a 1 s track for every source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of every action, extra and broadcast name used here; the receiver strips P +
     * "broadcast." to leave the short action name.
     */
    private static final String P = "com.mivorio.dev663676.app705449.";
    /**
     * Filled in arrival order, and empty at the start of each test because JUnit makes a new test
     * instance per method.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per track opening; resuming a paused track adds nothing, which
     * pauseResumeStopNextAndPrevious relies on.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The provider is a static setting, so it is installed again in every setUp; MediaInfo
        // takes a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                String state = intent.getStringExtra(P + "extra.STATE");
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // Precedence is state, then now-playing text, then the action, so STATE_CHANGED
                // reads as "Playing" and an ERROR broadcast without those extras reads as "ERROR".
                events.add(state != null ? state : text != null ? "text " + text : action);
            }
        };
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Only created, not started: every intent arrives later through send or an explicit
        // startCommand.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = track("Audio225679");
        // Set before any command, so a play with an index plays from this playlist.
        service.setPlaylist(playlist);
    }

    /** Two asset tracks of the screen's folder and one remote track. */
    private static Playlist track(String id) {
        // The four arrays run in parallel, one entry per track: index 0 is Chime, 1 is Tone and 2
        // is the remote URL with the type "remote".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id + "/list");
        return expander.expand(new String[]{"chime.wav", "tone.wav", "http://localhost:1/remote.wav"},
                new String[]{"Chime", "Tone", "Remote"}, new String[]{"", "", ""},
                new String[]{"asset", "asset", "remote"}).build();
    }

    /**
     * Commands that ignore the track index get -1; startCommand passes flags 0 and start id 1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Plays the rest of the current 1 s track. */
    private void finishTrack() {
        // 1000 ms equals the duration the provider gives every source, so the playing track runs
        // to its completion.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPlaysTheChosenTrackAndReportsItsTitle() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, text Tone, Playing]", events.toString());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Tone", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, sources.size());

        // A second play with another index opens a new source, so sources now holds two entries
        // and the second one is the remote URL.
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource("http://localhost:1/remote.wav"), sources.get(1));
        assertEquals(true, service.isStreaming());
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Resuming after a pause only adds Playing; the single source shows the track was not
        // opened again.
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, text Chime, Playing, Paused, Playing]", events.toString());
        assertEquals(1, sources.size());
        send(service.getPauseAction(), -1);
        service.seekTo(400);
        ShadowLooper.idleMainLooper();
        assertEquals(400, service.getPosition());
        // Index 6 follows the five events of the line above and the Paused at index 5, so the seek
        // produced exactly one broadcast.
        assertEquals("POSITION_CHANGED", events.get(6));

        // Next moves from index 0 to 1 and previous moves back to 0, and playback is still running
        // afterwards.
        send(service.getNextAction(), -1);
        assertEquals("Tone", service.getTrackTitle());
        send(service.getPrevAction(), -1);
        assertEquals("Chime", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop no track is held, and the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(false, service.hasTrack());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        // A one-track playlist whose asset file does not exist, so opening it fails.
        service.setPlaylist(new Playlist.PlaylistExpander("id", "Audio225679/list").expand(new String[]{"missing.wav"},
                new String[]{"Missing"}, new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        // No Preparing or text event comes first: the service reports Stopped and then ERROR.
        assertEquals("[Stopped, ERROR]", events.toString());
        assertEquals(false, service.hasTrack());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // Trace: ONE_TRACK keeps index 2; ALL_TRACKS wraps 2 to 0; OFF goes 0 to 1 to 2, and the
        // next completion stops. That is five openings: the first play plus the four completions
        // that went on playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        finishTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(5, sources.size());
    }

    @Test
    public void playWithAnotherPlaylistIdPlaysOnceThatPlaylistIsLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist other = track("Audio225685");
        // The other playlist is written to the file the load intent names, so the playlist manager
        // has something to read.
        new Playlist.PlaylistFile(other).writeFile(app, "Audio225685_playlist.json");
        Intent load = Audio225685_PlaylistManager.createLoadIntent(app, "Audio225685_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio225685");
        play.putExtra(P + "extra.TITLE", "Tone");
        // The playlist id differs from the current one, so the service gets this pending intent
        // (request code 7) to load that playlist.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        controller.withIntent(play).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // Until the load completes, the service keeps its old playlist and only announces the
        // title it was given.
        assertSame(playlist, service.getPlaylist());
        assertEquals("[text Tone]", events.toString());

        // Sending the pending intent started the playlist manager; Robolectric records that start
        // instead of running the service.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The manager's work is run directly on the test thread; once it has loaded the playlist,
        // the service plays index 1 of it.
        Robolectric.buildIntentService(Audio225685_PlaylistManager.class).create().get().onHandleIntent(sent);
        ShadowLooper.idleMainLooper();
        assertEquals("Audio225685", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("[text Tone, Preparing, text Tone, Playing]", events.toString());
    }
}
