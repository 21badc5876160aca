/*
 * Coordinates three asynchronous sources around one Playlist field: the playlist manager's
 * broadcasts, the bound AudioService and the bound AudioCacheService. onStart binds both services
 * and registers the receivers; onStop saves, unbinds and unregisters. Every use of the playlist
 * and the service references checks them for null, because any of them may still be missing. Once
 * both a playlist and a service exist, the playlist is reconciled with the service's own, and from
 * then on isPlayingCurrentPlaylist gates most control updates. Track info and sound setting are
 * multi-step flows whose state lives in fields, so that dialogs and system callbacks can finish
 * them later.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * Screen for one audio playlist. It lists the tracks, drives AudioService through intents and a
 * bound connection, and offers per-track actions: set as ringtone, notification or alarm sound,
 * share, track info and caching. Loading, expanding and saving the playlist run in
 * Audio225683_PlaylistManager, which reports back through local broadcasts.
 */
public class Audio225683 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved under
     * StatusText. The Stopped state and NOW_PLAYING_TEXT_CHANGED compare it with the no_track
     * string before blanking the title.
     */
    private String statusText;

    /**
     * At most one cache task is referenced: syncCache cancels the old one before starting a new
     * one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. onPrepareDialog applies it through a post,
     * and showTrackInfo and clearTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. They are package-private so the callback and
     * runnable classes can set them before showDialog(2). They are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshPlaylistView scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It keeps its value
     * after onStop unbinds, so a non-null value does not tell whether the service is currently
     * bound; serviceBound does.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection comes up. While it is null, the download and delete actions
     * send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    /**
     * -1 until onCreate stores the label's resource id. AppInfo.getName resolves it when a share
     * falls back to the app name.
     */
    int appNameId = -1;

    /**
     * Holds 1, 2 or 3 while a ringtone, notification or alarm request waits for a permission; -1
     * when nothing waits.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist index of the waiting track; -1 when nothing waits.
     */
    private int pendingTrackIndex = -1;

    /**
     * The playlist on screen. onServiceConnected may swap in the service's equal instance, and the
     * LOADED and EXPANDED broadcasts replace it with the manager's shared playlist.
     */
    private Playlist playlist;


    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private TextView trackTitleView;

    /**
     * applyTheme overwrites both colors from the toolbar theme or a toolbar swatch. onColor paints
     * the active controls, and tintColor paints inactive indicators.
     */
    private int onColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    // Seek bar
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blinker and the state handlers touch it only
     * once it has been found.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;
    /**
     * serviceBinding is set when a bind is requested and is reset together with serviceBound in
     * onStop. onStart binds only when both are false, so a pending connection is not requested
     * twice.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService accepts the request, not from onServiceConnected, so onStop
     * also unbinds a cache connection that is still pending.
     */
    private boolean cacheBound;
    private boolean serviceBinding = false;

    /**
     * True while dialog 2 should show info. The dialog's OK button and cancel clear it,
     * onPrepareDialog fills the view only while it is true, and it is saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Holds the running track info loader. The progress dialog's cancel and onDestroy cancel it;
     * showTrackInfo and clearTrackInfo forget it.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched; it is non-null while progress dialog 3 is open.
     */
    AudioItem pendingItem;
    /**
     * URL of the last live stream whose metadata request failed with STATUS_NO_STATUS_LINE or
     * STATUS_UNREACHABLE. hasNewBadHtml compares against it so that this stream goes straight to
     * the info dialog without stats. It survives recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays hold sources the manager must expand. It selects the load path in
     * onCreate and gates the save in onStop and the refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True puts share on the action bar with an icon; false removes share from the menu.
     */
    private boolean shareOnActionBar = true;

    /**
     * Switches for the ringtone, notification, alarm and share entries. populateContextMenu adds
     * an entry, and onContextItemSelected acts on it, only while its switch is true.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * When true, the next service connection or playlist refresh starts track 0. onCreate resets
     * it to false, and so does each auto play.
     */
    private boolean autoPlayPending;
    /**
     * Set from the AutoPlayTrack launch extra; -1 means no track was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * The visibility the blinker applies next; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * The refresh item while the menu has one. It is null before the menu is built or after the
     * item was removed, and then the animation calls fall back to progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was asked for before refreshMenuItem existed; it is saved
     * as StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this one,
     * fills the controls and runs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to ServiceBinder only succeeds when the service runs in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is not cleared here; it is reset together with serviceBound in
            // onStop.
            serviceBound = true;

            // Fill the seek bar from the service right away, before any state broadcast arrives.
            refreshSeekBar();

            // A paused player starts the time blink right away, as a Paused broadcast would.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Without a playlist yet, for example while the manager is still loading, nothing is
            // handed over here. The LOADED and EXPANDED branches of PlaylistManagerReceiver hand
            // it over later.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no tracks gets this activity's playlist, but only loaded.
                    // Play on load stays off, so binding never starts audio by itself.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // When the service already holds an equal playlist, its instance replaces
                        // the local one, so the current index and playback state are shared
                        // instead of kept twice. A different playlist in the service is left
                        // alone.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;

                            audioService.setAutoStart(false);

                            // The adapter switches to the service's instance, so the highlighted
                            // row follows the service's current index.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit AutoPlayTrack from the launch intent wins over autoPlayPending.
                    // Both are cleared so auto play happens at most once.
                    if (autoPlayTrack >= 0) {
                        // serviceBound is already true at this point, so playTrack refreshes the
                        // seek bar instead of binding again.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the stored modes, which may differ from those of the service's
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, which this screen uses for per-track download and playback
     * status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // mergeCacheFile is called with the shared file name before setCacheFilename switches
            // the service to this screen's file. syncCache then brings the entries in line with
            // the playlist.
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.setCacheFilename("Audio225683_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        // Each tick flips the current time between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * getPrefs returns null, since getString already falls back to OFF. valueOf throws
     * IllegalArgumentException if the stored name is no longer a RepeatMode constant, so renaming
     * constants breaks saved preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode: stored PLAYLIST_MODE first, SEQUENTIAL by default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. The base playlist is set
     * on the manager before the intent is sent, and SAVE_AFTER_EXPANDING asks for the result to be
     * written to Audio225683_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        // The explicit component sends the request to the manager, and the EXPAND action string
        // tells it which job to run.
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio225683_PlaylistManager.class);

        // The base carries the storage key, the stored modes and this class's name as playlist id,
        // the same values that the direct build in onCreate uses.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio225683/playlist_705449_663676_225683";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Playlist base = playlistExpander.build();

        // The base goes through the manager's static holder, because the intent carries only
        // resource ids, a file name and a flag.
        Audio225683_PlaylistManager.setSharedPlaylist(base);

        // The four arrays are passed as resource ids for the manager to read.
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio225683_track_files);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio225683_track_titles);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225683_track_descriptions);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio225683_track_types);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME",
                "Audio225683_playlist.json");

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // If the menu is not built yet, this only sets progressPending.
        startRefreshAnimation();
    }

    /**
     * maxAgeMilliSecs is passed through as MAX_AGE_MILLISECS. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // onCreate passes either 0 or one day as the age limit, and onRestart passes one day.
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.action.LOAD", null,
                this, Audio225683_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME",
                "Audio225683_playlist.json");

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    private void savePlaylist() {
        // The SAVE action uses the same file name that loadPlaylist and expandPlaylist use, so the
        // next load reads what this writes.
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.action.SAVE", null,
                this, Audio225683_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME",
                "Audio225683_playlist.json");

        // The playlist reaches the manager through its static setter, which runs before
        // startService.
        Audio225683_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs PlaylistCacheTask over the current playlist, after cancelling one still running. Without
     * a bound cache service the task finds nothing to do.
     */
    private void syncCache() {
        // cancel(true) may interrupt the old task's thread. Its loop also stops once isCancelled
        // is true, and a cancelled task does not redraw the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A defaultColor of -1 means take the text color of the toolbar theme; any other value is used
     * as the main control color. tintColor is the theme's contrast color for onColor and marks the
     * inactive shuffle and repeat indicators.
     */
    private void applyTheme(int defaultColor) {
        if (defaultColor == -1) {
            // When the toolbar theme attribute does not resolve, onColor keeps its previous value.
            int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                int toolbarTextColor = ThemeAttributes.getToolbarTextColor(ThemeAttributes.resolveTheme(this, themeRes));

                onColor = toolbarTextColor;
            }
        }
        else {
            onColor = defaultColor;
        }

        tintColor = onColor;
        // The theme is resolved again here so both branches share it; without a toolbar theme,
        // tintColor stays equal to onColor.
        int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeAttributes.getTintColor(ThemeAttributes.resolveTheme(this, themeRes), onColor);
        }

        // Play, pause, prev, next, the title and both times take onColor. The shuffle and repeat
        // indicators take tintColor until updateShuffleIcon and updateRepeatIcon adjust them per
        // mode.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(onColor);
        }

        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(onColor);
        }

        ImageView btnImageView = (ImageView) findViewById(R.id.prev);
        if (btnImageView != null) {
            btnImageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.next);
        if (btnImageView != null) {
            btnImageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnImageView != null) {
            btnImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        btnImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnImageView != null) {
            btnImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(onColor);
        }
    }

    /**
     * Builds the title with artist, album and year in parentheses, each only when non-empty.
     * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)".
     * An item for which showsUrl is true gets a space and its URL appended. Without a title, the
     * URL alone is used. The result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                label = title;
                if (track.hasUrl()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.url;
                }
            }
            else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    label = track.url;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Below that there is no runtime check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * This is the first step for setting a track as ringtone (1), notification sound (2) or alarm
     * sound (3). permissionRequest doubles as the permission request code, and track is the
     * playlist index. Both are parked in fields so onRequestPermissionsResult and onActivityResult
     * can finish the job, and every end of the flow sets them back to -1.
     */
    private void requestSoundPermission(final int permissionRequest, final int track) {
        // Captured so the listeners below read and clear this activity's parked fields.
        final Audio225683 activityRef = this;

        // Parked before any branch, so that the rationale dialog, onRequestPermissionsResult and
        // onActivityResult all find the same request.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = track;

        // WRITE_EXTERNAL_STORAGE is the one permission checked here, for all three sound types.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The system says an explanation is due, so ask in a dialog first. Only the positive
            // button goes on to the real request, with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The request code is read when the button is clicked, so it is
                                // whichever request is parked at that moment.
                                ActivityCompat.requestPermissions(activityRef,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        activityRef.pendingPermissionRequest);
                            } break;
                            // A refusal drops the parked request, so no later callback finishes
                            // it.
                            case Dialog.BUTTON_NEGATIVE: {
                                activityRef.pendingPermissionRequest = -1;
                                activityRef.pendingTrackIndex = -1;
                            }
                            break;
                            // Any other button also drops the request.
                            default: {
                                activityRef.pendingPermissionRequest = -1;
                                activityRef.pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                };

                // Cancelling the dialog without a button counts as a refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activityRef.pendingPermissionRequest = -1;
                        activityRef.pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else {
                // No explanation is needed, so ask directly. The answer arrives in
                // onRequestPermissionsResult with requestCode 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        }
        else {
            // Storage permission is already held, so act now and clear the parked request, since
            // no callback will follow.
            switch (permissionRequest) {
                // The codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
                // the same mapping onRequestPermissionsResult uses. Example: code 2 with track 4
                // asks setAsSound to make track 4 the notification sound.
                case 1: {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                }
                break;
                // Any other code sends nothing, but the parked values are still cleared below.
                default:break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false, which only happens from API 23 on. The user has to
     * grant the right in the system settings screen. The parked request and track are picked up in
     * onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int track) {
        final Audio225683 activityRef = this;

        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = track;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Yes opens the system screen for write settings; the parked request waits
                    // there for onActivityResult.
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page of this application only.
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app705449"));
                        // 50 must stay in step with the check in onActivityResult.
                        startActivityForResult(intent, 50);
                    } break;
                    // No drops the parked request.
                    case Dialog.BUTTON_NEGATIVE: {
                        activityRef.pendingPermissionRequest = -1;
                        activityRef.pendingTrackIndex = -1;
                    }
                    break;
                    default: {
                        activityRef.pendingPermissionRequest = -1;
                        activityRef.pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        };

        // Cancelling the dialog also drops it.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activityRef.pendingPermissionRequest = -1;
                activityRef.pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // The user may come back without granting, in which case the parked request is
            // dropped. Otherwise the flow continues with the storage permission step, which may
            // ask again.
            if (canWriteSettings()) {
                // Both values must still be parked; a request cleared by another path in the
                // meantime is not resumed. The storage step then runs with the same sound type and
                // track.
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every code, including 50, after the parked request has been handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Attaches the playlist to the list, restores the scroll position saved by savePlaylistState,
     * and handles a pending auto play once the service is known. Without the service nothing is
     * played, and autoPlayTrack stays set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Returns at once while the list view is not set.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item listener and menu listener, and each row uses
            // audio_list_row_audio225683.
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio225683);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The cache entries follow each new playlist.
        syncCache();

        int position = 0;
        // The row comes from the activity's own preferences, written by savePlaylistState; without
        // a saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                boolean autoPlay = false;
                if (autoPlayTrack >= 0) {
                    // mustSetPlaylist is true when isSamePlaylist says the service holds a
                    // different playlist from this one.
                    boolean mustSetPlaylist =
                            !playlist.isSamePlaylist(audioService.getPlaylist());

                    // Plays when the service is idle, preparing, or paused on a different playlist
                    // (the playlist may arrive after the bind, with the service still idle).
                    // autoPlayTrack is cleared either way, so the request is spent.
                    if ((!audioService.hasTrack() || audioService.isPreparing() ||
                            (audioService.isPaused() && mustSetPlaylist))) {

                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;

                    autoPlay = true;
                }
                else if (autoPlayPending) {
                    boolean mustSetPlaylist =
                            !playlist.isSamePlaylist(audioService.getPlaylist());

                    // Unlike the AutoPlayTrack branch, a service that has no track is not started
                    // here; autoPlayPending is cleared either way.
                    if ((audioService.isPreparing() ||
                            (audioService.isPaused() && mustSetPlaylist))) {

                        playTrack(0);
                    }
                    autoPlay = true;
                }

                if (autoPlay) {
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio225683_activity_title);

        // With an inflated id of View.NO_ID, the controls keep the id from their own layout file.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Both buttons are null on a fresh instance. updatePlayPauseButtons shares these lazy
        // lookups.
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

        // Prev, next and both indicators are looked up without being kept, because onClick tells
        // them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // R.id.recycler must exist in audio_main, because the rest of the class uses recyclerView
        // without null checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, so this lookup runs once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getNameId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            // getBoolean gives false when the key is absent, as after a save made while no dialog
            // was showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing, or a metadata request that was open, forces
            // the fresh load below with a max age of 0.
            trackInfoPending = showingTrackInfo;

            // Read under the same key that onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null value means the progress dialog was up; onPrepareDialog restarts the
            // loader for it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A scroll offset was saved only while dialog 2 was up, so other restores get 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reports its own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Keeps a refresh animation that was requested but not yet shown, for
            // onCreateOptionsMenu to start.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Read on every create, a restore included; -1 when the intent has no such extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent. The result
        // arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Audio225683_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track types and files arrays whether the manager has
            // sources to expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225683_track_types,
                    R.array.Audio225683_track_files);

            if (playlistExpandable) {
                // Expandable playlists keep the refresh item in the menu.
                needRefreshAction = true;

                // The max age is 0 after a restore with track info, otherwise one day: 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // A playlist without expandable sources is built here at once from the resource
                // arrays, with no round trip to the manager.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio225683/playlist_705449_663676_225683";

                // withResources gives an expander over the four resource arrays. Its modes and id
                // are set the same way as in expandPlaylist.
                Playlist.PlaylistExpander sourcesExpander = playlistExpander.withResources(this, R.array.Audio225683_track_files,
                        R.array.Audio225683_track_titles,
                        R.array.Audio225683_track_descriptions,
                        R.array.Audio225683_track_types);
                sourcesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcesExpander.shuffleMode = getShuffleMode();
                sourcesExpander.repeatMode = getRepeatMode();
                sourcesExpander.playlistId = getClass().getName();

                playlist = sourcesExpander.build();

                // audioService is still null here, because binding starts in onStart. Any
                // AutoPlayTrack therefore waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // After a restore the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio225683_track_types,
                        R.array.Audio225683_track_files);

                // On a fresh start, needRefreshAction follows playlistExpandable.
                needRefreshAction = playlistExpandable;
            }
            // An expand that is already running shows the refresh animation, or marks it pending
            // until the menu exists.
            if (Audio225683_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, layout);

        // The display comes from the window manager, and its rotation is only stored.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyTheme derive the colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE. The list position and player state go
     * to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev663676.app705449.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a manual refresh. findFirstCompletelyVisibleItemPosition
     * gives -1 when no row is fully visible, and that is saved as 0. commit writes synchronously,
     * so the values are stored before this returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // listIndex is the row that refreshPlaylistView scrolls back to.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state is stored by enum name and the track by playlist index;
                        // both are skipped when there is no playlist.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * False without a service or a playlist. Most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a changed preference takes effect after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while the first is still connecting.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and PLAYER_TYPE 0, the same player type
            // that the play intents use.
            Intent intent = new Intent("com.mivorio.dev663676.app705449.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
            // audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when none is held. onStop unregisters and
        // nulls each one, so registrations stay paired.
        if (audioReceiver == null) {
            // The filter matches the five AudioService broadcasts that AudioServiceReceiver
            // handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Both SetRingtoneService results are routed to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app705449.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // All five manager results, SAVED and ERROR included, go to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start the service is still unknown, so this disables the bar until
        // onServiceConnected refreshes it. Later starts use the reference kept from the earlier
        // connection.
        refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onPause precedes onStop, so the list position is stored every time the activity is left.
        savePlaylistState();

        // onRetainCustomNonConfigurationInstance sets it true again when a configuration change
        // follows.
        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        boolean timeForPlaylistSave = playlistExpandable && !Audio225683_PlaylistManager.isSavingOrExpanding(this);

        if (timeForPlaylistSave) {
            // savePlaylist hands the current playlist to the manager with the SAVE action.
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelled before the cache service is unbound, and the reference is dropped so the
            // next syncCache starts clean.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            // serviceBinding alone is enough, so a bind that has not connected yet is unbound as
            // well.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the views ends the seek updater chain and makes refreshSeekBar and
        // setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An open info request ends with the activity: its loader is cancelled with interruption
        // allowed, and both request fields are cleared.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Looks the seek bar up on each call because onStop drops the reference. The bar is enabled
     * only while the service holds this playlist.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Progress and max use the service's position and duration. A value of -1 from
                    // either means unknown and shows "0:00".
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null trackTitleView, which makes this refresh pull the
                    // title from the service again.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the poll every 1000 ms; seekUpdater re-posts itself only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    // Without a loaded track only the progress resets; the time texts keep their
                    // last values.
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist's player.
                        // Programmatic setProgress calls also land here, with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                 if (isPlayingCurrentPlaylist()) {
                                     audioService.seekTo(progress);
                                 }
                                // The time text follows the drag even when the seek was not sent
                                // to the service.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The buttons follow the service's playing flag, but pause appears only while the
                // service plays this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With another playlist in the service, or no service, the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist index moves even if the adapter has no item at trackIndex; in that case nothing
     * is sent to the service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index moves before the adapter lookup, so the highlight can change even when
            // nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView must already be set, because it is used without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track == null) {
            return;
        }

        if (audioService != null) {
            // Playing a track hands this playlist to the service and replaces whatever the service
            // held.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            // The playlist is handed over without play on load. The PLAY intent with TRACK_INDEX
            // below is what starts the track.
            audioService.setAutoStart(false);

            // The action and the class come from the service instance, so the intent goes to the
            // running service's class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces the next refreshSeekBar to fetch the new title.
            trackTitleView = null;

            // After onStop has unbound, serviceBound is false, so this binds again.
            if (!serviceBound) {
                serviceBinding = true;
                // Binding with the play intent restores the connection if onStop had dropped it.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // Looked up once and then kept; onStop does not clear this view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service
     * holds this playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean pauseVisible = false;
        if (showPauseButton && isPlayingCurrentPlaylist()) {
            pauseVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play hands this playlist over every time, replacing the service's
                        // playlist, before the PLAY intent is sent.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // Resumes at the playlist's current index, or at track 0 without a
                        // playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", trackIndex);
                        // PLAYER_TYPE 0 matches the bind intent in onStart.
                        intent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case R.id.pause: {
                    if (audioService != null) {
                        // Pause and stop go to the service whatever playlist it holds.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case R.id.prev:
                    // Prev and next go through the service only when it holds this playlist.
                    // Otherwise only the highlighted track moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            // previous moves the playlist's own index, and the redraw shows the
                            // change.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored mode, so a tap flips what getShuffleMode
                    // reports, and the toast text names the new state.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    switch (mode) {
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
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Called from loader callbacks, possibly off the main thread, so the dialog work is posted to
     * handler, which was created with the activity on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata stats) {

        // The request ends before the post, so the progress dialog's cancel no longer finds a
        // loader to stop.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog; removeDialog drops it so it is built anew
                    // next time.
                    removeDialog(3);

                    String shoutcastInfo;
                    // Compared by reference, so only the exact instance from TrackMetadata.empty()
                    // counts as having no stats.
                    if (stats != null && stats != TrackMetadata.empty()) {
                        // Each stat line is joined with the system line separator.
                        String eol = System.getProperty("line.separator");

                        if (stats.getServerName().length() > 0) {
                            // Example: title "Jazz" with summary "Now playing" gives "Jazz", two
                            // line separators, then "Now playing".
                            trackInfoTitle = item.title + eol + eol + stats.getServerName();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // online is an int, and any non-zero value shows the online status.
                        shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.totalListeners) + eol +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    // Only stream stats fill the shoutcast section; on this path artist, album and
                    // year are blanked.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(2);

                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the track-info request and blanks the dialog's fields before a callback fills them, so
     * no value of an earlier track survives and the new dialog opens at the top.
     */
    void clearTrackInfo() {
        metadataTask = null;
        pendingItem = null;

        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 shows the track info, and dialog 3 shows progress while it loads. Both are managed
     * dialogs, so the activity recreates them after a rotation and onPrepareDialog fills them
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            case 3: {
                // Indeterminate, so it shows a spinner with the getting_track_info message and no
                // amount done.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog only has an effect while a loader runs.
                        // In that case the task is cancelled and the request is forgotten.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            // removeDialog discards the dialog, so a later request builds a fresh
                            // one.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is hidden when its text is null or empty, and shown with its heading
            // and divider line otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // A null or empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }

                // Artist, album, year, shoutcast and description all follow one pattern: the
                // heading, the divider and the text are shown together or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // Only the description branch restores the scroll offset, so a dialog
                        // without a description stays at the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the dialog has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
        else {
            if (id == 3) {
                // Preparing dialog 3 starts the loader for pendingItem. With no pendingItem the
                // dialog is removed again, with a failure toast, through a post.
                if (pendingItem != null) {
                    // This chooses the loader. Live streams use MetadataTask, assets use
                    // AssetInfoTask, and other sources use ShoutcastTask.
                    if (pendingItem.source.isLive()) {
                        final AudioItem trackItem = pendingItem;
                        // Live streams are queried only when their URL is non-null and differs
                        // from lastBadHtml; otherwise the info shows at once without stream stats.
                        if (hasNewBadHtml(trackItem.url)) {
                            pendingItem = trackItem;

                            // The callback reports back through showTrackInfo, or records the URL
                            // on the two error statuses.
                            MetadataTask streamInfoTask = new MetadataTask(new Audio225683_TrackMetadataCallback(this, trackItem));
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.url);
                        }
                        else {
                            // TrackMetadata.empty() is the very instance that showTrackInfo treats
                            // as no stats.
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        final AudioItem trackItem = pendingItem;
                        pendingItem = trackItem;

                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio225683_TrackInfoCallback(this, trackItem));
                            metadataTask = assetInfoTask;
                            try {
                                String url = trackItem.url;
                                // Asset URLs are relative to the playlist folder: folder "sounds"
                                // and URL "a.mp3" open "sounds/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    url = assetFolder + "/" + url;
                                }
                                // openFd throws IOException for an asset it cannot open as a
                                // descriptor, and the catch below handles that case.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(url);
                                assetInfoTask.execute(fileDescriptor);
                            }
                            catch (IOException ex) {
                                // An unreadable asset still shows the dialog, with title and
                                // description only.
                                ex.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // The basic runnable is posted rather than called directly.
                                    handler.post(new Audio225683_BasicTrackInfoRunnable(this, trackItem));
                                }
                            }
                        }
                        else {
                            ShoutcastTask remoteInfoTask = new ShoutcastTask(new Audio225683_TrackInfoCallback(this, trackItem));
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(trackItem.url);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // No request is waiting, so the posted runnable removes the dialog and
                        // shows the error toast.
                        handler.post(new Audio225683_TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null URL.
     */
    private boolean hasNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Brings cache entries in line with the cache policy and the player state for every item of
     * the playlist, off the main thread. activity must be assigned before execute(), because it is
     * used without a null check. The result is a Boolean saying whether the list has to be
     * redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by syncCache before execute.
         */
        Audio225683 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Stays false without a playlist or a cache service, so onPostExecute then leaves the
            // list alone.
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and download conditions are read once per pass, not once per item.
                boolean storageReady = ConnectivityUtil.isStorageReady();
                boolean autoDownload = ConnectivityUtil.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead. The current-item branches below also require
                    // isPlayingCurrentPlaylist, so no item is marked as playing.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    AudioItem item;
                    // The loop stops at the next item once the task is cancelled, as onStop does.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            // Items unknown to the cache service skip the cache rules, but the
                            // current-item block below can still set their status.
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned file is released when storage is not ready, or when
                                // its file is missing from the cache path.
                                if (cacheItem.offline) {
                                    if (!storageReady ||
                                            (
                                                    activity.audioCacheService == null ||
                                                            TextUtils.isEmpty(cacheItem.path) ||
                                                            !new File(activity.audioCacheService.getCacheFile(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry is confirmed as downloaded when its file
                                    // exists on ready storage, and reset to NONE otherwise; either
                                    // way the list is redrawn.
                                    if (storageReady &&
                                            (
                                                    activity.audioCacheService != null &&
                                                            !TextUtils.isEmpty(cacheItem.path) &&
                                                            new File(activity.audioCacheService.getCacheFile(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only with auto download on, and
                                // never for live sources or items that cannot be cached.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isPlayable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (
                                                !isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    // Example: a track still marked STREAMING while the service
                                    // plays another item is set to STOPPED when the loop reaches
                                    // it.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the player state. A stopped player leaves the status as it is.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current item, so only the pinning rules run.
                    AudioItem item;
                    CacheItem cacheItem;
                    // size is read once, at the start of the pass.
                    for (int index = 0, size = activity.playlist.size(); index < size && !isCancelled(); index += 1) {
                        item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.offline) {
                                    if (!storageReady || (activity.audioCacheService == null
                                            || TextUtils.isEmpty(cacheItem.path)
                                            || !new File(activity.audioCacheService.getCacheFile(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady &&
                                            (
                                                    activity.audioCacheService != null &&
                                                            !TextUtils.isEmpty(cacheItem.path) &&
                                                            new File(activity.audioCacheService.getCacheFile(cacheItem.path)).exists())) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed as the task's Object result.
            return needsRefresh;
        }

        @Override
        protected final void onPostExecute(Object results) {
            // The cast matches the Boolean that doInBackground returns.
            Boolean needsRefresh = (Boolean) results;
            // A cancelled task never touches the list.
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This also drops everything that arrives before the service is connected, since
            // isPlayingCurrentPlaylist needs audioService.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.STATE");
                int playerIndex = intent.getIntExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException for a missing state name and
                // IllegalArgumentException for an unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Each state sets the buttons, the blinker and the seek bar, and the list is
                // redrawn after any state.
                switch (state) {
                    case Playing:
                        // Playing re-reads position and duration from the service and starts the
                        // seek poll.
                        refreshSeekBar();

                        updatePlayPauseButtons(true);
                        // The time blinks only while paused: the blinker is stopped here and in the
                        // Stopped and Preparing states, with the time left visible.
                        if (statusBlinker != null) {
                            if (currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop may have dropped the bar reference, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (statusBlinker != null) {
                            if (currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A stopped player clears the title line, except when it already shows the
                        // "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing takes the title straight from the service.
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }

                        updatePlayPauseButtons(true);
                        if (statusBlinker != null) {
                            if (currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Here the bar resets only if it is already known; unlike Stopped, no
                        // lookup is made.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    default:
                        break;
                }

                // Redrawn so that the row highlight follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar is not set, for example between onStop and the next
                // refreshSeekBar.
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev663676.app705449.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to "no track". Non-empty text is blanked while the service
                // is stopped, unless the title already reads "no track".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String text = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev663676.app705449.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service's playlist matches the one already on screen, the index step is
                // skipped and only the playback state is copied below. Otherwise the new playlist
                // must be sameAs the service's one, or the service keeps its own playlist
                // untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while the item at that index is the
                    // item the service reports as current. A value of -1 or a mismatch sends the
                    // lookup to the new playlist, first by item and then by URL.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but item 3 of the new list is not the
                    // service's current item. indexOf finds that item at 5, so 5 becomes the new
                    // list's current index.
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.isSameItem(newPlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            int index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currItem.url);
                            }
                            // indexOf gives -1 when neither lookup finds the item, and the range
                            // check below then skips it.
                            servicePlaylistIndex = index;
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new playlist, leaves the new
                    // playlist's current index as loaded.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }

                // Copied for any non-null service playlist, including the matches case above, so
                // the new list shows the service's play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all. startIndex is reset to 0
            // whenever a playlist is handed over, as in playTrack and onServiceConnected.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio225683_PlaylistManager. It is registered in onStart and unregistered in onStop, so
     * results sent while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the sources are expanded instead. That
                // result is handled in the PLAYLIST_EXPANDED branch.
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced below, because it compares the
                // service's playlist with the one on screen until now. It is true when the service
                // has no playlist or already holds the old version of this one.
                boolean needToSetFiles =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes through the manager's static holder, not through the intent.
                Playlist loadedPlaylist = Audio225683_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist's modes are overwritten with the stored preferences, so
                    // the user's last choice wins over what was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled before the list is redrawn, so the highlight uses
                    // the index taken from the service.
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back at once, including the modes just taken
                    // from the preferences.
                    savePlaylist();

                    // audioService is never null here, because needToSetFiles is only true with a
                    // service.
                    if (needToSetFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and buttons now follow whatever playlist the service holds.
                    refreshSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            // A paused player keeps the time blinking; onServiceConnected
                            // makes the same check.
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (statusBlinker != null) {
                                    statusBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the playlist is replaced, for the same reason as in the LOADED
                // branch.
                boolean needToSetFiles =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio225683_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    // Expanded results also take the stored modes. No savePlaylist follows,
                    // because expandPlaylist already asked the manager to save after expanding.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (needToSetFiles) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            }
            else
            if ("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.mivorio.dev663676.app705449.Audio225683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the STATUS extra; without one, nothing happens.
                String errorName = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only a failed expand stops the refresh animation;
                    // save and load errors change nothing here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorName);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which, and the cancel listener
        // covers a dismissal without a button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share as a toolbar icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed, marked by progressPending, starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries are set from the stored modes each time the menu is
        // prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem selectedItem = null;

                switch (repeatMode) {
                    case OFF:
                        selectedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        selectedItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        // Any other mode checks the off entry.
                        selectedItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expand rebuilds the list.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                menuHandled = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                menuHandled = true;
            }
            break;
            case R.id.share: {
                String label = "";

                // With a loaded track, the service's title is used unless it is the "no track"
                // text. Otherwise the playlist's current item goes through buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            // Example: a service title "Song" becomes the listening_to text with
                            // "Song" filled in, followed after a space by the current item's URL
                            // if it has one.
                            label = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track in the service, the playlist's current item is
                    // labelled instead; an index of -1 means there is none.
                    AudioItem currentItem = playlist.getCurrentItem();
                    label = buildTrackLabel(currentItem);
                }

                // With no usable title or item, the app name is shared.
                if (label.length() == 0) {
                    label = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, label);

                startActivity(shareIntent);

                menuHandled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                menuHandled = true;
            }
            break;
            // The repeat entries act only when there is a playlist; without one, the item falls
            // through to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                // menuHandled stays false for the shuffle entries, so after the mode is set the
                // item also goes to super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            default: {
            }
        }

        if (menuHandled) {
            return true;
        }
        else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * OFF uses the dimmer tintColor; ONE_TRACK and ALL_TRACKS use onColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color = onColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.getColorAttr(this, R.attr.colorPrimary));
                    break;
                default:
                    color = tintColor;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applied to the service, the playlist and the icon, then stored under REPEAT_MODE, which
     * getRepeatMode reads first from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                // Stored by enum name, which getRepeatMode reads back with valueOf; commit writes
                // before returning.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu entries pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to onColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity's playlist. The service's playlist is reshuffled
     * only when it does not contain all of the activity's tracks, or when the activity has no
     * playlist. SEQUENTIAL only changes the mode field. The choice is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle runs on every SHUFFLE choice, including one that repeats the current
                // mode.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.matchesPlaylist(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by enum name, for getShuffleMode to read back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is kept even when the view is missing, so onSaveInstanceState still saves it.
        this.statusText = statusText;

        // onStop and playTrack null this reference, so the view is looked up again here.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
     * and the item id carries the playlist position. onContextItemSelected relies on both. An
     * invalid position adds nothing.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // The header shows the item's title; a null item gets the generic title and no
                // track info entry.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with telephony; setAsSound checks
                // this again.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }

                // The cache and playback groups (11 play and download, 12 download, 13 cancel, 14
                // play, 16 pause, 17 stop, 18 reset, 19 delete), each where onContextItemSelected
                // can act on it.
                CacheItem cacheItem = item != null && audioCacheService != null && audioCacheService.hasItem(item.url) ? audioCacheService.getItem(item.url) : null;
                // isDownloaded is asked only for items the cache service knows.
                boolean downloaded = cacheItem != null && audioCacheService.isDownloaded(item.url);
                // The download entries appear for playable, non-live items that are not downloaded
                // yet.
                if (item != null && item.isPlayable() && !item.source.isLive() && !downloaded) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_play_and_download);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if (cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING)) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Play is offered for every valid position.
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                // Pause and stop need the service to hold this playlist and the position to be
                // available.
                if (isPlayingCurrentPlaylist() && playlist.isAvailable(position)) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Reset needs the service, plus either a cache entry or this playlist in the
                // service.
                if (audioService != null && (cacheItem != null || isPlayingCurrentPlaylist())) {
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                }
                // Delete appears only for downloaded files.
                if (downloaded) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * The item id is the playlist position set in populateContextMenu, and the group id picks
     * the action. A break out of any case lands on the return true after the switch, so every
     * known group counts as handled even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // An item id of -1 carries no position and goes to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Write settings is checked first, and requestSoundPermission then handles
                    // storage permission. Groups 2 and 3 follow the same pattern.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);

                            // Each branch returns true once the request has started, whether or
                            // not a permission step follows.
                            return true;
                        }
                        else {
                            requestWriteSettingsPermission(1, index);

                            return true;
                        }
                    }
                }
                // With the entry switched off, the break falls through to the final return true.
                break;
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);

                            return true;
                        }
                        else {
                            requestWriteSettingsPermission(2, index);

                            return true;
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);

                            return true;
                        }
                        else {
                            requestWriteSettingsPermission(3, index);

                            return true;
                        }
                    }
                }
                break;
                case 4: {
                    if (shareEnabled) {
                        // shareIntent stays null when the playlist or the item is missing, and a
                        // toast says which.
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null) {
                                String label = buildTrackLabel(playlistItem);

                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The share intent starts only when one was built.
                        if (shareIntent != null) {
                            startActivity(shareIntent);

                            return true;
                        }
                    }
                }
                break;
                case 6: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            playlistItem.source.isLive();
                            pendingItem = playlistItem;
                            // The item is parked in pendingItem. Preparing dialog 3 in
                            // onPrepareDialog reads it and starts the matching metadata loader.
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem == null || !playlistItem.isPlayable() || playlistItem.source.isLive()) {
                            break;
                        }

                        // Fresh ids from NotificationIds keep each PendingIntent distinct. With flags
                        // 0, getService hands back an existing PendingIntent whose intent differs
                        // only in extras, so two cache-then-play requests for different tracks
                        // would otherwise share one.
                        int requestCode = NotificationIds.nextId();

                        String title = playlistItem.title;

                        // The play request is wrapped in a PendingIntent and handed to the cache
                        // service together with the download.
                        Intent updatedIntent = new Intent("com.mivorio.dev663676.app705449.audio.action.PLAY", null,
                                this, AudioService.class);

                        // The intent carries the track index, player type 0, the playlist id, the
                        // manager's action prefix and a non-empty title.
                        updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", index);
                        updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_ID", playlist.id);
                        }

                        updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio225683_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.TITLE", title);
                        }

                        // The load intent gets its own fresh request code from NotificationIds,
                        // separate from the play request's.
                        Intent listIntent = Audio225683_PlaylistManager.createLoadIntent(this, "Audio225683_playlist.json");
                        // Built by the manager for Audio225683_playlist.json and carried as an
                        // extra of the play intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, NotificationIds.nextId(), listIntent, 0);
                        updatedIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        // getService is called with flags 0, and the result is checked for null
                        // below.
                        PendingIntent operation =
                                PendingIntent.getService(this, requestCode, updatedIntent, 0);
                        if (operation != null) {
                            // With a bound cache service the request goes straight in. Otherwise
                            // the same request is sent as a DOWNLOAD intent with AUTOPLAY true and
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(playlistItem.url, false, true, operation);
                            } else {
                                Intent cacheRequestIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", playlistItem.url);
                                cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", true);
                                cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT", operation);
                                startService(cacheRequestIntent);
                            }
                        }
                        else {
                            // Without a PendingIntent nothing is queued, so the user is told and
                            // the choice is consumed.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        // Missing, unplayable or live items are skipped, and the break reaches the
                        // final return true.
                        if (playlistItem == null || !playlistItem.isPlayable() || playlistItem.source.isLive()) {
                            break;
                        }

                        // Download without autoplay, with the same direct-or-intent split as group
                        // 11.
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.url);
                        } else {
                            Intent cacheRequestIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", playlistItem.url);
                            cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false);
                            startService(cacheRequestIntent);
                        }
                    }
                }
                // Download returns true whether or not anything was queued.
                return true;
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            // Cancel needs a bound cache service; without one, nothing is sent.
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                }
                return true;
                // Group 15 shares the play action with group 14.
                case 14:
                case 15: {
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
                case 16: {
                    boolean playerIsActive = false;

                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) act only when the service holds this playlist
                        // and the position is selectable. Otherwise the choice is consumed without
                        // effect.
                        playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isAvailable(index);
                        if (playerIsActive) {
                            // startIndex and auto start are reset before the pause intent, as in
                            // playTrack.
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
                case 17: {
                    boolean playerIsActive = false;

                    if (audioService != null && playlist != null) {
                        playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isAvailable(index);
                        if (playerIsActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
                case 18: {
                    boolean playerIsActive = false;
                    boolean needsRefresh = false;

                    if (audioService != null && playlist != null) {
                        playerIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isAvailable(index);
                        if (playerIsActive) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            // Group 18 rewinds to 0 when the service holds this playlist. In
                            // either case, with a bound cache service, it calls setProgress with
                            // 0 for the track's URL.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            needsRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                                needsRefresh = true;
                            }
                        }

                        if (needsRefresh) {
                            // The list redraws so the row shows the reset progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
                case 19: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem == null) {
                            // A missing item breaks out to the final return true.
                            break;
                        }

                        if (audioCacheService != null) {
                            // Delete goes straight to a bound cache service, otherwise through a
                            // DELETE intent.
                            audioCacheService.deleteFile(playlistItem.url);
                        } else {
                            Intent cacheRequestIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheRequestIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", playlistItem.url);
                            startService(cacheRequestIntent);
                        }
                    }
                }
                return true;
                default:
                    // Unknown groups go to super.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * index is a playlist position. The request is refused, with a toast, when there is no mounted
     * external storage, for live streams, and for ringtones on devices without telephony. The work
     * itself is done by SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // Storage must be mounted before any request is sent to SetRingtoneService.
        if (android.os.Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // isValidIndex guards the lookup, and an index it rejects yields the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.source.isLive()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item itself, the playlist's folder and the
                            // RingtoneManager type.
                            intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Collapsing the action view ends the spinner that expandActionView shows.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The pending flag is cleared even without a menu item, so a stop cancels a start that was
        // waiting for the menu.
        progressPending = false;
    }

    /**
     * If the menu is not built yet, the request is kept in progressPending. onCreateOptionsMenu
     * acts on it, and onSaveInstanceState preserves it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Polls the service every 1000 ms while it plays. The chain ends once playback stops or onStop
     * clears seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225683_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * requestCode is the permissionRequest value 1, 2 or 3 from requestSoundPermission. An empty
     * grantResults array counts as a denial. Both parked values are cleared afterwards, whether
     * the permission was granted or not, and also for codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex is the position parked by requestSoundPermission, and
                    // setAsSound checks it again.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1, 2 and 3 belong to super.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists refresh here. A last status of EXPANDED expands again, and SAVED
     * reloads with a one-day max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad is refreshed only on this expandable path.
            AdManager.refresh();
            // Any status other than EXPANDED or SAVED leaves the list as it is.
            PlaylistStatus status = Audio225683_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a metadata request is open; onCreate uses its presence
        // to force a fresh playlist load.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved even when null, and getString then restores null.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and saved only while the info dialog is up.
        // onCreate reads it with a default of 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // The text fields are saved in every state, so a restored dialog 2 shows the same
        // sections.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int onColor) {
        // A color of -1 leaves the controls' background as it is. An onColor of -1 makes
        // applyTheme fall back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // applyTheme repaints the controls with the swatch's contrast color, or with the theme's
        // when onColor is -1.
        applyTheme(onColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }
}
