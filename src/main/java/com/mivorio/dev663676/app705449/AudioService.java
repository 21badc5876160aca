/*
 * A started and bound service that owns at most one MediaPlayer, for the current track of its
 * Playlist. onStartCommand maps action intents to play, pause, stop, previous and next. A PLAY for
 * a playlist other than the one held is parked in pendingPlaylistId and its load intent is sent.
 * The static callbacks onPlaylistLoaded and onPlaylistExpanded later reach the service through the
 * running weak reference and post to its main-thread handler. Each track goes through playCurrent,
 * which builds a fresh player and prepares it asynchronously; onPrepared, onCompletion and onError
 * then drive the state, which setState mirrors into the playlist and broadcasts.
 */
package com.mivorio.dev663676.app705449;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current item of its playlist with MediaPlayer. Driven by the intents its get...Action
 * methods name and by the bound object (ServiceBinder); reports through local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev663676.app705449.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev663676.app705449.broadcast.";
    private static final String EXTRA = "com.mivorio.dev663676.app705449.extra.";

    /** The running service, told by the playlist managers about loaded and expanded playlists. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** The track a play on load starts with (autoStart), when no valid one is current. */
    public int startIndex;

    /**
     * Set by setPlaylist and by onPlaylistLoaded; play, previous and next do nothing while it is
     * null.
     */
    private Playlist playlist;
    /**
     * Together with pendingPlaylistId this marks a PLAY waiting for a playlist to load; both are
     * cleared when that playlist arrives.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * Kept after the first send, so onPlaylistExpanded can send the same load request again.
     */
    private PendingIntent pendingLoadIntent;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Copied from the PLAY intent and echoed in every STATE_CHANGED broadcast. A PLAY without
     * PLAYER_TYPE keeps the previous value.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler, so the static callbacks from a manager's worker thread change
        // fields only on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The reference is cleared only if a newer instance has not already replaced it.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and clients call the service's public methods through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // -1 means no track was chosen: play then resumes, keeps the current index, or falls
            // back to startIndex.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY without PLAYLIST_ID, or for the playlist already held, plays directly.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: load it through its manager, play once it is loaded.
                pendingPlaylistId = playlistId;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                startIndex = index;
                autoStart = true;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                if (title != null) {
                    sendNowPlaying(title);
                }
                // Without a load intent nothing is sent, and the play waits until a manager
                // reports that id as loaded.
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // The current track is restarted only when previous() returns true; otherwise playback
            // is left as it is.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(e.toString());
            }
        }
    }

    /** A playlist manager loaded a playlist (on its worker thread): a play waiting for it starts. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            // The checks run inside the posted task, so they see the service's fields in order
            // with onStartCommand on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load for any other id, or one that arrives after autoStart was cleared, is
                    // ignored, so an unrelated load never starts playback.
                    if (service.autoStart && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager replaced the playlist old by its expansion: a play waiting for that
     * playlist asks for it again, the load queued behind the manager's save of the expansion.
     */
    static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = running.get();
        if (service != null && old != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoStart && old.id != null && old.id.equals(service.pendingPlaylistId)) {
                        // autoStart and pendingPlaylistId stay set, so the later onPlaylistLoaded
                        // for the same id still starts playback.
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist loaded for a waiting PLAY starts playing at startIndex. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // The mode is also pushed into the current playlist; a playlist set later keeps its own
        // mode until this is called again.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current track comes over the network (a remote file or a live stream), not from the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Milliseconds into the track, -1 when unknown. */
    public int getPosition() {
        // Only Playing and Paused count as prepared, so the player is never asked for its position
        // while Preparing or Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown (not prepared, or a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? player.getDuration() : -1;
        // A zero or negative duration, as a live stream reports, becomes -1.
        return duration > 0 ? duration : -1;
    }

    public String getTrackTitle() {
        return currentItem != null ? titleOf(currentItem) : "";
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // POSITION_CHANGED is broadcast only when the seek reached the player; a seek on an
            // unprepared player is dropped without a broadcast.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /** Resumes a paused track, else plays index (or the current track, or startIndex). */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Resumes only when paused, the index is -1 or the current one, and the playlist's current
        // item is still the loaded track. Example: paused on index 2, a PLAY with index 2 resumes,
        // while a PLAY with index 3 starts index 3 from the beginning.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())
                && AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // An invalid index keeps the current one; if that is invalid too, say -1 on a fresh
        // playlist, startIndex is used.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(startIndex);
        }
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so at most one MediaPlayer exists; late callbacks from
        // it are dropped by the identity checks in onPrepared and onCompletion.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // With no item at the current index, the state becomes Stopped and no error is broadcast.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Assets live under the playlist folder: folder "rock" with url "a.mp3" opens
                // "rock/a.mp3". With a null or empty folder, the url alone is the asset path.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already taken the descriptor's range, so the descriptor is
                // closed before preparing.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(titleOf(currentItem) + ": " + e.getMessage());
            return;
        }
        // TRACK_CHANGED, Preparing and the now-playing text all go out before prepareAsync, so
        // listeners know the new track before onPrepared.
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlaying(titleOf(currentItem));
        // Returns at once; onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that playCurrent has already replaced is ignored.
        if (mediaPlayer == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on by the playlist's repeat and shuffle modes; stops after the last track unless it repeats. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            // When advance(COMPLETED) returns false, for example after the last track with repeat
            // off, the player is stopped and released.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playCurrent();
            } else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        sendError(getString(R.string.audio_error_playing, titleOf(currentItem), what, extra));
        return true;
    }

    private static String titleOf(AudioItem item) {
        // Falls back to the url when the title is null or empty, and to "" when there is no item.
        return item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The state is mirrored into the playlist as well as broadcast.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void sendNowPlaying(String text) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
