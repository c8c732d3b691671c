package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavanor.rita.Playlist.PlaylistExpander;
import com.quavanor.rita.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} which loads, saves and expands {@link Playlist}s.
 * 
 * Send an intent with one of the load, save or expand actions to have the
 * operation performed on the background thread. An intent with the cancel
 * action stops the current operation.
 */
public class Audio486279_PlaylistManager extends IntentService {
	
	/**
	 * Actions and broadcast names share this prefix, so changing it renames every action and
	 * broadcast that senders and receivers match on. Extras use the separate EXTRA_PREFIX below.
	 */
	private static final String ACTION_PREFIX = "com.quavanor.rita.Audio486279.PlaylistManager.";	
	
	/** Action String for identifying a load request. **/
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Action String for identifying a save request. **/
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** Action String for identifying an expand request. **/
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** Action String for identifying a cancel request. Stops current process if possible. **/
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Prefix for extras values. **/
	private static final String EXTRA_PREFIX = "com.quavanor.rita.PlaylistManager.";
	
	/** Key for the filename extra. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/** Key for the extra for the maximum age of loaded Playlists to accept. **/
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Key for the playlist files id. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** Key for the playlist titles id. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** Key for the playlist descriptions id. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** Key for the playlist track types id. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/** Key for the playlist playlist id. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Key for the boolean that indicates whether the playlist should be saved after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcast actions reuse ACTION_PREFIX, so they sit in the same namespace as the request
	 * actions.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/** Action for broadcasting that a Playlist was successfully loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Sent when a load was not cancelled but produced no playlist: stale, not found or failed. It
	 * carries the status name and the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** Action for broadcasting that a Playlist was expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/** Action for broadcasting that a Playlist was saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/** Action for broadcasting that a problem occurred (with, or without playlist information). */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Holds a PlaylistStatus name, which receivers can turn back into the enum with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * SharedPreferences key for the last status. setStatus writes it and getStatus reads it.
	 */
	private static final String LAST_PLAYLIST_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Each load or save replaces the store, and each expansion replaces
	 * the expander.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistExpander expander;

	/** Set in onStartCommand() and read in onHandleIntent(). */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * Load and expand replace it; save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Kept in memory for broadcasts and onDestroy, and also saved to preferences for other
	 * components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Constructs the PlaylistManager. Calls super() with the name of the IntentService.
	 */
	public Audio486279_PlaylistManager() {
		super("Audio486279_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so a save in progress is not cut
		// short. A load or expansion is still cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(store != null && (store.isLoading() || store.isSaving())) {
				store.state = PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/** 
	 * Cancels the working on current intents if the cancel action is used, 
	 * but not the processing of subsequent actions with different intents. 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//Notify the onHandleIntent() of the change.
				cancelled = true;
				if(store != null) {
					store.state = PlaylistStore.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A value of 0 or
				// less turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);

					// Any cancellation flag suppresses both the loaded and the not-loaded
					// broadcast and reports CANCELLED_LOADING instead.
					if(!cancelled && (store == null || !store.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if(pl == null) {
							Intent intentError = new Intent();
							intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentError.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentError.putExtra(EXTRA_STATUS, status.name());
							intentError.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intentError);
						} else if(pl != null) {

							Intent intentLoad = new Intent();
							intentLoad.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoad.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is published before the broadcast, so receivers that
							// call getCurrentPlaylist see it.
							currentPlaylist = pl;

							intentLoad.putExtra(EXTRA_FILENAME, filename);
							intentLoad.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(intentLoad);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if(pl != null) {

					final String plId = pl.id; 
					
					// Callers must supply all four ids. Resource id 0 is never valid, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename);

					Playlist newPl = null;
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if(pl != null){
						Resources res = getResources();
						if(res != null) {
							expander = new PlaylistExpander(pl.id, pl.folder);
							if(expander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;

								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								expander.loadMode = pl.loadMode;
								expander.shuffleMode = pl.shuffleMode;
								expander.repeatMode = pl.repeatMode;
								newPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else if(newPl != null) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPl);

						//Broadcast that a new playlist has been expanded.
						if(newPl != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast, as in the load path.
							currentPlaylist = newPl;

							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							broadcaster.sendBroadcast(intentExpanded);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if(saveAfterExpanded) {
							savePlaylist(newPl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand().
			}
		}
	}

	/**
	 * @return null if it is not loaded or empty, or a fresh {@link Playlist}.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		store = new PlaylistStore();
		if(store != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				final long now = System.currentTimeMillis();

				store.load(this, filename);

				if(!store.isCancelled() && !store.hasFailed()) {
					//Only load media if the playlist isn't stale.
					long age = now - store.savedTimeMillis;
					// A timestamp in the future (negative age) counts as stale when maxAge > 0.
					// Example: maxAge 86,400,000 and a file saved two hours ago gives age
					// 7,200,000, so the playlist is fresh.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the store lets onStartCommand and onDestroy act on the store doing this
			// save.
			store = new PlaylistStore(playlist);
			if(store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				//Save failed, so go to the ERROR_SAVING status below.
			}
		} 
		// Reached when the playlist or filename is missing, or when the save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates memory and preferences together. commit() writes synchronously, so a following
	 * getStatus call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(LAST_PLAYLIST_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.quavanor.rita.Audio486279.PlaylistManager", MODE_PRIVATE);
		if(pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}	
	}

	/** Returns the PlaylistStatus, or UNKNOWN if it the shared preference couldn't be found. */
	static PlaylistStatus getStatus(ContextWrapper ctxWrap) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctxWrap.getSharedPreferences("com.quavanor.rita.Audio486279.PlaylistManager", MODE_PRIVATE);
		if(pref != null && pref.contains(LAST_PLAYLIST_STATUS)) {
			String statusName = pref.getString(LAST_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/** Return true is the most recent playlist-related activity was expanding. */
	static boolean isExpanding(ContextWrapper ctxWrap) {
		return getStatus(ctxWrap) == PlaylistStatus.EXPANDING; 
	}

	/** Return true is the most recent playlist-related activity was loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStatus(ctxWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	/** Return true is the most recent playlist-related activity was saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = getStatus(ctxWrap);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * maxAge 0 means a playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio486279_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}
}
