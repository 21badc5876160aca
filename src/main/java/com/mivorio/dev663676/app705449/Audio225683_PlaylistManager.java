/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Load and
 * expand store their result in the static sharedPlaylist, and expand and save read it from there,
 * so a load or a setSharedPlaylist call must come first. Each phase change goes through setStatus,
 * which writes the status to a field and to SharedPreferences so that the static getStatus helpers
 * can read it from any context. ACTION_CANCEL is handled in onStartCommand, which marks the
 * running loader or expander so the worker sees the cancellation at its next check.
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

public class Audio225683_PlaylistManager extends IntentService
{
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  /**
   * Set only by ACTION_CANCEL and never cleared in this instance, so any later LOAD or EXPAND
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  // Actions, extras and broadcasts:
  private static final String _PACKAGE = "com.mivorio.dev663676.app705449";
  private static final String _APP = "Audio225683";
  private static final String _CLASS = "PlaylistManager";
  private static final String ACTION_PREFIX = _PACKAGE + "." + _APP + "." + _CLASS + ".";
  public static String getActionPrefix() { return ACTION_PREFIX;}
  private static final String _BROADCAST = ACTION_PREFIX + "broadcast.";
  public static final String BROADCAST_ERROR = _BROADCAST + "ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = _BROADCAST + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = _BROADCAST + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = _BROADCAST + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = _BROADCAST + "PLAYLIST_SAVED";
  private static final String _ACTION = ACTION_PREFIX + "action.";
  public static final String ACTION_LOAD = _ACTION + "LOAD";
  public static final String ACTION_EXPAND = _ACTION + "EXPAND";
  public static final String ACTION_SAVE = _ACTION + "SAVE";
  public static final String ACTION_CANCEL = _ACTION + "CANCEL";
  // Extras are not prefixed with the app name:
  private static final String _EXTRA = _PACKAGE + "." + _CLASS + ".extra.";
  public static final String EXTRA_FILES_RES_ID = _EXTRA + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = _EXTRA + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = _EXTRA + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA + "MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = _EXTRA + "STATUS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA + "SAVE_AFTER_EXPANDING";
  /**
   * Names the preferences file that holds only SETTING_STATUS; it equals ACTION_PREFIX without the
   * trailing dot.
   */
  public static final String PREFS_NAME = _PACKAGE + "." + _APP + "." + _CLASS;
  public static final String SETTING_STATUS = "STATUS";
  public static final String EXTRA_PLAYLIST_ID = _EXTRA + "PLAYLIST_ID";

  /**
   * Static, so it outlives a single service instance; a load or expand replaces it, and expand and
   * save read it.
   */
  private static Playlist sharedPlaylist;
  static Playlist getSharedPlaylist() { return sharedPlaylist;}

  public Audio225683_PlaylistManager()
  {
    super("Audio225683_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
      super.onCreate();
      
      // Get a local broadcast manager:
      broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
      // The loader is not cancelled while SAVING, because savePlaylist reuses playlistLoader as
      // the file writer. The expander is cancelled whatever the status.
      if(status != PlaylistStatus.SAVING) {
        if(playlistLoader != null) {
          if(playlistLoader.isPending() || playlistLoader.isRunning()) {
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;  // Cancelled
          }
        }   
      } 
      if(playlistExpander != null) {
        if(playlistExpander.isPending() || playlistExpander.isRunning()) {
          playlistExpander.cancel();  // Cancelled
        }
      }    
      super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is acted on here rather than in onHandleIntent because queued intents run one at a
    // time, so a queued CANCEL would only be seen after the current job ended. The intent still
    // goes on to super and is later ignored by onHandleIntent.
    if(intent != null) {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED; // Cancelled
        } 
        if(playlistExpander != null) {
          playlistExpander.cancel(); // Cancelled
        }
        stopSelf();
      }
    }

