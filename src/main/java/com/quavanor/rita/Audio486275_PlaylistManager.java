/*
 * A background service that runs load, expand and save requests for a playlist one at a time on
 * its worker thread and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action. A load goes through loadPlaylist into a PlaylistStore. An expand builds a new
 * playlist from four string-array resources with a PlaylistExpander. A save writes a playlist
 * through a new PlaylistStore. Each status change is kept in a field and committed to shared
 * preferences, so other components can poll it with readStatus and its helpers. The static
 * currentPlaylist is set on a successful load or expand, and EXPAND and SAVE work from it, so a
 * load or setCurrentPlaylist must come first.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486275_PlaylistManager extends IntentService {

	/**
	 * The most recently loaded or expanded playlist (not saved to shared prefs).
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Created in onCreate; every outcome broadcast goes through it, so receivers must register
	 * with the local manager, not the system.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast send its
	 * name, so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio486275_PlaylistManager() {
		super("Audio486275_PlaylistManager");
	}
	
	/**
	 * Sets the playlist that a later EXPAND or SAVE request works from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A store still loading or saving is marked CANCELLED, except while status is SAVING, when
		// the store is not marked.
		if (status!=PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistBuilder!=null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, because onHandleIntent would only reach it
		// after the queued requests ahead of it finish; the intent still goes to super and is then
		// ignored by onHandleIntent.
		if (intent!=null && (Audio486275_PlaylistManager.actionPrefix()+"action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore!=null) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
			if (playlistBuilder!=null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		Resources resources;
		Intent sendIntent;
		
		// A null intent carries no action, so nothing is done.
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if ((actionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 24 h, that is 86,400,000 ms; loadIntent passes 0,
			// which turns the age check off in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
			if (filename!=null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// The cancel checks run after loadPlaylist returns, so even a playlist that loaded
				// fine is dropped and reported as CANCELLED_LOADING.
				if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistBuilder!=null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra says why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist==null) {
					sendIntent = new Intent();
					sendIntent.setAction(actionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.STATUS",status.name());
					sendIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",filename);
					broadcastManager.sendBroadcast(sendIntent);
				} else {
					if (playlist != null) {
						sendIntent = new Intent();
						sendIntent.setAction(actionPrefix()+"broadcast.PLAYLIST_LOADED");
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, so a failed load keeps the
						// previous playlist.
						currentPlaylist = playlist;
						sendIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",filename);
						sendIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(sendIntent);
					}
				}
				return;
			} else {
				// A null or empty filename is reported as ERROR_LOADING without creating a store.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else if ((actionPrefix()+"action.EXPAND").equals(action)) {
			boolean saveAfterExpanding;
			setStatus(PlaylistStatus.EXPANDING);
			
			// Read once into a local, so the rest of this branch works on one playlist even if the
			// static field changes.
			Playlist current = currentPlaylist;
			if (current==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			// A missing id extra gives 0, which getStringArray cannot resolve (it throws
			// Resources.NotFoundException), so callers must supply all four ids.
			int filesResId = intent.getIntExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test; savePlaylist then rejects it and
			// broadcasts ERROR_SAVING.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current!=null && (resources = getResources()) != null) {
				// Stored in the field before use, so CANCEL or onDestroy can cancel the running
				// build; it gets the current playlist's id, folder and modes.
				playlistBuilder = new Playlist.PlaylistExpander(current.id, current.folder);
				if (playlistBuilder == null) {
					playlist = null;
				} else {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					playlistBuilder.loadMode = current.loadMode;
					playlistBuilder.shuffleMode = current.shuffleMode;
					playlistBuilder.repeatMode = current.repeatMode;
					playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
			
			// Cancellation wins over the result: a cancelled build is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (playlistBuilder!=null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					sendIntent = new Intent();
					sendIntent.setAction(actionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					sendIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(sendIntent);
				}
				
				// The save runs on the same worker thread after the EXPANDED broadcast, so status
				// moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			
			return;
		} else if ((actionPrefix()+"action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again only for valid input; a null currentPlaylist ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String filename = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist,filename);
			return;
			
		} else if ((actionPrefix()+"action.CANCEL").equals(action)) {
			// Handled in onStartCommand()
		}
	}
	
	/**
	 * Returns the playlist only when the store loaded without cancel or failure and the file is
	 * fresh enough; otherwise it returns null, and status tells why. A cancelled load leaves
	 * status at LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// A new store for each load, stored in the field before load so CANCEL on the main thread
		// can reach it.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// now is taken before the read, so the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this,filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					playlist = null;
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - playlistStore.savedTimeMillis;
					// A negative age, meaning savedTimeMillis is in the future, counts as stale.
					// Example: with maxAgeMillis 86,400,000 and a file 25 h old, age = 90,000,000,
					// which gives STALE.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs on success, before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast;
		// only a successful save returns early.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field; onDestroy does not mark it cancelled while status is SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			} else {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for invalid input or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * The field is written first, then preferences; commit writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS",status);
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		// The preferences name must match the one in readStatus.
		SharedPreferences preferences = getSharedPreferences("com.quavanor.rita.Audio486275.PlaylistManager",Context.MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Gives UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.quavanor.rita.Audio486275.PlaylistManager",Context.MODE_PRIVATE);
		if (preferences!=null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 makes the playlist load however old its file is.
	 */
	static Intent loadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(actionPrefix()+"action.LOAD",null,context,Audio486275_PlaylistManager.class);
		intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix()+"broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle either extra
	 * being absent; STATUS is always sent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quavanor.rita.PlaylistManager.extra.STATUS",status.name());
		if (filename!=null) {
			intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",filename);
		}
		if (playlistId!=null) {
			intent.putExtra("com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Actions and broadcasts use this prefix. Extra keys use the different
	 * "com.quavanor.rita.PlaylistManager.extra." prefix.
	 */
	public static String actionPrefix() {
		return "com.quavanor.rita.Audio486275.PlaylistManager.";
	}
}
