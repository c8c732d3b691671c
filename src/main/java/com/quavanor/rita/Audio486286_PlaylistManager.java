/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the operation by intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences through setStatus, so the static readStatus
 * helpers can see progress from other components, and results go out as local broadcasts whose
 * EXTRA_STATUS carries that status. A loaded or expanded playlist is kept in a static field that a
 * later expand or save reads, so an expand needs a prior load or setCurrentPlaylist. Cancel
 * arrives through onStartCommand on the main thread, ahead of the queue, and works by flagging the
 * loader, expander and cancelled fields, which the worker checks after its blocking calls.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio486286_PlaylistManager handles loading, expanding, and saving of playlists
 * asynchronously on its own separate thread in the background, and will notify
 * broadcast receivers after loading or expanding a playlist.
 * 
 * IntentService automatically handles stopping and limiting the lifecycle of
 * its own instances.
 */
public class Audio486286_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives any one service instance; it is the input to ACTION_EXPAND and
	 * ACTION_SAVE and is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel it stays set for the rest of this instance's life, so any load or
	 * expand still queued in the same instance also reports cancelled.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio486286_PlaylistManager()
	{
		super("Audio486286_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel saves
		if (this.status != PlaylistStatus.SAVING)
		{
			// Stop any loads
			if (this.loader != null)
			{
				// The loader is flagged only while it is still working; a finished store is left
				// alone.
				if (this.loader.isLoading() || this.loader.isSaving())
				{
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		// Stop any expands
		if (this.expander != null)
		{
			// The expander is cancelled whatever the status, so an expand that was going to save
			// afterwards is stopped as well.
			if (this.expander.isPending() || this.expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The system may pass a null intent when restarting the service, so it is checked before
		// reading the action.
		if (intent != null)
		{
			final String action = intent.getAction();

			// Handled here rather than in onHandleIntent because the worker thread is busy with
			// the operation being cancelled and would only see this intent after that operation
			// had finished.
			if (ACTION_CANCEL.equals(action))
			{
				// The user wants to cancel the current operation: expanding or
				// loading playlist

				this.cancelled = true;

				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (this.expander != null)
				{
					this.expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued by super and reaches onHandleIntent, whose cancel
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Default maximum age 24 hrs
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				// maxAge 0 means the playlist is loaded regardless of its age.

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// The load blocks, so cancellation is checked only after it returns. The
					// expander field may still hold one from an earlier expand on this instance,
					// so its cancelled state also counts here.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled()))
					{
						// Cancelled loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Null means stale, not found or failed; loadPlaylist has already set a
						// status that tells these apart, and it is sent as EXTRA_STATUS.
						if (playlist == null)
						{
							// Error loading or stale
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// indicate whether stale or error
							broadcastIntent.putExtra(
									EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once into a local so that a setCurrentPlaylist call during the expand does
				// not change the input halfway through.
				Playlist startingPlaylist = currentPlaylist;

				if (startingPlaylist != null)
				{
					Playlist result = null;
					String playlistId = startingPlaylist.id;

					final int filenamesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check, so if the save flag is set, savePlaylist
					// later rejects it and broadcasts ERROR_SAVING.
					boolean save = "".equals(filename) ? false : intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before the expand started skips the build entirely.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in a field so that onStartCommand and onDestroy can cancel it
							// while build runs.
							this.expander = new Playlist.PlaylistExpander(
									startingPlaylist.id,
									startingPlaylist.folder);
							if (this.expander != null)
							{
								String[] filenames = resources
										.getStringArray(filenamesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] types = resources
										.getStringArray(typesId);

								// Carries the load, shuffle and repeat modes over from the starting
								// playlist.
								expander.loadMode = startingPlaylist.loadMode;
								expander.shuffleMode = startingPlaylist.shuffleMode;
								expander.repeatMode = startingPlaylist.repeatMode;

								result = expander.addTracks(filenames,
										titles, descriptions,
										types).build();
							}
						}
					}

					// Cancellation wins even when build returned a playlist, so a cancelled result
					// is neither stored nor saved.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before the broadcast and before currentPlaylist
							// is replaced.
							AudioService.onPlaylistExpanded(result);

							if (result != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(result);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										result.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save if parameter was provided and not empty string
							if (save)
							{
								// The save runs after the expanded broadcast, so status moves on
								// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(result, filename);
							}
						}
						else
						{
							// Failed to expand playlist
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id exists to report, so neither extra is added.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * The store is kept in the loader field so onStartCommand and onDestroy can cancel the load
	 * while it runs.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		this.loader = new Playlist.PlaylistStore();

		if (this.loader != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();

				// If the loader is cancelled, neither branch below runs and status stays LOADING
				// until onHandleIntent sets CANCELLED_LOADING.
				this.loader.load(this, filename);

				// Skip if loading says it was not found, or if loader was cancelled
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check age unless we specified 0 maxAge.
					long age = now - loader.savedTimeMillis;
					// With the default maxAge of 86,400,000 ms, a playlist saved 90,000,000 ms ago
					// is stale and null is returned; a save time in the future gives a negative
					// age and is also stale; maxAge 0 skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Stale
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Fresh
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Any rejected input or IOException leaves saved false and ends in an ERROR_SAVING broadcast;
	 * a null filename is then left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means onDestroy sees the saving store, and since status
			// is SAVING it does not cancel it.
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcasts from this instance, and the stored copy feeds the static readers.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the next step's
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(KEY_STATUS))
			{
				String name = sharedPrefs.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	/**
	 * Reads the last stored status, which stays in place after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus staticStatus = readStatus(context);
		return staticStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus staticStatus = readStatus(context);
		return staticStatus == PlaylistStatus.LOADING
				|| staticStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus staticStatus = readStatus(context);
		return staticStatus == PlaylistStatus.SAVING
				|| staticStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by the action and broadcast names; the extra keys use their own literal prefix
	 * instead.
	 */
	public static String getActionPrefix()
	{
		return "com.quavanor.rita.Audio486286.PlaylistManager.";
	}

	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	// Status is kept in shared preferences so that the static methods can read
	// it even when the service has stopped
	private final static String SHARED_PREFS_NAME = "com.quavanor.rita.Audio486286.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	// Parameter of intent to serve as key to extra data in bundle
	public final static String EXTRA_FILENAME = "com.quavanor.rita.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID";
		public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.rita.PlaylistManager.extra."
				+ "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.rita"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.rita.PlaylistManager"
			+ ".extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.quavanor.rita.PlaylistManager.extra.STATUS";
	public final static String EXTRA_PLAYLIST_ID = "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID";

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS is read from the status field, so callers must set the status they want to
	 * report before calling.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Allow overriding status before calling this method
		broadcastIntent.putExtra(
				EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Builds an explicit intent for this service that loads the named playlist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(
				Audio486286_PlaylistManager.ACTION_LOAD, null, context,
				Audio486286_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// Load regardless of the playlist's age
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
}