  return super.onStartCommand(intent, flags, startId);  
  }

  @Override
  protected void onHandleIntent(Intent intent) {
      if (intent != null) {
          final String action = intent.getAction();

          if (ACTION_LOAD.equals(action)) {  
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age is 24 hours (86,400,000 ms).
            // createLoadIntent passes 0, which turns the age check off in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default of 24 hours
            // A null filename leads to an error broadcast without EXTRA_FILENAME, because
            // broadcastError skips null extras.
            if(filename == null || "".equals(filename)) {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(filename, null);
              return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // Even a successful load is thrown away if any cancel mark is set, including one on an
            // expander left over from an earlier EXPAND in this instance.
            if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||  
                (playlistExpander != null && playlistExpander.isCancelled())){  // was this task cancelled?
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
              return;
            }
            // On success loadPlaylist has already set FRESH. On failure, EXTRA_STATUS carries
            // whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING
            // when readFile reported failure.
            if(loadedPlaylist != null) {                                // The playlist was loaded
              if(loadedPlaylist != null) {
              	sharedPlaylist = loadedPlaylist;
                Intent sendintent = new Intent();
                sendintent.setAction(BROADCAST_PLAYLIST_LOADED);
                sendintent.addCategory(Intent.CATEGORY_DEFAULT);
                sendintent.putExtra(EXTRA_FILENAME, filename);
                sendintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(sendintent);    
              }
            } else {                                          // The playlist was not loaded!
              Intent sendintent = new Intent();
              sendintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              sendintent.addCategory(Intent.CATEGORY_DEFAULT);
              sendintent.putExtra(EXTRA_STATUS, status.name());
              sendintent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(sendintent); 
            }
          } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Start the expansion with whatever playlist is in memory:
            Playlist playlistToExpand = sharedPlaylist;
            if(playlistToExpand == null) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
              return;
            }
            final String oldPlaylistId = playlistToExpand.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check, so with the flag true savePlaylist still
            // runs, rejects the null name and broadcasts ERROR_SAVING.
            final boolean saveAfterExpanding = 
              !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if(cancelled){
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistToExpand.id);
              return;
            } else if(playlistToExpand != null) {
              final Resources res = this.getResources();
              if(res != null) {
                // The expander is created from the source id and name, and the metadata lines
                // below copy the remaining fields so the built playlist keeps them.
                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                if(playlistExpander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId); 
                  
                  playlistExpander.description = playlistToExpand.description;
                  playlistExpander.author = playlistToExpand.author;
                  playlistExpander.imageUrl = playlistToExpand.imageUrl;
                  playlistExpander.category = playlistToExpand.category;
                  
                  expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // Checked after expand returns, because a cancel from onStartCommand only marks the
            // expander and does not stop this thread.
            if(playlistExpander != null && playlistExpander.isCancelled()) {  // was this task cancelled?
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, oldPlaylistId);
              return;
            }
            if(expandedPlaylist != null) {                       // The playlist was expanded
            	// AudioService is given the playlist as it was before expansion. sharedPlaylist is
            	// replaced before the broadcast is sent, so receivers that call getSharedPlaylist
            	// get the expanded playlist.
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(playlistToExpand);
              if(expandedPlaylist != null) {
                Intent sendintent = new Intent();
                sendintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                sendintent.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expandedPlaylist;
                sendintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(sendintent);    
              }
              // The save step overwrites EXPANDED with SAVING and then SAVED or ERROR_SAVING.
              if(saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {                                          // The playlist was not expanded!
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, oldPlaylistId);
            }
          } else if (ACTION_SAVE.equals(action)) { 
            // When sharedPlaylist is null or the filename is empty, savePlaylist sets ERROR_SAVING
            // and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(sharedPlaylist, filename); 
          } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do.
          } 
      }
  }

  /**
   * Creates a new PlaylistFile for each load and stores it in playlistLoader so that
   * onStartCommand and onDestroy can cancel it. Returns null on cancel, failure, staleness or
   * exception, and sets a status for each case except cancel and failure.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    playlistLoader = new Playlist.PlaylistFile();
    Playlist loaded = null;
    if(playlistLoader != null) {
      try {
        // The time is taken before reading, so the time spent reading the file does not count
        // toward the playlist's age.
        long now = System.currentTimeMillis();
        playlistLoader.readFile(this, filename);
        if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {  // was this task cancelled or did it fail?
          return null;
        }
        long age = now - playlistLoader.timestamp;
        // A maxAge of 0 or less turns the age check off. A timestamp in the future (age < 0)
        // counts as stale. Example: maxAge 86,400,000 and a file saved 25 h ago gives age
        // 90,000,000, which is STALE.
        if(maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        loaded = playlistLoader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told only about fresh loads; stale or missing files return before this
        // point.
        AudioService.onPlaylistLoaded(loaded);
      } catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loaded;
  }
  
  /**
   * Every path that does not return after the SAVED broadcast, whether from bad arguments or a
   * write exception, falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistLoader with a writer for this playlist, which is why onDestroy leaves the
      // loader alone while SAVING.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if(playlistLoader != null) {
        try {
          playlistLoader.writeFile(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent sendintent = new Intent();
          sendintent.setAction(BROADCAST_PLAYLIST_SAVED);
          sendintent.addCategory(Intent.CATEGORY_DEFAULT);
          sendintent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(sendintent);    
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    return;
  }
  
  /**
   * EXTRA_STATUS is read from the status field, so callers set the failure status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent sendintent = new Intent();
    sendintent.setAction(BROADCAST_ERROR);
    sendintent.addCategory(Intent.CATEGORY_DEFAULT);
    sendintent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {sendintent.putExtra(EXTRA_FILENAME, filename);}
    if(playlistId != null) {sendintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
    broadcastManager.sendBroadcast(sendintent); 
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field is updated first for the threads in this service, and the preference write lets
    // other components read the status through getStatus.
    this.status = status;
    // commit writes synchronously, so getStatus called right after this
    // sees the new value.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString(SETTING_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been saved yet. A saved name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if(settings != null && settings.contains(SETTING_STATUS)) {
      status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Reads the saved status, so the result reflects the last setStatus call even when this service
   * is not running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;  
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;  
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
  }
  
  /**
   * Lets a caller supply the playlist that a later EXPAND or SAVE will use without going through
   * ACTION_LOAD.
   */
  static void setSharedPlaylist(Playlist playlist) {
	  sharedPlaylist = playlist;
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Audio225683_PlaylistManager.ACTION_LOAD,
        null, context, Audio225683_PlaylistManager.class);
    intent.putExtra(Audio225683_PlaylistManager.EXTRA_FILENAME, filename);
    // A maximum age of 0 turns the staleness check off, so a saved file loads whatever its
    // timestamp.
    intent.putExtra(Audio225683_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
}
