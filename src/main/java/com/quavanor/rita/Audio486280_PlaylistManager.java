/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The latest playlist is kept in a static field that the rest of the package shares. A load reads
 * a stored playlist through a PlaylistStore and accepts it only if it is no older than the
 * requested age. An expand builds a new playlist from four string-array resources on top of the
 * shared one and can then save it, while a save writes the shared playlist. Each step records its
 * status in a volatile field and in shared preferences, so the static readers can poll it, and
 * results go out as local broadcasts. Cancel intents are handled in onStartCommand, so they can
 * reach a running store or expander.
 */
package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling intent requests like loading
 * and saving the Playlist in a background thread.
 */
public class Audio486280_PlaylistManager extends IntentService
{

    // Intent actions
    public static String getActionPrefix()
    {
        // Combined with the suffixes below to form the action and broadcast names; the EXTRA_ keys
        // use their own fixed prefix instead.
        return "com.quavanor.rita.Audio486280.PlaylistManager.";
    }
    /**
     * Each constant is the prefix plus a suffix; for example, ACTION_LOAD is the prefix followed
     * by action.LOAD.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // The types of extras coming to and from this component
    public static final String EXTRA_FILENAME = "com.quavanor.rita.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.quavanor.rita.PlaylistManager.extra.STATUS";
    /**
     * Long value: 0 or less accepts any age, and a missing extra defaults to one day (86400000 ms)
     * in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three hold resource ids of string arrays, which are read together and
     * passed to the expander in one addTracks call.
     */
    public static final String EXTRA_FILES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand also needs EXTRA_FILENAME; an empty name turns the save off.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Store for the current load or save, replaced on each one; onStartCommand and onDestroy read
     * it from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Static, so the last loaded or expanded playlist is kept beyond a single request and is what
     * expand and save operate on.
     */
    private static Playlist sharedPlaylist;
    /**
     * Expander for the current expand, kept so a cancel from the main thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class; load checks it after loading and
     * expand checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * The error and not-loaded broadcasts send this value's name, so it must be set before they
     * are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Lets other classes in the package replace the playlist that expand and save will use.
     */
    static void setSharedPlaylist(Playlist p)
    {
        sharedPlaylist = p;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    public Audio486280_PlaylistManager()
    {
        super("Audio486280_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is under way, a store that is still loading or saving is marked cancelled,
        // so a save can still finish while the service is torn down.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is handled here on the main thread because onHandleIntent runs queued intents
        // one by one and would only see it after the current work ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent still goes on to the queue, where onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Creates an Intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio486280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles and executes PlaylistManager Intents in a background thread.
     *
     * @param intent the Intent that contains the information about the desired operation and parameters for it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name skips loading and ends with ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel that arrives during the load is caught here even if a playlist came
                    // back, so that playlist is never published.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null)
                    {
                        if (p != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes the shared one before the broadcast is sent, so
                            // receivers can read it through getSharedPlaylist.
                            sharedPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on one playlist even
                // if the field is replaced meanwhile.
                Playlist playlist = sharedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveName = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the name is not the empty string.
                    boolean saveAfterExpanding = (!"".equals(saveName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // A cancel received before the build stops here, before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Stored in the field before building, so onStartCommand or
                                // onDestroy can cancel it while build runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (expander != null)
                                {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descriptions = res.getStringArray(descriptionsId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);
                                    // The expander takes the base playlist's id, folder and load,
                                    // shuffle and repeat modes, so the result keeps those
                                    // settings.
                                    expander.loadMode = playlist.loadMode;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled midway
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the expanded
                        // playlist replaces the shared one.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs within the same request, so SAVING follows EXPANDED
                            // and the save result is broadcast after the expanded broadcast.
                            savePlaylist(expanded, saveName);
                        }
                    }
                    else
                    {
                        // Reached when resources were unavailable or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is shared at this moment; savePlaylist reports an error
                // if there is none or no filename was given.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the file through a new PlaylistStore and returns the playlist only if the load neither
     * failed nor was cancelled and its saved time is within maxAge; otherwise it returns null with
     * the reason left in status. For example, with maxAge 86400000 a file saved 90000000 ms ago
     * gives STALE, and a saved time in the future gives a negative age, which is also STALE unless
     * maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the load's own duration does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves status at LOADING and returns null; onHandleIntent then
                // reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long playlistAge = currentTime - loader.savedTimeMillis;
                    if (maxAge <= 0 ||
                            (playlistAge >= 0 &&
                            playlistAge <= maxAge))
                    {
                        playlist = loader.getPlaylist(Audio486280_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent publishes it
                        // as the shared one.
                        AudioService.onPlaylistLoaded(playlist);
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
                // This handler comes before the IOException one because FileNotFoundException
                // extends IOException, so a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException ends with ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing it in the field lets a cancel from onStartCommand reach the save, while
            // onDestroy leaves it running because status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(Audio486280_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step; the preference lets other components read
     * the state through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.quavanor.rita.Audio486280.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before any following broadcast is sent.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, and otherwise maps the stored name back to
     * its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The name must match the one used in putStatus.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.quavanor.rita.Audio486280.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // Only names written by putStatus are expected here, because valueOf throws on any
                // other string.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored preference, not the field, so they give the last status set
     * even when called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id are added
     * only when non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

}
