/*
 * An IntentService that loads, expands and saves a playlist off the main thread, handling one
 * queued intent at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, and each outcome goes out as a local broadcast. The static sharedPlaylist is
 * the playlist the actions share: LOAD sets it from a file, EXPAND replaces it with a version
 * built from resource arrays, and SAVE writes it. CANCEL is handled at once in onStartCommand by
 * flagging the loader and expander, and onHandleIntent checks those flags before it accepts a
 * result. Static status readers let other components query progress from preferences.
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

public class Audio225680_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance. It is written by setPlaylist and by a
   * successful LOAD or EXPAND, and read by getPlaylist, EXPAND and SAVE.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  /**
   * Holds the last value passed to setStatus; broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it.
   */
  private volatile boolean cancelled;

  public Audio225680_PlaylistManager() {
    super("Audio225680_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge >
   * 0. When the extra is absent, onHandleIntent falls back to 86,400,000 ms.
   */
  static Intent createLoadIntent(Context ctx, String playlistFile) {
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.LOAD", null, ctx, Audio225680_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", playlistFile);
    loadPlaylistIntent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadPlaylistIntent;
  }

  /**
   * Returns null on cancellation, read failure, staleness, a missing file or an IO error. It sets
   * STALE, NOT_FOUND or ERROR_LOADING for the last three. On success it sets FRESH and notifies
   * AudioService before returning.
   */
  private Playlist loadPlaylist(String playlistFile, long maxAge) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistFile();
    if(this.playlistLoader != null) {
      PlaylistStatus playlistStatus;
      try {
        // Age is measured from before readFile(). Example: timestamp 3,600,000 ms old against a
        // maximum of 86,400,000 means the file is fresh.
        long now = System.currentTimeMillis();
        this.playlistLoader.readFile(this, playlistFile);
        // A cancelled or failed readFile returns null and leaves the status as the caller set it.
        if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
          long age = now - this.playlistLoader.timestamp;
          // with a positive maximum age, files that are too old or dated in the future are stale
          if(maxAge > 0 && (age < 0 || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
          }

          playlist = this.playlistLoader.createPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }

        return playlist;
      }
      catch(FileNotFoundException ex) {
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch(IOException ex) {
        ex.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }

      this.setStatus(playlistStatus);
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any context without a running service. It returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus defStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager", Context.MODE_PRIVATE);
    // A stored name that is not a PlaylistStatus constant makes valueOf
    // throw IllegalArgumentException.
    return prefs == null || !prefs.contains("STATUS") ? defStatus : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return Audio225680_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus current = Audio225680_PlaylistManager.readStatus(ctx);
    return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus current = Audio225680_PlaylistManager.readStatus(ctx);
    return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
  }

  /**
   * Action and broadcast names begin with this prefix; the extra keys use a different one.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist) {
    Audio225680_PlaylistManager.sharedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
   * broadcast, which may carry no file name. An IOException from writeFile also ends there; only a
   * completed write sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String playlistFile) {
    if(playlist != null && (playlistFile != null) && !"".equals(playlistFile)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistFile(playlist);
      if(this.playlistLoader == null) {
        return;
      }

      try {
        this.playlistLoader.writeFile(this, playlistFile);
        this.setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", playlistFile);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch(IOException ex) {
        ex.printStackTrace();
      }
    }

    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(playlistFile, null);
  }

  /**
   * commit() writes synchronously, so readStatus in another component sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if(ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }

  /**
   * Sends the current status name, so callers must call setStatus with the failure status before
   * calling this.
   */
  private void broadcastError(String playlistFile, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", this.status.name());
    if(playlistFile != null) {
      intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", playlistFile);
    }

    if(playlistId != null) {
      intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist() {
    return Audio225680_PlaylistManager.sharedPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because onCreate runs before any intent is handled, and every broadcast path
    // uses it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader in use while the status is SAVING is not marked cancelled; a pending or running
    // load is.
    if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || (this.playlistLoader.isRunning()))) {
      this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    if(this.playlistExpander != null && (this.playlistExpander.isPending() || (this.playlistExpander.isRunning()))) {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      String action = intent.getAction();
      // LOAD needs a non-empty file name, otherwise it ends with ERROR_LOADING.
      if("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.LOAD".equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String playlistFile = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        Playlist playlist = null;
        if(playlistFile != null && !"".equals(playlistFile)) {
          playlist = this.loadPlaylist(playlistFile, maxAge);
          // Cancellation takes precedence over a non-null result: the playlist is not stored and
          // CANCELLED_LOADING is broadcast instead.
          if((this.cancelled) || this.playlistLoader != null && this.playlistLoader.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(playlistFile, null);
          }
          else if((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(playlistFile, null);
          }
          else if(playlist != null) {
            if(playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored only when loading succeeds, before receivers of PLAYLIST_LOADED can ask for
              // it.
              Audio225680_PlaylistManager.sharedPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", playlistFile);
              broadcast.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }

            return;
          }
          else {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when readFile reported failure without throwing.
            broadcast.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", playlistFile);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(playlistFile, null);
        }
      }
      else if("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.EXPAND".equals(action)) {
        // EXPAND builds on the current sharedPlaylist. Without one it ends with ERROR_EXPANDING
        // and no file or id.
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist oldPlaylist = Audio225680_PlaylistManager.sharedPlaylist;
        if(oldPlaylist != null) {
          String oldPlaylistId = oldPlaylist.id;
          // A missing resource-id extra leaves 0, which is not a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String playlistFile = intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
          // A null file name passes the empty check, so saveAfter can be true. savePlaylist then
          // reports ERROR_SAVING for it.
          boolean saveAfter = !"".equals(playlistFile) && intent.getBooleanExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist playlist = null;
          if(this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, oldPlaylist.id);
            return;
          }
          else if(oldPlaylist != null) {
            Resources res = this.getResources();
            if(res != null) {
              // The new playlist keeps the old id and name and copies author, description, info
              // and imageUrl. Tracks come from the four parallel resource arrays.
              this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if(this.playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                this.playlistExpander.author = oldPlaylist.author;
                this.playlistExpander.description = oldPlaylist.description;
                this.playlistExpander.info = oldPlaylist.info;
                this.playlistExpander.imageUrl = oldPlaylist.imageUrl;
                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // A cancel that arrives during expand() is checked only here, after build, and it takes
          // precedence over the built playlist.
          if((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, oldPlaylistId);
          }
          else if(playlist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the old playlist, and only afterwards is sharedPlaylist replaced
            // with the expanded one.
            AudioService.onPlaylistExpanded(oldPlaylist);
            if(playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              Audio225680_PlaylistManager.sharedPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }

            if(saveAfter) {
              // Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              this.savePlaylist(playlist, playlistFile);
            }

            return;
          }
          else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, oldPlaylistId);
          }

          return;
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }
      }
      else if("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again only when both the shared playlist and the file name are
        // usable.
        this.setStatus(PlaylistStatus.SAVING);
        this.savePlaylist(Audio225680_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME"));
        return;
      }
      else if("com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so CANCEL acts at once instead of waiting behind the
    // intent being handled. It is still passed to super and queued, where onHandleIntent ignores
    // it.
    if(intent != null && "com.mivorio.dev663676.app705449.Audio225680.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if(this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }

      // stopSelf leads to onDestroy, which cancels any pending or running expander as well.
      this.stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
