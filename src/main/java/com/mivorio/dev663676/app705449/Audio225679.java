/*
 * Shows a playlist in a RecyclerView above a control bar, driving playback through a bound
 * AudioService and download state through a bound AudioCacheService. onStart binds both and
 * registers three local broadcast receivers, and onStop releases them. The playlist either arrives
 * asynchronously from Audio225679_PlaylistManager, which loads a saved JSON file or else expands
 * the resource arrays, or is built at once from those arrays. The connection callbacks, the
 * receivers and refreshPlaylistView share the playlist field, the service references and the
 * one-shot autoPlayTrack and resumePlayback flags. Shuffle and repeat modes persist in a named
 * preferences file, and ringtone actions pass through write-settings and storage permission steps.
 */
package com.mivorio.dev663676.app705449;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen with playback controls. It binds to AudioService for playback and listens for
 * local broadcasts from the audio service, the playlist manager and the ringtone service. The
 * playlist is loaded or expanded by Audio225679_PlaylistManager when it is expandable, and is
 * otherwise built directly from resource arrays.
 */
public class Audio225679  extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener{

    /**
     * The list view and its layout manager are created in onCreate. refreshPlaylistView attaches
     * the adapter on its first call, and the layout manager supplies the row position that
     * savePlaybackState stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the application name resource has not been looked up yet. onCreate fills it from
     * AppInfo, and the share actions use it for the fallback message when no track can be
     * described.
     */
    int appNameId = -1;
    /**
     * The list this screen shows. The playlist manager broadcasts replace it wholesale. When both
     * sides describe the same playlist, onServiceConnected swaps in the service's own instance, so
     * the activity and the service then share one object and its current index.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first of refreshPlaylistView and onServiceConnected to run with both a
     * playlist and a bound service may start track 0. That code clears the flag whether or not it
     * plays.
     */
    private boolean resumePlayback;
    /**
     * One Toast is kept and only its text is replaced, so a quick run of shuffle or repeat changes
     * updates a single message instead of stacking several.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * iconColor paints active controls and text, and tintColor paints the shuffle and repeat
     * indicators in their off state. Both keep these defaults until applyThemeColors recomputes
     * them from the toolbar theme or the swatch text color.
     */
    private int iconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart checks both, so it does not bind again while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the track arrays go through the playlist manager. It is decided in onCreate or
     * restored from saved state, and it controls whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The refresh action item exists only after onCreateOptionsMenu, and only when
     * needRefreshAction is set. progressPending remembers a progress request made before then, so
     * onCreateOptionsMenu can replay it. Both flags survive recreation through the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation, and
     * while it is set onCreate asks the playlist manager for a load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * These switches gate the context menu entries and the share action. All start enabled, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the cache service connects and used directly by the context menu actions. When it
     * is null, those actions fall back to starting AudioCacheService with an intent. cacheBound
     * mirrors the bind request made in onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Asks the playlist manager service to load Audio225679_playlist.json, passing maxAge as the
     * maximum age extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistWithin(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.LOAD", null, this, Audio225679_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225679_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist object without resource data, carrying the current shuffle and repeat
     * modes and the class name as its id, and places it in the manager's static slot. It then asks
     * the manager to fill it from the four resource arrays and save the result. The progress
     * started here stops on PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225679_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio225679/playlist_705449_663676_225679";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The slot is filled before startService, so the playlist is already in place when the
        // manager handles the EXPAND intent.
        Audio225679_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225679_track_files);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225679_track_titles);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225679_track_descriptions);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225679_track_types);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225679_playlist.json");
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Brings the list view in line with the playlist field, then reconciles cache state and
     * restores the last saved scroll row. Its tail consumes the one-shot autoPlayTrack or
     * resumePlayback request only when both the playlist and the service are present; otherwise
     * the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and reused afterwards, so later playlist
        // changes only swap its data.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225679);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every playlist change restarts the cache sync, so download and playback markers are
        // recomputed for the new rows.
        syncCache();

        // The row index lives in the activity's own preferences, written by savePlaybackState. The
        // shuffle and repeat modes use the named file from getPrefs instead.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // No explicit track was requested. A resume starts track 0 only when the service is
            // preparing, or when it is paused on a different playlist. If the service is playing,
            // stopped, or paused on this list, the flag is just cleared. Example: the service is
            // paused on another screen's list and resumePlayback is true, so playTrack(0) runs.
            if (autoPlayTrack < 0) {
                if (!resumePlayback) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isPreparing()) {
                    if (!audioService.isPaused() || same) {
                        resumePlayback = false;
                        return;
                    }
                }
                playTrack(0);
                resumePlayback = false;
                return;
            }
            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
            // The explicit track starts when the service is idle, preparing, or paused on another
            // list. autoPlayTrack is cleared either way, so an intent's request acts once.
            if (!audioService.hasTrack() || audioService.isPreparing() || (audioService.isPaused() && !same)) {
                // Example: autoPlayTrack is 3 from the launching intent and the service is idle,
                // so track 3 plays. If the service were playing another list, nothing would start,
                // and the request would still be dropped below.
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            resumePlayback = false;
        }
    }

    /**
     * Shuffle and repeat choices live in this named preferences file under PLAYLIST_MODE and
     * REPEAT_MODE. setShuffleMode and setRepeatMode write them with commit.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev663676.app705449.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the persisted repeat mode by enum name and defaults to OFF when none is stored.
     * Enum.valueOf never returns null, so the fallback chain below is reached only when getPrefs
     * yields null. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Uses the same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL. The
     * playlist, service and constant fallbacks apply only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, persists the choice, and shows toastText when it is non-empty. Turning shuffle on
     * reorders the activity list. The service list is reordered only when there is no activity
     * list, or when matchesPlaylist, checked after the activity list was reshuffled, reports that
     * the two differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServiceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !audioServiceList.matchesPlaylist(playlist) : true;
                if (needsShuffle) {
                    audioServiceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value. Its boolean result is not checked.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and paints it with iconColor. SEQUENTIAL and any other
     * value reset the shuffle drawable and paint it with tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up painted with
     * iconColor, while OFF and any other value get the plain repeat drawable with tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.getColorAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators come from the persisted preferences, not from the playlist object, so they
     * match the radio items that onPrepareOptionsMenu checks.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist, then updates
     * the indicator and persists it. toastText is shown only when non-empty, and the options menu
     * callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row under listIndex in the activity's own preferences, along
     * with the playlist's playback state name and current index. It runs on every onPause and
     * before a refresh. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list. It is stored as 0, so refreshPlaylistView scrolls to the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This only compares playlists. It is true whenever the bound service holds the same playlist
     * as this screen, by isSamePlaylist, whether that list is playing, paused or stopped; it is
     * false with no service or no playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when
     * isPlaying is true and the service holds this screen's playlist. The buttons are looked up on
     * first use while the fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes index current on the activity's playlist, hands that playlist to the service, and
     * sends the service's play action with the index. Nothing is sent when the adapter has no item
     * at index or no service is bound, although the current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next refreshPlaybackControls call setTrackTitle again,
            // because that method only writes the title when titleView is null.
            titleView = null;

            // When no connection is bound, the same play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls once it arrives. Otherwise the controls
            // are refreshed here at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * The adapter calls this for a tapped row. Negative indexes are ignored, and any other index
     * is played through playTrack.
     */
    @Override
    public final void onItemSelected(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Hands the current playlist to the manager's static slot and asks the manager to write
     * Audio225679_playlist.json. It is called after a load and from onStop, and
     * PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.SAVE", null, this, Audio225679_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225679_playlist.json");
        Audio225679_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view while a playlist expansion runs. Before the options
     * menu exists, only progressPending is set, and onCreateOptionsMenu calls back here once the
     * item is found.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and always clears progressPending, so a
     * progress request that never reached the menu is dropped too.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    // Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick uses blinkOn and then flips it, so successive ticks alternate the label
        // between visible and invisible. Ticks do nothing while the label has not been looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The sound request waiting on a permission step, held as a REQUEST_SET_* code and a track
     * index; -1 in both means nothing is pending. setSoundWithPermission and requestWriteSettings
     * set them. The dialogs, onActivityResult and onRequestPermissionsResult clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from task callbacks run on the main thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is a
     * one-shot request that refreshPlaylistView or onServiceConnected consumes.
     */
    private int autoPlayTrack = -1;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, so it is not left hidden at an invisible tick.
     * Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the current time label back to zero. The Stopped state of
     * AudioServiceReceiver uses it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and an
     * action as its group id, which is how onContextItemSelected recovers both. An invalid index
     * leaves the menu empty.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        // A null item gets the generic header and no track info entry. The set-as, share and play
        // entries below are still added for it.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_GET_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone also requires a phone radio; notification and alarm sounds do not.
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(MENU_GROUP_SET_AS_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_ALARM, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

        // The cache and playback groups, each where onContextItemSelected can act on it.
        CacheItem cacheItem = item != null && audioCacheService != null && audioCacheService.hasItem(item.url) ? audioCacheService.getItem(item.url) : null;
        // A row counts as downloaded only when the cache has an entry for its url and the cache
        // service confirms the file. Download entries are offered for playable, non-live items
        // that are not yet downloaded. Cancel appears while the entry is QUEUED or DOWNLOADING,
        // and delete appears only for downloaded rows.
        boolean downloaded = cacheItem != null && audioCacheService.isDownloaded(item.url);
        if (item != null && item.isPlayable() && !item.source.isLive() && !downloaded) {
            menu.add(MENU_GROUP_PLAY_AND_DOWNLOAD, itemIndex, Menu.NONE, R.string.audio_context_menu_play_and_download);
            menu.add(MENU_GROUP_DOWNLOAD, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
            menu.add(MENU_GROUP_CANCEL, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        menu.add(MENU_GROUP_PLAY, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
        // Pause and stop appear only when the service holds this playlist and the row is
        // available. Reset needs a bound service plus either a cache entry or this playlist loaded
        // in the service.
        if (isPlayingCurrentPlaylist() && playlist.isAvailable(itemIndex)) {
            menu.add(MENU_GROUP_PAUSE, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(MENU_GROUP_STOP, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (audioService != null && (cacheItem != null || isPlayingCurrentPlaylist())) {
            menu.add(MENU_GROUP_RESET, itemIndex, Menu.NONE, R.string.audio_context_menu_reset);
        }
        if (downloaded) {
            menu.add(MENU_GROUP_DELETE, itemIndex, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls, starts
     * the paused-time blink when the service is paused, reconciles playlists, serves any pending
     * play request, and finally redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackControls();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service list that isSamePlaylist with ours is adopted, so both sides
                // share one object and its current index. An empty or missing service list
                // receives ours instead. A non-empty list for another playlist is left alone here.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit autoPlayTrack wins over resumePlayback. Either request goes through
                // playTrack, which hands this playlist to the service, so a request served here
                // moves the service off another screen's list. Both flags are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it calls mergeCacheFile with the shared
     * audio_cache.dat name, then sets this screen's own cache filename, and then runs a cache sync
     * so the rows show download state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio225679_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * Background pass that reconciles the cache entry of each playlist row with the files on
     * storage. When AudioService is bound, it also reconciles them with the service's playback
     * state. It returns a Boolean saying whether any entry changed, and onPostExecute redraws the
     * list only in that case. The loops check isCancelled, so a replaced task stops early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio225679 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean needSync = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = ConnectivityUtil.isStorageReady();
                boolean downloadAllowed = ConnectivityUtil.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds a different playlist, rows are compared against
                    // AudioItem.empty() instead. The same flag in the checks below then keeps any
                    // row from being treated as the current one.
                    AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    needSync = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An offline entry is marked not downloaded when its file is
                                // missing or storage is not ready. Example: storage is mounted but
                                // the cached path was deleted, so setDownloaded(url, false) runs
                                // and a redraw is requested.
                                if (cacheItem.offline) {
                                    if (!(storageReady && activity.hasCachedFile(cacheItem.path))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needSync = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needSync = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading only when ConnectivityUtil
                                // allows downloads and the item is playable and not live. An entry
                                // marked PLAYING or STREAMING for a track that is not the
                                // service's current item is set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!same || !isSameItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    needSync = true;
                                }
                            }
                            // The service's current row mirrors the service state: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. In any other
                            // state the row is skipped with continue, so this step changes nothing
                            // for it.
                            if (same && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                needSync = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run. Offline entries with a
                    // present file are skipped, and the others are marked not downloaded.
                    // Non-offline entries other than DOWNLOADED are skipped, and DOWNLOADED ones
                    // are confirmed or reset to NONE. Queued downloads are not started on this
                    // path.
                    int len = activity.playlist.size();
                    needSync = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.offline) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.hasCachedFile(cacheItem.path)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needSync = true;
                            }
                        }
                    }
                }
            }

            return needSync;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object flag) {
            // The flag is the Boolean from doInBackground. The redraw is skipped when the task was
            // cancelled, when nothing changed, or when the list view is gone.
            Boolean needSync = (Boolean) flag;
            if (!isCancelled() && needSync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    // Runs a fresh CacheSyncTask, when the cache service connects and after the playlist changes.
    private void syncCache() {
        // The previous task is cancelled before a new one starts. AsyncTask calls onCancelled
        // instead of onPostExecute for a cancelled task, so a pass still running when it is
        // replaced does not redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    private TextView titleView;

    /**
     * Progress loop. It copies the service position into the seek bar and time label, then reposts
     * itself after 1000 ms while the service is playing. Once playback stops, the loop ends on its
     * own until refreshPlaybackControls posts it again. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Looks the label up on first use and writes it only when the view exists, so calls made
     * before the controls are inflated do nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no_track string by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to AudioService broadcasts and ignores all of them unless the service holds this
     * screen's playlist, which includes having no bound service. STATE_CHANGED parses the state by
     * enum name and updates the title, buttons, seek bar and blinking, then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        // Preparing takes the title from the service, shows pause at once, stops
                        // blinking, and zeroes the seek bar and time label.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // On Stopped the title is blanked, unless it already shows the no_track text,
                    // in which case that text stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-runs refreshPlaybackControls, which sets the seek bar's max
                        // and position and posts the progress loop.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position but shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast is applied directly. It has no effect until the seek bar
                // has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev663676.app705449.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Otherwise, while the service reports
                // Stopped, the title is blanked unless it currently shows no_track. Example: the
                // service is stopped, statusText is "Song A", and "Song B" arrives, so the title
                // becomes empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR reaches this block; TRACK_CHANGED is received but needs no action. A
            // non-null error message replaces the track title.
            if (!"com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev663676.app705449.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Derives iconColor and tintColor and paints the control bar with them. A newAccentColor of
     * -1, which is also the int value of opaque white, means resolve the toolbar theme's text
     * color instead; if the theme attribute does not resolve, iconColor keeps its previous value.
     * tintColor starts as iconColor and is replaced by the theme's tint when the theme resolves.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor == -1) {
            int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                newAccentColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.resolveTheme(this, themeRes));
                iconColor = newAccentColor;
            }
        } else {
            iconColor = newAccentColor;
        }

        tintColor = iconColor;
        int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeAttributes.getTintColor(ThemeAttributes.resolveTheme(this, themeRes), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with tintColor here. updateModeIcons or the set*Mode methods
        // repaint an active mode with iconColor.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev663676.app705449.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the persisted shuffle and repeat modes over whatever came with it, and
     * redraw. LOADED also saves. NOT_LOADED falls back to expandPlaylist, and ERROR stops the
     * refresh progress for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, because it compares the
                // service list with the old playlist. The service is switched to the new list only
                // when it had none or was holding this screen's previous list.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio225679_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving right after a load rewrites the file with the modes just applied; the
                    // PLAYLIST_SAVED reply is ignored.
                    savePlaylist();
                    // updateServicePlaylist can be true only when audioService was non-null above,
                    // so the calls here have a service.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackControls();
                    // A restored list whose track is paused in the service shows the blinking time
                    // label straight away.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as for LOADED, but with no save here, since the expand request asked
            // the manager to save after expanding. Progress stops even when the manager's slot is
            // empty.
            if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio225679_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }

            // Only ERROR enters, since PLAYLIST_SAVED needs no action. Only ERROR_EXPANDING stops
            // the refresh progress, and a missing STATUS extra is ignored. A status name that is
            // not a PlaylistStatus constant makes valueOf throw.
            if (!"com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Static, so all instances share one checker, which isParentReachable asks about this
     * activity.
     */
    private static MivorioActivity.ActivityChecker activityHelper = new MivorioActivity.ActivityChecker();
    private static boolean enabled = true;

    /**
     * Re-finds the seek bar and makes it reflect the service. It is disabled when no service is
     * bound or the service holds another playlist. Otherwise it gets the track duration as its
     * max, the current position, both time labels, a running progress loop while playing, and a
     * listener that seeks. It ends by syncing the play and pause buttons.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null) {
                setTrackTitle(audioService.getTrackTitle());
            }

            int position = audioService.getPosition();
            // A position of -1 is shown as progress 0 and 0:00, and a duration of -1 gives a total
            // of 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Each call made while playing posts another progress tick. The loop then reposts
            // itself only while the service keeps playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the service still holds this playlist. The
                // label follows the thumb even when no seek is sent.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * list is neither isEqualTo the playlist field nor the same playlist as newPlaylist, it
     * returns without touching the service. For the same playlist, it locates the playing track in
     * newPlaylist, sets that index and copies the service's playback state.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when newPlaylist holds the service's
                    // current item at that index. Otherwise the item is searched for as an item,
                    // then by its url. Example: the service is at index 4, but in newPlaylist the
                    // playing track sits at 7, so indexOf returns 7 and that index is set.
                    if (newIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1, from a track missing from newPlaylist or from no current
                    // track, leaves the current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied whenever the service had a list, including the
                // isEqualTo case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no list and after the index was matched.
            // startIndex is reset to 0 either way.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text, creates the shared Toast once, and replaces its text each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Yes and no share one click listener, which tells them apart by its which argument.
     * Cancelling with back goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225679_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared ActivityChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A barColor of -1 leaves the control bar background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's text color feeds applyThemeColors, and a textColor of -1 makes it fall back
        // to the toolbar theme.
        applyThemeColors(textColor);
    }

    /**
     * Inflates the control bar, wires the buttons, prepares the list, restores saved state, and
     * reads the auto-play request. It then either requests the playlist from the manager or builds
     * it at once. Binding and receiver registration happen in onStart, so manager replies are
     * handled once onStart has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio225679_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of overriding it.
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout of itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a track info request was in progress at save time. Like showingTrackInfo, it
        // forces a maximum age of 0 for the load below.
        boolean trackInfoPending = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        // These keys mirror onSaveInstanceState, and a restored statusText is written to the title
        // at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no AutoPlayTrack extra, meaning nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;


        // When the manager is already loading or expanding, no new request is made, and its reply
        // is handled once onStart registers the receiver. On a fresh start expandability is
        // computed here; after recreation it comes from the saved state.
        boolean loading = Audio225679_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225679_track_types, R.array.Audio225679_track_files);

            // The playlist is expandable, so the list comes back through the manager as a load,
            // with expansion as the fallback. The refresh action is enabled only on this path.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes 86400000 ms, which is 24 hours, and 0 is passed
                // with the track info dialog showing or a request pending.
                long maxAge = showingTrackInfo || trackInfoPending ? 0 : 86400000L;
                loadPlaylistWithin(maxAge);
            } else {
                // Otherwise the list is built synchronously from the resource arrays.
                // The playlist manager is not involved, and the refresh action stays off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio225679/playlist_705449_663676_225679";
                Playlist.PlaylistExpander built = expander
                        .withResources(this, R.array.Audio225679_track_files, R.array.Audio225679_track_titles, R.array.Audio225679_track_descriptions, R.array.Audio225679_track_types);
                built.expandMode = Playlist.ExpandMode.AUTOMATIC;
                built.shuffleMode = getShuffleMode();
                built.repeatMode = getRepeatMode();
                built.playlistId = getClass().getName();

                // refreshPlaylistView runs here before any service is bound, so a pending play
                // request waits for onServiceConnected.
                playlist = built.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225679_track_types, R.array.Audio225679_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress; before the menu exists this only
            // sets progressPending.
            if (Audio225679_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Paints the controls from the toolbar theme; onToolbarSwatchReady repaints them with
        // swatch colors when it is called.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * When enabled, share is pinned to the action bar with its icon; otherwise it is removed. The
     * refresh item stays only when needRefreshAction is set, and a progress request made before
     * the menu existed is replayed now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the persisted modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL maps to the on item, and any repeat mode other than ONE_TRACK and
     * ALL_TRACKS maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null or empty name counts as absent. Otherwise the name is resolved through the cache
     * service to a path, which is checked on storage. In this class only the sync task calls it,
     * on its background thread.
     */
    private boolean hasCachedFile(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFile(filename)).exists();
    }

    /**
     * Acts on a context menu choice. The item id is the row index and the group id is the action,
     * both set in populateContextMenu. An id of -1 and unknown groups go to the base class.
     * Handled groups return true, including those that break out after doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        boolean needsRefresh = false;

        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent serviceIntent;
        Intent downloadIntent;
        switch (groupId) {
            // The info lookup is asynchronous. pendingTrack is set first, and showing the progress
            // dialog then makes onPrepareDialog start the matching task.
            case MENU_GROUP_GET_INFO:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrack = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_SET_AS_RINGTONE:
                // Each sound type first needs the write-settings permission. With it granted, the
                // storage permission step follows; otherwise the write-settings explanation is
                // shown and the flow resumes in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, itemId);
                        return true;
                    }

                    requestWriteSettings(REQUEST_SET_RINGTONE, itemId);
                    return true;
                }
                break;

            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        return true;
                    }

                    requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    return true;
                }
                break;

            case MENU_GROUP_SET_AS_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        return true;
                    }

                    requestWriteSettings(REQUEST_SET_ALARM_SOUND, itemId);
                    return true;
                }
                break;

            // Shares a text description of the row's track. Failures show a toast and still return
            // true.
            case MENU_GROUP_SHARE:
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String trackDescription = describeTrack(item);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Queues a download that starts playback when it finishes. The play intent carries the
            // row index, playlist id, manager prefix, title and a pending reload of the saved
            // playlist, and it is wrapped in a PendingIntent for the cache service to fire.
            case MENU_GROUP_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isPlayable() && !item.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from NotificationIds. With
                        // flags 0, getService returns an existing PendingIntent when the request
                        // code matches and the intents are equal apart from extras, so a shared
                        // code would reuse an earlier track's play intent.
                        int requestCode = NotificationIds.nextId();
                        Playlist localPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev663676.app705449.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_MANAGER_PREFIX", Audio225679_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev663676.app705449.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio225679_PlaylistManager.createLoadIntent(this, "Audio225679_playlist.json");
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With no PendingIntent the download is not queued and only a toast is
                        // shown.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly. Otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY set, which starts
                        // AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.url, false, true, playPendingIntent);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Plain download without autoplay, with the same bound-service or intent fallback.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null && item.isPlayable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url);
                            return true;
                        }
                        downloadIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_ACTION:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop are rechecked here against the live service, since playback may have
            // moved to another list after the menu was built.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;

            // Clears the row's stored progress in the cache. When this playlist is in the service,
            // it also seeks the current playback to 0. The list is redrawn when anything changed
            // and an adapter exists.
            case MENU_GROUP_RESET:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", item.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then checks the storage permission. When a rationale is due, a confirm
     * dialog asks first, and its positive button requests the permission under pendingRequestCode;
     * otherwise the request is made at once. Both routes finish in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225679.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // With the permission already held, the sound is set now and the pending request cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands one track to SetRingtoneService after checking that external storage is mounted, a
     * playlist exists, the index is valid and the track is not a live stream. A plain ringtone
     * also needs a phone radio. Each failed check shows its own toast and stops.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            if (!item.source.isLive()) {
                // Notification and alarm sounds skip the radio check.
                if (hasPhoneRadio() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RINGTONE_TYPE_* values map to names. Any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the request and explains why the write-settings permission is needed. Yes opens the
     * system write-settings screen for this package, and the answer arrives in onActivityResult
     * under REQUEST_WRITE_SETTINGS with the pending fields still set. No and cancel clear them.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app705449"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Before API 23 this permission is granted at install, so only newer systems are asked through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Handles control bar clicks. Play hands the playlist to the service and plays its current
     * index. Prev and next go through the service when it holds this playlist; otherwise they only
     * move the list's current index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent serviceIntent;
        int trackIndex;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                serviceIntent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: at ONE_TRACK a
            // tap selects ALL_TRACKS and shows repeating_all_songs.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog can fill it each time, and OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog stops the running task and removes the dialog so the next
     * request builds a new one; it does nothing when no task is set.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills a dialog just before it is shown. For track info, each optional section is hidden when
     * its text is empty, and the description restores the saved scroll. For the progress dialog,
     * it starts the lookup task that matches pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // A section's heading, divider and text are shown or hidden together, and a null view
            // is skipped. The album, year, server and description sections below follow the same
            // pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; before layout there is no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get a MetadataTask unless their url is the one in lastBadHtml, in which
            // case basic info is posted instead. Assets are read through an AssetFileDescriptor,
            // and other items use ShoutcastTask. With no pendingTrack an error runnable is posted.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isLive()) {
                    if (hasNewHtml(item.url)) {
                        pendingTrack = item;
                        MetadataTask task = new MetadataTask(new TrackMetadataCallback(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // Posted rather than run directly, so it runs after this onPrepareDialog call
                    // returns.
                    uiHandler.post(new BasicTrackInfoRunnable(this, item));
                    return;
                }

                pendingTrack = item;
                TrackInfoCallback listener = new AudioLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and url a.mp3 open music/a.mp3, while a null or
                        // empty folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }

                ShoutcastTask task = new ShoutcastTask(listener);
                currentTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Binds AudioService with the START action, binds AudioCacheService, and registers the three
     * receivers, each only if not already done. It ends with refreshPlaybackControls, which uses
     * any earlier service reference; the connection callback refreshes again once connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev663676.app705449.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns whether binding was requested, so cacheBound is already true
            // before onServiceConnected runs, and onStop unbinds even if the connection never
            // arrived.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop nulls each receiver after unregistering it, so these checks register each one
        // once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app705449.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The row position and playback state are saved on every pause, before any onStop work.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task, unbinds both services, unregisters the receivers, and forgets the
     * cached views and refresh progress, all of which onStart sets up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio225679_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the views makes later lookups find them again, and refreshPlaybackControls in
        // onStart re-finds the seek bar.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info lookup is cancelled, and the pending track and service reference are
        // dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists react. A stored manager status of EXPANDED triggers a fresh expansion,
     * SAVED triggers a load no older than 86400000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio225679_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithin(86400000L);
            }
        }
    }

    /**
     * True for a non-null url that differs from the url in lastBadHtml; a null url gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Saves the track info request and fields and the refresh flags, and onCreate reads the same
     * keys back. The dialog's scroll offset is written only while the dialog is showing, so
     * otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * The track whose info is being fetched, saved as a parcelable across recreation. onCreate
     * treats a restored one as a pending request.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Receives a finished info lookup. It clears the request fields at once and posts the dialog
     * work to uiHandler, so the dialog is updated on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a freshly built one from onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With metadata other than the shared empty instance, the title gains the server name after a
     * blank line, and the server section lists status, current and total listeners, peak, maximum
     * and bitrate on separate lines. Without metadata that section is empty. Artist, album and
     * year are blanked, which hides those sections.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata metadata) {
        String metaDataDisplay;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title Morning and server name Station give Morning, a blank line, then
            // Station, joined with the platform line separator.
            trackInfoTitle = metadata.getServerName().length() > 0
                    ? item.title + separator + separator + metadata.getServerName() : item.title;

            // Any non-zero online value reads as online.
            String statusLabel = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            metaDataDisplay = statusLabel + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitrate;
        } else {
            trackInfoTitle = item.title;
            metaDataDisplay = "";
        }

        trackInfoShoutcast = metaDataDisplay;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the finished request and empties the fields, so the track-info callbacks fill them
     * afresh and the dialog opens at its top.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrack = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = null;
        trackInfoShoutcast = trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Text for the track info dialog, saved and restored across recreation. An empty or null value
     * hides that section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the permission is read again with
        // canWriteSettings rather than taken from resultCode. If it is now allowed and a request
        // is pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty result array counts as denied. The pending fields are cleared afterwards for every
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // Example: grantResults holding one GRANTED entry for code 2 sets the track at
                // pendingTrackIndex as the notification sound.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles options menu actions. Refresh saves the list position and re-expands the playlist.
     * The shuffle items apply their mode but report unhandled, so the base class also receives
     * them, and the repeat items need a playlist. Share builds a message from the service's track,
     * else from the playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Shows the no_current_track message without consulting the playlist or the service.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String shareMessage = "";
                // The service's title is used unless it equals the no_track text, and the current
                // item's url is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither the service nor the playlist produced
                // any text.
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds a listening_to message for one item. A title is followed by any of artist, album and
     * year in parentheses, separated by commas, and then by the url when present. With no title
     * only the url is used. Example: title Song, artist A, year 1999 and url u give Song (A, 1999)
     * u inside the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                message = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Request codes 1 to 3 serve both as permission request codes and as values of
     * pendingRequestCode, and 50 marks the write-settings screen result.
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The RingtoneManager type passed to SetRingtoneService and mapped to a name by
     * getSoundTypeName.
     */
    private final static int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private final static int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private final static int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids carry the action, since the item id holds the row index, so the
     * groups must stay distinct from each other. ACTION is handled the same as PLAY.
     */
    private final static int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_ACTION = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private final static int MENU_GROUP_SET_AS_RINGTONE = 1;
    private final static int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_AS_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_GET_INFO = 6;
}
