/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * in SharedPreferences through setStatus, so other components can poll it with the static
 * readStatus helpers. Results go out as local broadcasts. The loaded or expanded playlist is kept
 * in a static field that getCurrentPlaylist exposes. A CANCEL request is caught in onStartCommand
 * on the main thread and flags the loader and expander that the worker thread is using.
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

// A background service, which loads, expands and saves a playlist

public class Audio225679_PlaylistManager extends IntentService {
	
	/**
	 * This field is static, so the playlist outlives each service instance and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. playlistLoader holds the file object for both
	 * loading and saving.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audio225679_PlaylistManager() {
		super("Audio225679_PlaylistManager");
	}
	
	//	Common methods
	public static String getActionPrefix() {
		return "com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.";
	}

	/**
	 * The status comes from preferences rather than from the instance field, so it can be read
	 * without a running service. UNKNOWN is returned when nothing has been stored yet. valueOf
	 * expects a name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = 
			context.getSharedPreferences("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus pStatus = readStatus(context);
		return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()  {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//	Save playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		//	Check parameters
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the writer here, which is why onDestroy leaves it
			// alone while the status is SAVING.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if(this.playlistLoader != null) {
				try {					
					this.playlistLoader.writeFile(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					//	OK tell everyone that we have saved the playlist
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(intent);
					// Returning early keeps the error path below for invalid arguments and failed
					// writes only.
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		//	Oh dear looks like something went horribly wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", this.status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		//	OK tell everyone that something failed
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", status.name());
		if(fileName != null)
			intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", fileName);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}


	///////////
	//	Load playlist
	///////////
	
	static Intent createLoadIntent(Context context,
			                       String fileName) {
		final Intent intent = new Intent(context, Audio225679_PlaylistManager.class);
		intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 turns off the age check in loadPlaylist. If the extra is missing,
		// onHandleIntent uses 86400000 ms, which is 24 hours.
		intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.readFile(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					//	If maxAge is > 0 we should check playlist is no older than
					//	maxAge milliseconds
					long fileAge = now - playlistLoader.timestamp;
					// fileAge >= 0 rejects timestamps in the future. For example, with a maxAge of
					// 86400000 and a file saved 2 hours ago, fileAge is 7200000, so the playlist
					// is accepted and marked FRESH. A file 25 hours old is marked STALE and null
					// is returned.
					if(maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// If the read is cancelled or fails without an exception, no status is set here and null
		// is returned, so the caller decides what to report.
		return playlist;
	}
	
	///////////////
	//	Intent service stuff
	//////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		//	Get the local broadcast manager
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//	If we are not saving stop loading or expanding
		if(status != PlaylistStatus.SAVING) {
			// Only a loader that is pending or running is flagged CANCELLED. The expander is
			// cancelled whatever the status.
			if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) 
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//	Override this so as to see the cancel action
		if(intent != null && "com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) 
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			if(playlistExpander != null) 
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.LOAD".equals(action)) {
				//	Try and load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String fileName = workIntent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
				final long maxAge = workIntent.getLongExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.MAX_AGE_MILLISECS",
						                                    86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any cancel signal takes priority over a playlist that has loaded, so a
					// cancelled load is reported as CANCELLED_LOADING even if the read finished.
					final boolean loadCancelled = (
							cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()));
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if(playlist != null) {
							//	Let everyone know the playlist has loaded
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", fileName);
							intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					} else {
						//	Oh dear load failed
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why the load failed, for example NOT_FOUND, STALE
						// or ERROR_LOADING, as set by loadPlaylist.
						intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.EXPAND".equals(action)) {
				//	Okay expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if(oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// Each extra is a string-array resource id, with 0 when absent. The four
					// arrays are passed together to the expander.
					final int titlesId = workIntent.getIntExtra(
							"com.mivorio.dev663676.app705449.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int filesId = workIntent.getIntExtra(
							"com.mivorio.dev663676.app705449.PlaylistManager.extra.FILES_RES_ID", 0);
					final int descsId = workIntent.getIntExtra(
							"com.mivorio.dev663676.app705449.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeId = workIntent.getIntExtra(
							"com.mivorio.dev663676.app705449.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFile = workIntent.getStringExtra(
							"com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveIt = (!"".equals(saveFile)) && workIntent
							.getBooleanExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									         false);
					// This checks for a cancel that arrived before expansion started, so no
					// resources are read and no expander is created.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander is given the old playlist's id and name, and it
							// copies the descriptive fields before expand() and build() produce
							// the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null) {						
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descs = resources.getStringArray(descsId);
								String[] trackTypes = resources.getStringArray(typeId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.copyright = oldPlaylist.copyright;
								newPlaylist = playlistExpander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// Cancellation during expansion is reported against the old playlist id, and
					// currentPlaylist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the old playlist, before currentPlaylist
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if(newPlaylist != null) {
							//	OK tell anyone who is listening
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent.putExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(intent);
						}
						// The save runs after the EXPANDED broadcast and sets its own SAVING, then
						// SAVED or ERROR_SAVING, status.
						if(saveIt) {
							savePlaylist(newPlaylist, saveFile);
						}

					} else {
						//	Oh dear something went wrong
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.SAVE".equals(action)) {
				//	Save playlist request?
				setStatus(PlaylistStatus.SAVING);
				final String fileName = workIntent.getStringExtra("com.mivorio.dev663676.app705449.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
				
			} else if ("com.mivorio.dev663676.app705449.Audio225679.PlaylistManager.action.CANCEL".equals(action)) {
				//	Cancelling is handled in onStartCommand
			}
		}
	}

}
