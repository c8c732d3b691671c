/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, reporting each outcome as
 * a local broadcast and mirroring its status in SharedPreferences. onHandleIntent dispatches on
 * the intent action. LOAD reads a file through a PlaylistStore, EXPAND builds a new Playlist from
 * four string-array resources through a PlaylistExpander, and SAVE writes the current Playlist.
 * The current Playlist is a static field: load and expand replace it on success, and expand and
 * save read it. Cancellation arrives on the main thread through onStartCommand or onDestroy, which
 * set volatile flags and states that the worker thread checks. Static helpers read the stored
 * status so other components can query it without binding.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.quavanor.rita.Playlist.PlaylistExpander;
import com.quavanor.rita.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

//
//  Audio486287_PlaylistManager.java
//
//  An IntentService to manage the loading, storing, and expansion of a Playlist
//

public class Audio486287_PlaylistManager extends IntentService
{
	//
	//  Broadcast receiver
	//  	Broadcast manager is used to pass status updates to whoever is listening
	//
 
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	//
	//	Status
	//
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	//  Constants
	//
	
	private static final String BROADCAST_ACTION_PREFIX_STRING = 
		"com.quavanor.rita.Audio486287.PlaylistManager.broadcast.";
	/**
	 * Extras use a different prefix from the actions and broadcasts, so receivers must read extras
	 * with these exact keys.
	 */
	private static final String EXTRA_PREFIX_STRING = 
		"com.quavanor.rita.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the status; getStatus reads the same file.
	 */
	private static final String PREFS_NAME = 
		"com.quavanor.rita.Audio486287.PlaylistManager";
	
	/**
	 * The ACTION_* and BROADCAST_* strings all begin with this prefix, so a prefix test matches
	 * commands and status broadcasts alike.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX_STRING; }
	private static final String ACTION_PREFIX_STRING = 
		"com.quavanor.rita.Audio486287.PlaylistManager.";
	private static final String ACTION_LOAD = 
		ACTION_PREFIX_STRING + "action.LOAD";	
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX_STRING + "action.EXPAND";	
	private static final String ACTION_SAVE = 
		ACTION_PREFIX_STRING + "action.SAVE";
	/**
	 * CANCEL is acted on in onStartCommand, so it takes effect while an earlier queued intent is
	 * still running.
	 */
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX_STRING + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX_STRING + "PLAYLIST_LOADED";		
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX_STRING + "PLAYLIST_NOT_LOADED";		
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX_STRING + "PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX_STRING + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			BROADCAST_ACTION_PREFIX_STRING + "ERROR";
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX_STRING + "extra.FILENAME";
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX_STRING + "extra.STATUS";
	private static final String EXTRA_MAX_AGE = 
		EXTRA_PREFIX_STRING + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX_STRING + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX_STRING + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX_STRING + "extra.DESCRIPTIONS_RES_ID";		
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX_STRING + "extra.TRACK_TYPES_RES_ID";	
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX_STRING + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX_STRING + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Key under which the status name is stored in PREFS_NAME.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	//
	//  Current Playlist
	//  	Presently the Playlist is 'static'
	//
	
