/*
 * Shows one audio playlist in a RecyclerView above a player bar, and drives it through two bound
 * services: AudioService plays tracks and reports state by local broadcast, while
 * AudioCacheService tracks downloads that CacheSyncTask checks against files on storage. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio225685_PlaylistManager, whose broadcasts replace the activity's playlist and hand it to the
 * player. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so code that uses the service must allow for a null or stale reference.
 * Context and options menus lead to playback, downloads, sharing, ringtones and a track-info
 * dialog.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio225685 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Resolved once in onCreate through AppInfo.getNameId and then used to build the fallback
     * share text "listening to" with the app's name.
     */
    int appNameId = -1;
    /**
     * True when the refresh menu item should stay in the options menu. It is set when the playlist
     * comes from the playlist manager, and it is saved and restored under "NeedRefreshAction".
     */
    private boolean refreshPending;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner once it has the item and startRefreshAnimation clears
     * the flag.
     */
    private boolean progressPending;
    /**
     * The refresh menu item, or null before the menu is created or when onCreateOptionsMenu
     * removed it; the refresh spinner methods check it before using it.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcaster;
    /**
     * The list the activity shows. It can be swapped for the service's own instance when both
     * describe the same playlist, or for the one the playlist manager loaded, so other code must
     * reread the field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * At most one sync task runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the track list needs the playlist manager to load or expand it; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    /**
     * Set from the binder in onServiceConnected. onStop unbinds but leaves the reference in place
     * and only onDestroy clears it, so a non-null value does not mean the service is still bound.
     */
    private AudioService service;
    /**
     * Set when bindService is called and cleared only in onStop; together with serviceBound it
     * keeps onStart from binding a second time while a connection is on its way.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;
    /**
     * When true, track 0 is played once both the playlist and the service are present; onCreate
     * resets it, and onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleText;
    private String statusText;
    private TextView elapsedText;
    private TextView totalText;
    /**
     * Read from PodcastPreferences on every onStart, so a change made elsewhere takes effect when
     * the activity returns to the foreground.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private View trackInfoView;
    /**
     * The ringtone request in progress: 1 ringtone, 2 notification sound, 3 alarm sound, matching
     * the context-menu groups and the permission request codes. -1 means none.
     */
    private int permissionRequest = -1;
    /**
     * The track the pending ringtone request applies to, or -1; every branch that finishes or
     * abandons the request puts both fields back to -1.
     */
    private int pendingTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, so it marks a
     * configuration change that is in progress.
     */
    private boolean stateRetained;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. Its OK button and cancel
     * clear it; it is saved in the instance state and decides whether onPrepareDialog fills the
     * dialog.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Vertical scroll of the track-info text. onSaveInstanceState reads it from the live dialog
     * and onPrepareDialog scrolls back to it after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * The last stream URI whose statistics could not be fetched, kept across recreation under
     * "LastBad7Html". Being volatile, a write from one thread is seen by reads on any other.
     */
    volatile String lastBadHtml;
    /**
     * The six track-info strings feed the sections of dialog 2. An empty or null string hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background task fetching track info, if any; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state, so after
     * recreation the "getting track info" dialog prepares again and starts a new fetch.
     */
    AudioItem pendingItem;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once a playlist and service are both available, then reset to -1.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean blinkVisible = false;
    /**
     * Each tick shows the elapsed time when blinkVisible was true and hides it otherwise, then
     * flips the flag, so successive ticks alternate between visible and hidden.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (elapsedText != null) {
                        if (blinkVisible) elapsedText.setVisibility(View.VISIBLE);
                        else elapsedText.setVisibility(View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Refreshes the seek bar and elapsed time once, and posts itself again 1000 ms later only
     * while the service reports playing. It stops after a pause or stop, or once onStop has
     * cleared seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (service == null) return;

            if (seekBar != null) {
                int position = service.getPosition();
                // The service reports -1 when it has no position; the elapsed text then reads
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                }
                if (service.isPlaying()) seekBar.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Created during construction with no Looper argument, so it is bound to the thread that
     * created the activity and posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Start values for the toolbar text color (highlight) and the dimmed indicator color;
     * applyColors replaces both from the theme or the toolbar swatch.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    /**
     * Connects the activity to the player service and brings both sides to the same playlist
     * before honouring any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service blinks the elapsed time, as the paused broadcast does; other
            // states keep it steady.
            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) startTimer();

            // An empty service receives this playlist without starting it. If the service already
            // holds the same playlist, the activity adopts the service's instance so both share
            // one current index and playback state. A different playlist is left alone.
            if (playlist != null && service != null) {
                Playlist serviceList = service.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        service.startIndex = 0;
                        service.setAutoStart(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                // A track index from the launch intent takes precedence over the generic "play the
                // first track" request; both flags are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn now that the service is connected.
            refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect the older shared cache file is merged in before the service switches to this
     * activity's own cache file, and only then are the cache statuses reconciled with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.setCacheFilename("Audio225685_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    private static String getEventPrefix() { return "audio_event"; }

    /**
     * A negative index is ignored; any other index is played through playTrack, which also points
     * the service at this playlist.
     */
    @Override
    public final void onItemSelected(int trackIndex) {
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(trackIndex)) return;
        AudioItem selectedItem = playlist.getItem(trackIndex);
        // A slot with no item still gets a generic header and the settings entries, but no track
        // info.
        if (selectedItem == null) menu.setHeaderTitle(R.string.audio_context_menu_title);
        else {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry needs a telephony-capable device; notification and alarm sounds do
        // not.
        if (ringtoneEnabled && hasPhone()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        // The cache and playback groups, each where onContextItemSelected can act on it.
        CacheItem cacheItem = selectedItem != null && cacheService != null && cacheService.hasItem(selectedItem.url) ? cacheService.getItem(selectedItem.url) : null;
        // A track counts as downloaded only when the cache knows its URL and reports the file as
        // downloaded.
        boolean downloaded = cacheItem != null && cacheService.isDownloaded(selectedItem.url);
        // Downloading is offered only for playable, non-live tracks that are not downloaded yet.
        if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.source.isLive() && !downloaded) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_play_and_download);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        // Cancel is offered only while the download is queued or running.
        if (cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING))
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
        // Pause and Stop apply only while the service is playing this same playlist.
        if (isPlaylistActive() && playlist.isAvailable(trackIndex)) {
            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
        }
        // Reset needs the player service, and either a cache entry to clear or this playlist being
        // the service's.
        if (service != null && (cacheItem != null || isPlaylistActive())) menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
        if (downloaded) menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        int categoryId = item.getGroupId();
        switch (categoryId) {
            // The item is stored before showDialog(3) because that dialog's onPrepareDialog reads
            // pendingItem to decide which fetch task to start.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Setting a sound needs write-settings permission first. Without it,
            // requestWriteSettings sends the user to system settings and onActivityResult resumes
            // the request; with it, setRingtoneWithPermission checks the storage permission next.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) setRingtoneWithPermission(1, position);
                    else requestWriteSettings(1, position);
                }
                return true;

            case 2: // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) setRingtoneWithPermission(2, position);
                    else requestWriteSettings(2, position);
                }
                return true;

            case 3: // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) setRingtoneWithPermission(3, position);
                    else requestWriteSettings(3, position);
                }
                return true;

            case 4: // Share
                // Builds a plain-text ACTION_SEND intent from the track's description, falling
                // back to generic text with the app's name; a missing playlist or item shows an
                // error toast and starts nothing.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            if (info.length() == 0)
                                info = getString(R.string.listening_to, AppInfo.getName(this, appNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) startActivity(intent);
                }
                return true;

            // Download-and-play hands the cache service a PendingIntent that starts playback once
            // the file is there. Each PendingIntent gets its own request code from NotificationIds.nextId().
            // With flags 0, an existing PendingIntent with an equal intent and the same code would
            // be reused with its old extras, so a second track could replay the first one's index.
            case 11: // Download and play
                // Only a playable, non-live track is downloaded. The play intent carries the track
                // index, player type 0, the playlist id, the manager's action prefix, an optional
                // title and a PendingIntent to reload the saved playlist JSON, so playback can
                // start later even if this activity has gone.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        int requestId = NotificationIds.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev663676.app705449.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_MANAGER_PREFIX", Audio225685_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev663676.app705449.extra.TITLE", title);
                        Intent loadIntent = Audio225685_PlaylistManager.createLoadIntent(this, "Audio225685_playlist.json");
                        // The reload PendingIntent takes a second request code of its own from
                        // NotificationIds.nextId(), distinct from the one used for the play
                        // intent.
                        playIntent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService with the autoplay PendingIntent attached.
                            if (cacheService != null) cacheService.downloadFile(audioItem.url, false, true, autoPlayIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null, so no download
                        // is started.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // A plain download with no autoplay, limited to playable non-live tracks, sent
            // directly or through a DOWNLOAD intent when the cache service is not bound.
            case 12: // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isPlayable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev663676.app705449.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent to fall back on.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.url);
                }
                return true;

            case 14:
            case 15: // Play
                playTrack(position);
                break;

            case 16: // Pause
                // Pause acts only when the service holds this playlist and the track is available.
                // Auto-start is switched off first, then the service's own pause action is sent as
                // a start command.
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isAvailable(position)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(pauseIntent);
                }
                return true;

            case 17: // Stop
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isAvailable(position)) {
                    service.startIndex = 0;
                    service.setAutoStart(false);
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                return true;

            // If the service is playing this playlist the player seeks to 0 and the cached
            // progress is cleared; otherwise only the cached progress is cleared. Either way the
            // rows are redrawn so progress indicators update.
            case 18: // Reset
                if (service != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isAvailable(position)) {
                        service.startIndex = 0;
                        service.setAutoStart(false);
                        service.seekTo(0);
                        if (cacheService != null) cacheService.setProgress(playlist.getItemUrl(position), 0);
                        needRefresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached file directly or, with no cache service bound, through a DELETE
            // intent to AudioCacheService.
            case 19: // Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev663676.app705449.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev663676.app705449.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Only the Play cases and a started download-and-play reach these analytics calls; every
        // other handled case returns earlier.
        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio225685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * The possible parent activity classes come from a string-array resource rather than being
     * fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * The empty override also skips the superclass implementation, so leaving the activity does
     * nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio225685_activity_title);

        // The player controls are inflated from a stub; with View.NO_ID the inflated root keeps
        // the id from its own layout.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }

        // Each control that exists gets this activity as its click listener; onClick dispatches on
        // the view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id was not looked up yet.
        if (appNameId == -1) appNameId = AppInfo.getNameId(this);
        boolean trackInfoPending;
        // Restores the track-info dialog state, the pending fetch, the status text and the menu
        // flags. A parcelled pendingItem also counts as track info pending, since the fetch dialog
        // will come back.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key must match the one onSaveInstanceState writes, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else trackInfoPending = false;

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // A notification or launcher can ask for a specific track; -1 means none.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the playlist manager is already loading or expanding, no second load is started. On
        // a fresh launch the expandable flag is recomputed from resources because there is no saved
        // state to take it from.
        if (!Audio225685_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the tracks need expansion is worked out from the track type and file
            // resource arrays; the result decides between the manager path and the direct build
            // below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio225685_track_types, R.array.Audio225685_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A playlist older than one day is reloaded unless track info is being restored
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built on the spot from the resource arrays, with
                // the same storage key and playlist id that startExpansion uses, so both paths
                // give the same identity.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio225685/playlist_705449_663676_225685";
                Playlist.PlaylistExpander expanded = builder.withResources(this, R.array.Audio225685_track_files, R.array.Audio225685_track_titles, R.array.Audio225685_track_descriptions, R.array.Audio225685_track_types);
                expanded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.playlistId = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Chained assignment: the refresh item is kept exactly when the playlist is
                // expandable, recomputed only when there is no saved state to take it from.
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio225685_track_types, R.array.Audio225685_track_files);
            }
            // A running expansion shows the refresh spinner, or records it until the menu exists.
            if (Audio225685_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 asks applyColors to take the highlight color from the toolbar theme.
        applyColors(-1);
    }


    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindPending)) {
            bindPending = true;
            // The bind intent carries a START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev663676.app705449.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound keeps bindService's result, so a bind that fails is tried again on the next
        // onStart.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers go through LocalBroadcastManager, so only broadcasts sent with it inside this
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev663676.app705449.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcaster.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev663676.app705449.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcaster.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcaster.registerReceiver(playlistReceiver, filter);
        }

        // At this point the service is often not connected yet and the seek bar stays disabled;
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio225685_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED) startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio225685_PlaylistManager.isSavingOrExpanding(this)) requestSave();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also when only bindPending is set matters, because bindService was already
        // called even if onServiceConnected has not run yet.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes them be looked up again; a null titleText also lets
        // updateSeekBar set the title from the service on the next connect.
        titleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        stateRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // Write settings permission
                if (canWriteSettings()) {
                    if ((permissionRequest != -1) && (pendingTrackIndex != -1)) setRingtoneWithPermission(permissionRequest, pendingTrackIndex);
                }
                else {
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * -1 for the bar color leaves the controls' background unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // The bar color also paints the controls' background, so the player bar matches the
        // toolbar; the text color then becomes the highlight for the controls.
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    /**
     * Picks the highlight color (given, or the toolbar theme's text color when -1) and derives the
     * dim color as the theme's tint of it, falling back to the highlight itself. Main controls
     * take the highlight and the shuffle and repeat indicators the dim color.
     */
    private void applyColors(int newHighlightColor) {
        // An opaque white color also equals -1, so it takes this theme path too; with no toolbar
        // theme the previous highlight is kept.
        if (newHighlightColor == -1) {
            int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarThemeContext = ThemeAttributes.resolveTheme(this, themeResId);
                highlightColor = ThemeAttributes.getToolbarTextColor(toolbarThemeContext);
            }
        }
        else highlightColor = newHighlightColor;

        dimColor = highlightColor;
        int themeResId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarThemeContext = ThemeAttributes.resolveTheme(this, themeResId);
            dimColor = ThemeAttributes.getTintColor(toolbarThemeContext, highlightColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(highlightColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(highlightColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(highlightColor);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int resId = R.id.shuffle_mode_off;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) resId = R.id.shuffle_mode_off;
                else resId = R.id.shuffle_mode_on;
                menuItem = submenu.findItem(resId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        resId = R.id.repeat_mode_off;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(resId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else menu.removeItem(R.id.share);

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's current track. When nothing is loaded there it falls back to the
     * playlist's current item, then to a generic text with the app's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items always go on to the superclass after the mode changes; repeat items do
        // only when there is no playlist, in which case the mode stays as it was.
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.share:
                String info = "";
                if (service != null && service.hasTrack()) {
                    String shareTitle = service.getTrackTitle();
                    // The service's "no track" placeholder is not shared as a title; only a real
                    // title plus the track URL is.
                    if (shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track)))
                        info = getString(R.string.listening_to, shareTitle);
                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (info.length() > 0) info += " ";
                        info += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    info = describeItem(audioItem);
                }

                // Every path ends in a share, with generic text when nothing more specific was
                // found.
                if (info.length() == 0) info = getString(R.string.listening_to, AppInfo.getName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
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
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;

            case R.id.stop:
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stopIntent);
                }
                break;

            // Jumping to the current track is not done here; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position is saved before the manager rebuilds the playlist, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                savePosition();
                startExpansion();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (service != null) startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
        }
        else if (id == R.id.stop) {
            if (service != null) startService(new Intent(service.getStopAction(), null, this, service.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(service.getPrevAction(), null, this, service.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between sequential and shuffle and announces the new mode in a
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap steps repeat through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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

    // ----------------------------------------------------------------------
    // -- Dialogs
    // ----------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads; dialog 3 is the indeterminate
        // progress shown while info is fetched. Cancelling dialog 3 cancels the task and removes
        // the dialog so it is created afresh next time.
        switch (id) {
            case 2: // Track info
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing, rather than only dismissing, means a later showDialog(3)
                            // creates a new dialog and prepares it again.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the "no title" text instead of a blank line.
                    if (text != null) text.setText(((trackInfoTitle == null) || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old height.
                            if (scroll != null) scroll.post(new Runnable() {
                                @Override
                                public final void run() { scroll.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // Getting track info
                // Live streams get listener statistics from a MetadataTask; assets are read
                // through an asset file descriptor by AssetInfoTask; any other item goes to a
                // ShoutcastTask with its URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // lastBadHtml holds the last stream URI whose stats failed. Asking again for
                        // the same stream skips the network and shows empty stats at once.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataTask statsTask = new MetadataTask(new Audio225685_TrackMetadataCallback(this, item));
                            infoTask = statsTask;
                            statsTask.execute(new String[] { item.url });
                        }
                        else showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio225685_TrackInfoCallback(this, item));
                        infoTask = assetTask;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when it has one: folder
                            // "music" and URL "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // runnable posted to show basic info from the item alone.
                            if (handler != null) handler.post(new Audio225685_BasicTrackInfoRunnable(this, item));
                        }
                        break;
                    }
                    ShoutcastTask remoteTask = new ShoutcastTask(new Audio225685_TrackInfoCallback(this, item));
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.url });
                }
                else {
                    // With no item to fetch, an error runnable is posted instead.
                    if (handler != null) handler.post(new Audio225685_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * A device with no telephony manager is treated as having a phone; only an explicit
     * PHONE_TYPE_NONE rules the ringtone out.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no separate write-settings permission to check, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Runs a fresh CacheSyncTask, when the cache service connects and after the playlist changes.
     */
    private void startCacheSync() {
        // The previous task is cancelled first; its doInBackground checks isCancelled at each item
        // and its onPostExecute does nothing once cancelled.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True only when both exist and the service holds this same playlist; player controls, seek
     * bar and service broadcasts depend on it.
     */
    private boolean isPlaylistActive() {
        if (service == null || playlist == null) return false;
        return playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * A null URI is never new; any other URI is new unless it equals the last failed one.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the cache service where a cached path lives on storage and checks that the file exists
     * there; a missing service or an empty path counts as no file.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCacheFile(path)).exists();
    }

    /**
     * Gives the localized name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position and player state use
     * getPreferences(Context.MODE_PRIVATE) instead.
     */
    private SharedPreferences prefs() {
        // Opened in private mode, so only this app can read the stored shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev663676.app705449.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPause(boolean isPlaying) {
        boolean isActive = (isPlaying && isPlaylistActive());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isActive) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isActive) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Registers a freshly built, still unexpanded playlist with the manager before starting it, so
     * the EXPAND action has something to fill. The manager expands it from the resource arrays and
     * then saves it to the JSON file, and the refresh spinner runs until EXPANDED or an expansion
     * error.
     */
    private void startExpansion() {
        Intent expandIntent = new Intent("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio225685_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio225685/playlist_705449_663676_225685";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio225685_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225685_track_files);
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225685_track_titles);
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225685_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225685_track_types);
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225685_playlist.json");
        expandIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The manager saves whatever is registered as its current playlist, so the activity's playlist
     * is set there before the SAVE action starts.
     */
    private void requestSave() {
        Intent saveIntent = new Intent("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.SAVE", null, this, Audio225685_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225685_playlist.json");
        Audio225685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restarts cache sync and
     * scrolls to the saved row. With a service bound, a launch track is played when the service
     * has no track, is preparing, or is paused on another playlist, and it is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if ((recyclerView.getAdapter()) == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio225685));
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(service.getPlaylist());
                if (!service.hasTrack() || service.isPreparing() || (service.isPaused() && !same)) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean same = playlist.isSamePlaylist(service.getPlaylist());
                // The generic auto-play starts track 0 only while the service is preparing or
                // paused on another playlist; when neither auto-play request is set the method
                // returns early.
                if (service.isPreparing() || (service.isPaused() && !same)) playTrack(0);
            }
            else return;
            autoPlayPending = false;
        }
    }

    private void syncPlaylist(Playlist loaded) {
        // Hands a newly loaded playlist to the service while keeping its place. If the service's
        // playlist differs in content from the activity's but has the same identity as the loaded
        // one, the current track is carried over: for example, the current item at index 3 found
        // at index 5 of the loaded list makes 5 current.
        if (service != null && loaded != null) {
            Playlist current = service.getPlaylist();
            if (current != null) {
                if (!current.isEqualTo(playlist)) {
                    // A service playing an unrelated playlist keeps it; the loaded one is not
                    // handed over.
                    if (!current.isSamePlaylist(loaded)) return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(loaded.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) index = loaded.indexOf(currentItem.url);
                        }
                        else index = -1;
                    }
                    if (loaded.isValidIndex(index)) loaded.setCurrentIndex(index);
                }
                // The loaded playlist takes over the service's playback state, so rows and the
                // saved state show what is really playing.
                loaded.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(loaded);
            service.startIndex = 0;
        }
    }

    private void setTitleText(String title) {
        // The text is also kept in statusText, which onSaveInstanceState stores and the receivers
        // compare with the "no track" string.
        statusText = title;
        if (titleText == null) titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setText(title);
    }

    private void setTotalText(String text) {
        if (totalText == null) totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) totalText.setText(text);
    }

    private void setElapsedText(String text) {
        if (elapsedText == null) elapsedText = (TextView)findViewById(R.id.time_current);
        if (elapsedText != null) elapsedText.setText(text);
    }

    private void startTimer() {
        // Blinking needs the elapsed-time view to have been looked up already; it starts from a
        // visible state.
        if ((blinkTimer != null) && (elapsedText != null)) {
            blinkTimer.start();
            elapsedText.setVisibility(View.VISIBLE);
        }
    }

    private void stopTimer() {
        // After stopping the elapsed time is left visible, even if the last tick hid it.
        if (blinkTimer != null) blinkTimer.stop();
        if (elapsedText != null) elapsedText.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the track current, then, if the adapter has an item there and the service is known,
     * hands the service this playlist and sends PLAY with the index. A cleared titleText lets
     * updateSeekBar set the new title; an unbound service is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = adapter.getItem(index);
        if (audioItem != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;
            service.setAutoStart(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.dev663676.app705449.extra.TRACK_INDEX", index);
            startService(intent);
            titleText = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else updateSeekBar();
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The bar is enabled only while the service holds this playlist. With a track its max is
        // the duration and its progress the current position, each -1 shown as 0 or "0:00", and a
        // playing track schedules the 1000 ms progress refresh.
        if (service != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (service.hasTrack()) {
                seekBar.setMax(service.getDuration());
                if (titleText == null) setTitleText(service.getTrackTitle());

                int pos = service.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setElapsedText("0:00");
                }
                pos = service.getDuration();
                if (pos != -1) {
                    setTotalText(TimeFormatter.format(pos));
                } else {
                    setTotalText("0:00");
                }
                if (service.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (service == null) return;

                    if (fromUser) {
                        // A drag always updates the elapsed text, but seeks the player only while
                        // this playlist is the service's.
                        if (isPlaylistActive()) service.seekTo(progress);
                        setElapsedText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPause(service.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
    }

    private void savePosition() {
        if (layoutManager == null) return;
        // -1 from the layout manager, when no row is fully visible, is stored as row 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity goes
                // further into the background.
                editor.commit();
            }
        }
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf throws IllegalArgumentException on a
     * name that is not a constant. The fallback to the playlist or service applies only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (service != null) mode = service.getDefaultShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String name = null;
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (service != null) mode = service.getDefaultRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void refreshModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on keeps the current icon and tints it with the highlight color; sequential restores
     * the shuffle icon in the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) return;

        switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the mode on the activity's playlist and, if it is on, shuffles it. The service's
     * playlist gets the mode as well and is shuffled separately unless matchesPlaylist says it
     * matches the activity's. The choice is then stored and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist pl = null;
        if (service != null) pl = service.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.matchesPlaylist(playlist)) pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (info != null && info.length() > 0) showMessage(info);
    }

    /**
     * Off shows the plain repeat icon dimmed, one track the repeat-one icon highlighted, all
     * tracks the plain icon highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) return;

        switch (mode) {
            default:
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeAttributes.getColorAttr(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and the preferences in that order;
     * only the toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (service != null) service.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (info != null && info.length() > 0) showMessage(info);
    }

    /**
     * One Toast is kept and reused, so quick taps replace its text instead of queueing a new toast
     * for each.
     */
    private void showMessage(String info) {
        if (info == null) return;
        if (info.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Resets the seek bar and elapsed time to the start, looking the bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setElapsedText("0:00");
    }

    /**
     * Checks that external storage is mounted, that the track exists and is not a live stream, and
     * that a ringtone has a phone to ring, each failure giving a toast. Then SetRingtoneService
     * gets the item, the playlist folder and the type to do the work.
     */
    private void setAsRingtone(final int trackIndex, final int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.source.isLive()) Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else {
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev663676.app705449.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is already
     * held, or asks for it through a rationale dialog or a direct request using requestCode, whose
     * result arrives in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio225685.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirm(getString(R.string.file_save_permission_request), yesListener, cancelListener);
            }
            else ActivityCompat.requestPermissions(Audio225685.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the request and asks the user first; Yes opens the system write-settings screen for
     * this package with request code 50, while No or cancel drops the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev663676.app705449"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirm(getString(R.string.write_settings_permission_request), yesListener, cancelListener);
    }

    /**
     * Both buttons use the same listener, which tells them apart by whichButton; cancelling the
     * dialog calls cancelListener instead.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, yesListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The manager reloads the saved JSON when it is older than the given age; 86400000 ms is 24 ×
     * 60 × 60 × 1000, one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.LOAD", null, this, Audio225685_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", "Audio225685_playlist.json");
        loadIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once and posts the dialog work to handler, so it runs on the
     * thread that created the activity whatever thread the callback uses.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the fields are filled and dialog 2 is
                    // shown from the top.
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Clears the fetch state and the track-info fields before the track-info callbacks
     * (Audio225685_TrackInfoCallback, Audio225685_BasicTrackInfoRunnable) fill them, so no value
     * of an earlier track survives.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Fills the track-info fields from stream stats. A stats object identical to
     * TrackMetadata.empty() counts as none. Example: title "Station" and song "Song" give "Station",
     * two line breaks, then "Song". A non-zero status reads as online.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata stats) {
        String info;
        // The check is by reference, so only the shared empty() object means no stats.
        if (stats != null && stats != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // The server name, when present, goes under the item's title after a blank line.
            trackInfoTitle = stats.getServerName().length() > 0 ? item.title + newline + newline + stats.getServerName() : item.title;
            info = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.totalListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Stream info has no artist, album or year; only the item's own description is kept.
        trackInfoDescription = item.description;
    }

    private String describeItem(final AudioItem item) {
        // The title gets an optional bracket built from the artist, album and year in that order,
        // followed by the URL. For example title "T", artist "A" and year "1999" give "T (A,
        // 1999)" and then the URL. An untitled item uses its URL alone, and the result is wrapped
        // in the "listening to" string.
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String path = item.url;
                if (path != null && path.length() > 0) info = item.url;
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", "+album;
                        if (hasYear) title += ", "+year;
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) title += ", "+year;
                        }
                        else {
                            if (hasYear) title += year;
                        }
                    }
                    title += ")";
                }
                info = title;
                if (item.hasUrl()) {
                    if (info.length() > 0) info += " ";
                    info += item.url;
                }
            }
        }
        info = getString(R.string.listening_to, info);
        return info;
    }

    /**
     * Checks every playlist item's cache entry against storage in the background and, while the
     * service plays this playlist, sets the current track's playing, streaming or paused status.
     * It returns whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio225685 activity;
        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean isChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With isStorageReady() false no cached file is treated as present. Pinned entries
                // then fall back and downloaded ones drop to NONE.
                boolean hasSd = ConnectivityUtil.isStorageReady();
                boolean autoDownload = ConnectivityUtil.isDownloadAllowed();
                boolean isPlaylistPlaying = false;
                if (activity.service != null) {
                    isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // AudioItem.empty() makes isCurrentTrack false for every item when the service
                    // is playing some other playlist.
                    AudioItem currentItem = isPlaylistPlaying ? activity.service.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        // An offline entry whose file is gone loses its downloaded mark; a
                        // DOWNLOADED entry is marked again if its file exists and reset to NONE if
                        // not.
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            if (cachedItem.offline) {
                                boolean hasFile = (hasSd && activity.hasCachedFile(cachedItem.path));
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    isChanged = true;
                                }
                            }
                            else {
                                CacheItem.CacheStatus cacheStatus = cachedItem.status;
                                if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean hasFile = (hasSd && activity.hasCachedFile(cachedItem.path));
                                    if (hasFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                            CacheItem.CacheStatus status = cachedItem.status;
                            // Queued items start downloading only when downloads are allowed, and
                            // only for playable non-live tracks.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isPlayable() && !(item.source.isLive())) activity.cacheService.download(item.url);
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // A PLAYING or STREAMING mark left on any track other than the one
                                // now playing from this playlist becomes STOPPED; for example
                                // every such mark is stopped while the service plays another
                                // playlist.
                                if (!isPlaylistPlaying || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }
                        // The current track's status follows the service: streaming or playing
                        // when it plays, paused when paused; other states leave it unchanged.
                        if (isPlaylistPlaying) {
                            if (isCurrentTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    isChanged = true;
                                }
                                else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player service bound, only the file checks run and playback statuses
                    // are left alone.
                    int numItems = activity.playlist.size();
                    for (int index = 0; index < numItems; ++index) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.url;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.cacheService.getItem(uri);
                            if (cachedItem.offline) {
                                boolean hasFile = (hasSd && activity.hasCachedFile(cachedItem.path));
                                if (!hasFile) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    isChanged = true;
                                }
                            }
                            else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean hasFile = (hasSd && activity.hasCachedFile(cachedItem.path));
                                if (hasFile) {
                                    activity.cacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean isChanged = (Boolean)result;
            if (isCancelled() || !isChanged || activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the player service's local broadcasts. Everything is ignored unless the service is
     * playing this activity's playlist, so broadcasts about another playlist never change this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev663676.app705449.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.STATE");
                intent.getIntExtra("com.mivorio.dev663676.app705449.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(name)) {
                    // Preparing shows the new title with pause visible and resets the position to
                    // zero; Playing refreshes the seek bar; Paused starts the blinking elapsed
                    // time.
                    case Preparing:
                        if (service != null) setTitleText(service.getTrackTitle());
                        updatePlayPause(true);
                        stopTimer();
                        if (seekBar != null) seekBar.setProgress(0);
                        setElapsedText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        stopTimer();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        startTimer();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopTimer();
                        // The "no track" placeholder stays after a stop; any other title is
                        // cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTitleText("");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev663676.app705449.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the "no track" placeholder; while the service
                // is stopped, other text is replaced by an empty title unless the placeholder is
                // already shown.
                String title = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) title = "";
                setTitleText(title);
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev663676.app705449.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev663676.app705449.extra.ERROR_MESSAGE");
                // A player error message replaces the title.
                if (error != null) setTitleText(error);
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

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a missing saved file starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean same = true;
                // Computed before the playlist is replaced: same is true only with a bound service
                // whose playlist is either absent or the same as the activity's old one.
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) same = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio225685_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The loaded playlist takes the stored modes, is synced with the service,
                    // shown and saved again; when the service followed the old playlist it
                    // receives the new one directly.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    requestSave();
                    if (same) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player on this playlist needs the blinking elapsed time restored
                    // after the refresh.
                    if (service != null && isPlaylistActive()) {
                        if (service.getPlaybackState() == AudioService.PlaybackState.Paused) startTimer();
                    }
                }
            }
            else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt by expansion from the
                // resource arrays.
                startExpansion();
            }
            else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without a separate save, because startExpansion already
                // asks the manager to save after expanding.
                boolean same = true;
                if (service == null || (service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist))) same = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio225685_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    refreshModes();
                    if (same) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The manager sends its status as an enum name; only an expansion error needs
                    // action here, since only expansion runs the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
