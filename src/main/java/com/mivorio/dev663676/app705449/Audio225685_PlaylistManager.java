/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The static current playlist is the shared
 * hand-off: a successful load or expand replaces it, and a save writes it out. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as isLoadingOrExpanding can read progress from any component. A CANCEL intent is acted on in
 * onStartCommand, before it is queued, by flagging the service and cancelling the active file
 * reader or expander.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225685_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names in this class begin with this prefix; the extras use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
     * load or expand, never on failure.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * read it, so each must run after the status it should report has been set.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL start and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept so onStartCommand and onDestroy can cancel the current read from outside the worker
     * thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Kept for the same reason as playlistFile; it stays set after an expand finishes.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Obtained in onCreate; these broadcasts reach only receivers registered with
     * LocalBroadcastManager in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio225685_PlaylistManager() {
        super("Audio225685_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a LOAD intent
     * without that extra gets the one-day default of 86400000 ms in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.LOAD", null,
                context, Audio225685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough, setting FRESH and notifying AudioService; otherwise it returns null and the status
     * says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancelled or failed
     * read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            PlaylistStatus tempStatus;
            try {
                // Taken before readFile, so time spent reading does not add to the file's age.
                long loadTime = System.currentTimeMillis();
                playlistFile.readFile(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long playlistAge = loadTime - playlistFile.timestamp;
                    // Example: maxAge 86400000 and a timestamp 5000 ms before loadTime gives age
                    // 5000, accepted; a timestamp later than loadTime gives a negative age, which
                    // is STALE unless maxAge is zero or below.
                    if (maxAgeMilliseconds <= 0 || ((playlistAge >= 0 && playlistAge <= maxAgeMilliseconds))) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A cancelled or failed load leaves the status untouched
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                tempStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                tempStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // Reached only through one of the catch blocks, since the try block always returns.
            setStatus(tempStatus);
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the shared preference rather than a field, so they work from any component
     * without a service instance; a missing status counts as UNKNOWN, which matches none of them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist, then sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null
     * playlist, a null or empty filename, or an IOException from writeFile all end in ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSave = new Intent();
                playlistSave.setAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSave.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSave.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(playlistSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is stored under STATUS as the enum name, and valueOf turns it back into the
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes the change before returning, so a readStatus call made right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Both identifiers are optional extras, left out when null; expand failures pass only the
     * playlist id, load and save failures only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) error.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) error.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running read is marked
        // cancelled; the expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE requests never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a CANCEL that arrived mid-read overrides the result,
                // even a playlist that loaded; the status becomes CANCELLED_LOADING.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = newPlaylist;
                        playlistLoaded.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", filename);
                        playlistLoaded.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the reader failed without throwing.
                    playlistNotLoaded.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoaded.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static current playlist, so an EXPAND only works after a load or
                // setCurrentPlaylist has supplied one.
                final Playlist playlistToExpand = currentPlaylist;
                //Track playlistId is only used for errors
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Four string-array resource ids, passed to the expander in the order files,
                // titles, descriptions, track types.
                int filesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveAsFilename = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");

                // A null filename passes the empty check here, and savePlaylist then reports
                // ERROR_SAVING for it.
                boolean saveAfterExpanding = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] playlistTitles = resources.getStringArray(titlesResId);
                            String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                            // Fields the constructor does not take are copied from the source
                            // playlist onto the expander before expand runs.
                            expander.album = playlistToExpand.album;
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.category = playlistToExpand.category;

                            expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        }
                    }
                }
                // A CANCEL during expand discards whatever expand returned, and the current
                // playlist stays as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();

                            playlistExpanded.setAction("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // Runs on the same worker thread after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static current playlist holds at this moment, whether it came
                // from a load, an expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String saveAsFilename = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, saveAsFilename);
            } else if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.CANCEL".equals(action)) {
                //Nothing to do here as onStartCommand handles cancellation
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread because the worker thread may still be busy with the
            // running intent and would not see a queued CANCEL until that intent finished.
            if ("com.mivorio.dev663676.app705449.Audio225685.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any reader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // super queues every intent for onHandleIntent, including CANCEL, which does no work
        // there.
        return super.onStartCommand(intent, flags, startId);
    }
}
