/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Load reads a PlaylistStore from a file, rejects
 * it as stale when it is older than a maximum age, and publishes it as the static current
 * playlist. Expand builds a new playlist from four string-array resources using the current
 * playlist's id, folder and modes, and can save it afterwards; save writes the current playlist
 * out. Each status change goes into a volatile field and into private SharedPreferences, so the
 * static query methods can answer from any context. Cancel requests are handled in onStartCommand
 * on the main thread by flagging the store and expander fields the worker is using.
 */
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
import com.quavanor.rita.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio486277_PlaylistManager extends IntentService
{
  // Actions
  private static final String ACTION_LOAD =
      "com.quavanor.rita.Audio486277.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.quavanor.rita.Audio486277.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.quavanor.rita.Audio486277.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.quavanor.rita.Audio486277.PlaylistManager.action.CANCEL";

  // Action status broadcasts
  private static final String PLAYLIST_ACTION_BROADCAST_PREFIX =
      "com.quavanor.rita.Audio486277.PlaylistManager.broadcast.";
  /**
   * Receivers registered with the local broadcast manager filter on these; each is sent with
   * CATEGORY_DEFAULT.
   */
  private static final String PLAYLIST_ACTION_BROADCAST_LOADED =
      PLAYLIST_ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String PLAYLIST_ACTION_BROADCAST_NOT_LOADED =
      PLAYLIST_ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_ACTION_BROADCAST_EXPANDED =
      PLAYLIST_ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ACTION_BROADCAST_SAVED =
      PLAYLIST_ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String PLAYLIST_ACTION_BROADCAST_ERROR =
      PLAYLIST_ACTION_BROADCAST_PREFIX + "ERROR";

  // Preference key of the stored status
  private static final String STATUS_KEY = "STATUS";

  // Default maximum playlist age in millseconds, 1 day
  private static final long DEFAULT_MAX_AGE = 1 * 24 * 60 * 60 * 1000;

  // Broadcast manager
  private LocalBroadcastManager broadcastManager;

  // Current playlist status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Playlist storage used by ACTION_LOAD and ACTION_SAVE
  private volatile PlaylistStore playlistStorage;

  // Playlist expansion engine
  private volatile PlaylistExpander expander;

  // Currently loaded playlist
  private static Playlist currentPlaylist;

  // Flag that the current request has been cancelled
  private volatile boolean cancelled;

  /**
   * IntentService needs a name for its worker thread, and Android needs a no-argument constructor
   * to create the service.
   */
  public Audio486277_PlaylistManager()
  {
    super("Audio486277_PlaylistManager");
  }

  /**
   * Sets the currently loaded and expanded playlist.
   * 
   * @param playlist - the current playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // Static, so the playlist outlives the service instance that IntentService stops once its
    // queue is empty; the expand and save actions read it back through getCurrentPlaylist.
    currentPlaylist = playlist;
  }

  /**
   * Returns the currently loaded and expanded playlist.
   * 
   * @return the currently loaded and expanded playlist or <code>null</code> if none is loaded or
   *     cancelled.
   **/
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here, not in the constructor, because the service's Context is attached only after
    // construction; every broadcast method depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the store is left unflagged; otherwise a load or save still running
    // in it is marked CANCELLED before the service goes away.
    if(status != PlaylistStatus.SAVING
        && playlistStorage != null
        && (playlistStorage.isLoading() || playlistStorage.isSaving()))
      // Cancel the pending load or save
      playlistStorage.state = LoaderState.CANCELLED;

    // onHandleIntent checks isCancelled() after build() returns and then reports
    // CANCELLED_EXPANDING.
    if(expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel a running load or expansion immediately
    if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // onStartCommand runs on the main thread before the intent is queued, so these writes reach
      // a load or expansion already running on the worker thread; the volatile fields make them
      // visible there. The cancel intent is still passed to super and later reaches
      // onHandleIntent, where it does nothing.
      cancelled = true;
      if(playlistStorage != null)
        playlistStorage.state = LoaderState.CANCELLED;

      if(expander != null)
        expander.cancel();

      // Stopping the service also triggers onDestroy, which applies its own cancellation to the
      // store and expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        // Set first so isLoadingOrExpanding reports true to other components for the whole load.
        setStatus(PlaylistStatus.LOADING);

        // Load from a local file
        String filename =
            intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");
        long maxAge =
            intent.getLongExtra(
                "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DEFAULT_MAX_AGE);
        // A missing or empty filename fails without touching storage; broadcastError reads the
        // ERROR_LOADING status set just before it, so this order matters.
        if(filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // Returns null for a stale, missing, failed or cancelled load, and records which one
          // through setStatus.
          Playlist playlist = loadPlaylist(filename, maxAge);

          // Any of the three cancellation sources overrides the load result, even when a playlist
          // was read.
          if(cancelled
              || (playlistStorage != null && playlistStorage.isCancelled())
              || (expander != null && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // See if a playlist was loaded
            if(playlist != null)
            {
              if(playlist != null)
              {
                // Broadcast that the playlist is loaded
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_ACTION_BROADCAST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
                // playlist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(
                    "com.quavanor.rita.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra(
                    "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
                // Broadcast, but it's OK if no one's listening
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else
            {
              // Broadcast that the playlist is NOT loaded
              Intent broadcast = new Intent();
              broadcast.setAction(PLAYLIST_ACTION_BROADCAST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              broadcast.putExtra(
                  "com.quavanor.rita.PlaylistManager.extra.STATUS", status.name());
              broadcast
                  .putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                      filename);
              // Broadcast, but it's OK if no one's listening
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion always starts from the playlist stored by the last load or expand; if there is
        // none, it fails with ERROR_EXPANDING and no id.
        Playlist basePlaylist = getCurrentPlaylist();
        Playlist playlist = null;

        // Expand the current playlist
        if(basePlaylist != null)
        {
          String basePlaylistId = basePlaylist.id;

          // Parameters for expansion
          int filesArrayResId =
              intent.getIntExtra(
                  "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                  0);
          int titlesArrayResId =
              intent.getIntExtra(
                  "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          int descriptionsArrayResId =
              intent.getIntExtra(
                  "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesArrayResId =
              intent.getIntExtra(
                  "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename =
              intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");

          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename other than the
          // empty string.
          boolean saveAfterExpanding =
              !"".equals(filename)
                  && intent.getBooleanExtra(
                      "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      false);

          // A cancel that arrived before expansion starts skips building entirely.
          if(cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylist.id);
            return;
          }
          else if(basePlaylist != null)
          {
            Resources resources = getResources();
            if(resources != null)
            {
              // Stored in the field so onStartCommand and onDestroy can cancel it while build()
              // runs.
              expander = new PlaylistExpander(basePlaylist.id,
                  basePlaylist.folder);
              if(expander != null)
              {
                // The four arrays are read here and passed together to addTracks.
                String[] files = resources.getStringArray(filesArrayResId);
                String[] titles = resources.getStringArray(titlesArrayResId);
                String[] descriptions =
                    resources.getStringArray(descriptionsArrayResId);
                String[] trackTypes =
                    resources.getStringArray(trackTypesArrayResId);
                // Copy the playlist attributes to the expander
                PlaylistExpander playlistExpander = expander;
                // Load, shuffle and repeat modes carry over from the base playlist; id and folder
                // were already given to the constructor.
                playlistExpander.loadMode = basePlaylist.loadMode;
                playlistExpander.shuffleMode = basePlaylist.shuffleMode;
                playlistExpander.repeatMode = basePlaylist.repeatMode;
                playlist = playlistExpander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // Cancellation is checked after build() returns, so a cancelled expander reports
          // CANCELLED_EXPANDING even if build() produced a playlist.
          if(expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basePlaylistId);
          }
          else
          {
            if(playlist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService is told before the broadcast and before any save.
              AudioService.onPlaylistExpanded(playlist);

              if(playlist != null)
              {
                // Broadcast that the playlist is (re-)expanded
                // but it's OK if no one's listening
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_ACTION_BROADCAST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                broadcast.putExtra(
                    "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
                broadcastManager.sendBroadcast(broadcast);
              }

              // The save runs on this same worker thread, so the expand request ends only after
              // SAVED or ERROR_SAVING has been broadcast.
              if(saveAfterExpanding)
              {
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, basePlaylistId);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // Writes whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        final Playlist currentPlaylist = getCurrentPlaylist();
        String filename =
            intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the store loaded without failure or cancellation and passed the
   * age check. Every other path returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
   * with status still LOADING when the store was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Load the playlist from a local file
    Playlist playlist = null;

    // Set this first to handle stop and cancel
    playlistStorage = new PlaylistStore();

    if(playlistStorage != null)
    {
      try
      {
        // Taken before load() so that time spent reading the file is not added to the age.
        long now = System.currentTimeMillis();
        // A store that is cancelled or fails during load() reports this through isCancelled() and
        // hasFailed(); only I/O errors arrive as exceptions.
        playlistStorage.load(this, filename);
        if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
        {
          long age = now - playlistStorage.savedTimeMillis;
          // Negative age (savedTimeMillis in the future) counts as stale. Example: maxAge 86,400,000
          // and a file modified 25 hours ago gives age 90,000,000, so STALE and null is returned.
          if(maxAge > 0 && (age < 0 || age > maxAge))
          {
            // Mark the playlist as stale (too old)
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only a fresh load builds a playlist and hands it to AudioService; a stale store
            // never builds one.
            playlist = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if(playlistStorage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(FileNotFoundException fnfe)
      {
        // FileNotFoundException is caught ahead of its parent IOException, so a missing file gets
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Save a playlist to a file.
   * @param playlist the playlist to save
   * @param filename the file name to save to
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a missing or empty filename fails before any store is created.
    if(playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field lets onStartCommand reach this save; onDestroy skips it because status
      // is SAVING.
      playlistStorage = new PlaylistStore(playlist);
      if(playlistStorage != null)
      {
        try
        {
          playlistStorage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);

          broadcastPlaylistSaved(filename);
        }
        catch(IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Each change goes both to the field, which broadcastError reads, and to preferences, which the
   * static queries read.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  private void storeStatus(String key, PlaylistStatus status)
  {
    final SharedPreferences prefs =
        getSharedPreferences("com.quavanor.rita.Audio486277.PlaylistManager", MODE_PRIVATE);
    if(prefs != null)
    {
      final SharedPreferences.Editor edit = prefs.edit();
      if(edit != null)
      {
        edit.putString(key, status.name());
        // commit() writes synchronously on the calling thread, so a getStatus call made after
        // setStatus returns sees the new value.
        edit.commit();
      }
    }
  }

  /**
   * Returns the value last stored by setStatus, or UNKNOWN when nothing has been stored yet;
   * valueOf parses the name() that storeStatus wrote.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
        contextWrapper.getSharedPreferences(
            "com.quavanor.rita.Audio486277.PlaylistManager", Context.MODE_PRIVATE);
    if(prefs != null && prefs.contains(STATUS_KEY))
    {
      status =
          PlaylistStatus.valueOf(prefs.getString(
              STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent =
        new Intent(Audio486277_PlaylistManager.ACTION_LOAD, null,
            context, Audio486277_PlaylistManager.class);
    intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the stale check in loadPlaylist, so a saved playlist of any age
    // loads.
    intent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

    return intent;
  }

  /**
   * Broadcast that the playlist has been saved.
   * @param filename the file name the playlist was saved to
   */
  private void broadcastPlaylistSaved(String filename)
  {
    // Broadcast that the playlist is saved
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_ACTION_BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(
        "com.quavanor.rita.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId)
  {
    // Broadcast that there is an error
    Intent broadcast = new Intent();
    broadcast.setAction(PLAYLIST_ACTION_BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The STATUS extra comes from the status field, so callers must set the status first; filename
    // and id are added only when non-null, so receivers may find either one absent.
    broadcast.putExtra("com.quavanor.rita.PlaylistManager.extra.STATUS",
        status.name());
    if(filename != null)
    {
      broadcast.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
          filename);
    }
    if(playlistId != null)
    {
      broadcast.putExtra("com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  public static String getActionPrefix()
  {
    // This prefix begins every action and broadcast string in this class, so one prefix test
    // matches all of them.
    return "com.quavanor.rita.Audio486277.PlaylistManager.";
  }
}