	private static Playlist currentPlaylist;
	/**
	 * The field is static, so every instance of the service shares it. Load and expand assign it
	 * only on success, before they broadcast.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	//
	//  Playlist loader
	//
	
	private volatile PlaylistStore loader;
	
	//
	//  Playlist expander
	//
	
	private volatile PlaylistExpander expander;
	
	//
	//  Cancelled, to pass info to other threads
	//
	
	private volatile boolean cancelled;
	
	//
	//  Constructor
	//

	public Audio486287_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio486287_PlaylistManager");
	}

	//
	//  onCreate 
	//  
 
 	public void onCreate()
 	{
 		// Every result path sends through broadcastManager, so it must be set here before any
 		// intent is handled.
 		super.onCreate();
 		
 		//
 		//  Get the broadcast manager
 		//
 
 		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 	}

 	//
 	//  onDestroy
 	//  
 	//  When we are shutting down, we may have in progress a load or expand 
 	//  which we should cancel.
 	
 	public void onDestroy()
 	{
 		//  We cannot cancel a save, it has to be completed if in progress
 		
 		if (status != PlaylistStatus.SAVING)
 		{
 			//  Cancel a load if necessary
 			
 			if (loader != null && (loader.isLoading() || loader.isSaving()))
 			{
 				// Marks the store CANCELLED, so onHandleIntent's loader.isCancelled() check
 				// reports CANCELLED_LOADING instead of a result.
 				loader.state = PlaylistStore.LoaderState.CANCELLED;
 			}
 		}
 		
 		//  Cancel an expand if necessary
 		
 		if (expander != null && (expander.isPending() || expander.isRunning()))
 		{
 			// After this, the expand path's isCancelled() check reports CANCELLED_EXPANDING.
 			expander.cancel();
 		}
 		
 		//  And call super to do its thing
 		
 		super.onDestroy();
 	}

	//
	//  onStartCommand (overridden)
	//
	//  This is the mechanism to cancel loading or expanding a Playlist. It sets
	//  cancelled to true, which is used or checked in the load and expand Playlist
	//  methods, and calls stopSelf.
 
 	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued. IntentService handles queued
		// intents one at a time on a single worker, so a cancel handled only in onHandleIntent
		// would wait behind the job it is meant to stop.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = PlaylistStore.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// The flags are set before stopSelf(), so the running worker can see the
				// cancellation when it next checks.
				stopSelf();
			}
		}
 		
 		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
 		// does nothing.
 		return super.onStartCommand(intent, flags, startId);
	}

	//
	//  onHandleIntent
	//
	
 	@Override 
 	protected void onHandleIntent(Intent intent) 
 	{
 		// A null intent leaves action null, so no branch matches and the intent is ignored.
 		String action = null;
 	
 		//
 		//  Validate parameters
 		//
 	
 		if (intent != null)
 			action = intent.getAction();
 	
 		//
 		//  Perform Action
 		//
 		
 		if (ACTION_LOAD.equals(action)) 
 		{
 			setStatus(PlaylistStatus.LOADING);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			// The default is one day, 86,400,000 ms. createLoadIntent always
 			// sends 0, which turns the age check off.
 			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
 			
 			// A missing or empty filename reports ERROR_LOADING. A null filename is left out of
 			// the error broadcast, while an empty one is sent.
 			if (filename == null || "".equals(filename))
 			{
 				setStatus(PlaylistStatus.ERROR_LOADING);
 				broadcastError(filename, null);
 				return;
 			}
 			
 		 	// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
 		 	// returns non-null only in the FRESH case.
 		 	Playlist p = loadPlaylist(filename, maxAge);
 		 	
 		 	// All three cancellation sources are checked: the flag set by onStartCommand, the
 		 	// loader state set there or by onDestroy, and the expander.
 		 	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
 		 	{
				if (p != null)
				{
			 		//
			 		//  Broadcast the Playlist if there is one
			 		
			 		if (p != null)
			 		{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current Playlist is replaced before sending, so a receiver that
						// calls getCurrentPlaylist sees the new one.
						setCurrentPlaylist(p);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(broadcast);
			 		}
			 	}
				else
				{										
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				// Cancellation is reported through the ERROR broadcast, with CANCELLED_LOADING as
				// its status.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
 		 	}
 		} 
 		else if (ACTION_EXPAND.equals(action)) 
 		{
 			setStatus(PlaylistStatus.EXPANDING);
 			
 			Playlist expanded = null;
 			String pid = null;
 			boolean save = false;

 			// Expansion needs a loaded Playlist, which supplies the id, folder and modes.
 			Playlist p = getCurrentPlaylist();
 			
 			if (p == null)
 			{
 				setStatus(PlaylistStatus.ERROR_EXPANDING);
 				broadcastError(null, null);
 				return;
 			}
 			
 			if (p != null)
 				pid = p.id;
 			
 			// Missing ids default to 0, which is not a valid resource id, so getStringArray would
 			// throw Resources.NotFoundException. Callers must supply all four ids.
 			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			
 			// A null filename also passes this test. savePlaylist then rejects it with
 			// ERROR_SAVING.
 			if (!"".equals(filename))
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

 			// A cancel that arrived before the work starts skips the resource reads altogether.
 			if (cancelled)
 			{
 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 				broadcastError(null, p.id);
 				return;
 			}
 			else
 			{
	 			if (p != null)
	 			{
	 				Resources res = getResources();
	 				
	 				if (res != null)
	 				{
			 			// The expander is stored in the field so that onStartCommand and onDestroy
			 			// can cancel it while addTracks and build run.
			 			expander = new PlaylistExpander(p.id, p.folder);
	 			
	 					if (expander != null)
	 					{						
							//  Get the compacted resources, and expand the playlist, then
							//  call build to create the expanded Playlist
							
	 						String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] track_types = res.getStringArray(track_types_res_id);
							// The source Playlist's load, shuffle and repeat modes carry over to
							// the expanded one.
							expander.loadMode = p.loadMode;
							expander.shuffleMode = p.shuffleMode;
							expander.repeatMode = p.repeatMode;
							// addTracks returns the expander, so build() chains on it to produce
							// the new Playlist.
							expanded = expander.addTracks(files, titles, descriptions, track_types).build();
						}
	 				}
	 			}
 			}
 					
 			// This is checked after build, because a cancel can land while the expansion is
 			// running.
 			if (expander != null && expander.isCancelled())
 			{
 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 				broadcastError(null, pid);
			}
 			else
 			{
	 			if (expanded != null)
	 			{
	 				setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before any save.
					AudioService.onPlaylistExpanded(expanded);

			 		//
			 		//  On success, broadcast the loaded playlist
			 		//
	 		
			 		if (expanded != null)
			 		{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
			 		}
		
			 		//
					//  Save, if required
			 		//
			 			
					if (save)
					{
						// The save runs on the same worker thread, so its SAVED or ERROR broadcast
						// always follows EXPANDED.
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);						
					broadcastError(null, pid);
				} 
			}
 		}
 		else if (ACTION_SAVE.equals(action)) 
 		{
 			// A null current Playlist or a null or empty filename ends in ERROR_SAVING inside
 			// savePlaylist.
 			setStatus(PlaylistStatus.SAVING);
 			Playlist p = getCurrentPlaylist();
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
		 	savePlaylist(p, filename);
 		}
 		else if (ACTION_CANCEL.equals(action)) 
 		{
 			//  See onStartCommand
 		}
 	}
 	
 	//------------------------------------------------------------------------------------
	//
	//  Methods
	//
 	//------------------------------------------------------------------------------------

	//
	//  loadPlaylist
	//
 	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		// Stays null unless the load succeeds, is not cancelled and passes the age test.
		Playlist result = null;
		
		// Kept in the field so that a cancel from the main thread can reach the store during load.
		loader = new PlaylistStore();
		
		if (loader != null)
		{				
			try 
	    	{
				// The time is read before load, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
 			
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliSecs = now - loader.savedTimeMillis;
					
					// With a one-day maxAge (86,400,000 ms), a file saved 2 h earlier has an age
					// of 7,200,000 ms, so it is FRESH. A saved time in the future makes the age
					// negative, so the file is STALE. A maxAge of 0 or less skips the test.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) 
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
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
	
	//  savePlaylist
	
	private void savePlaylist(Playlist p, String filename)
	{
 		if (p == null || filename == null || "".equals(filename))
 		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
 		}
 		else
 		{
 			setStatus(PlaylistStatus.SAVING);
 			
			// The new store, wrapping p, replaces any earlier loader in the field.
			loader = new PlaylistStore(p);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					// SAVED is set only once save returns without throwing.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
			 		e.printStackTrace();
			 		
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
 		}
	}
	
	//
	//  setStatus
	//
	//  We use a Shared Preference to store status
	//
	//  We store status changes in SharedPreferences so that the status can be seen 
	//  by any other applicable object
 	
 	private void setStatus(PlaylistStatus status)
 	{
 		// The volatile field serves main-thread readers such as onDestroy and broadcastError. The
 		// preference serves other components through getStatus.
 		this.status = status;
 		storeStatus(STATUS_KEY, status);
 	}
 	
 	//
	//  storeStatus
	//
 	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs =  
			this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
						
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call that follows sees the new
				// value. It blocks only the worker thread.
				editor.commit();
			}
		}
	}
	
	//------------------------------------------------------------------------------------
	//  
	//  Static Accessors
	//  
	//	To allow inspection of the status of the PlaylistManager "Service" we need to know
	//  the intended use of the SharedPreference file, and some of the key values
	//  
	//------------------------------------------------------------------------------------

	//  getStatus
	//  
	//  Returns the status of the PlaylistManager 
 	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
 		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		//  We read SharedPreferences to get the current status
		
		SharedPreferences prefs =  
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				
		// A missing key yields UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String statusName = prefs.getString(
				STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			
			result = PlaylistStatus.valueOf(statusName);
		}
 		
		return result;
	}
	
	//
	//  isExpanding
	//  
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	//
	//  isLoadingOrExpanding
	//  
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reflects only the last stored status, not whether the service
	 * is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//
	//  create'Purpose'Intent 
	//
	//  Used to provide the parameters required to communicate with this Service
	
	static Intent createLoadIntent(Context context, String filename)
	{
 		// An explicit intent that targets this service class.
 		Intent result = new Intent(ACTION_LOAD, null, context, Audio486287_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age test in loadPlaylist, so a file of any age loads.
		result.putExtra(EXTRA_MAX_AGE, 0L);
 		return result;
	}
	
	//------------------------------------------------------------------------------------
	//
	//  Broadcast methods
	//
 	//------------------------------------------------------------------------------------

	private void broadcastSaved(String filename)
	{
		// Carries only the filename; the Playlist itself is not attached.
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status is read from the field, so callers must call setStatus first. Null filename and
	 * id values are left out of the extras.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
 		if (filename != null)
 			broadcast.putExtra(EXTRA_FILENAME, filename);
 		if (playlist_id != null)
 			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broadcast);
	}
}
