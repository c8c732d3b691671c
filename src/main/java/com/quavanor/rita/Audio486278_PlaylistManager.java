package com.quavanor.rita;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing the current playlist.<p>
 *
 * Handles four kinds of requests, based on the value of the "action" parameter:<ul>
 * <li>{@link #ACTION_LOAD load}</li>
 * <li>{@link #ACTION_EXPAND expand}</li>
 * <li>{@link #ACTION_SAVE save}</li>
 * <li>{@link #ACTION_CANCEL cancel}</li>
 * </ul>
 * <b>ACTION_LOAD</b>: loads the initial playlist <br/><br/>
 *
 * <b>ACTION_EXPAND</b>: expands the current playlist from string array resources and
 * saves it to disk if requested.<p>
 *
 * <b>ACTION_SAVE</b>: saves the current playlist to disk.
 */
public class Audio486278_PlaylistManager extends IntentService
{
  /**
   * Actions and broadcasts share this prefix, while the extras use a different one.
   * getActionPrefix() exposes it so receivers can match broadcast actions.
   */
  private static final String ACTION_PREFIX
    = "com.quavanor.rita.Audio486278.PlaylistManager.";

  private static final String ACTION_LOAD
    = ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND
    = ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE
    = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL
    = ACTION_PREFIX + "action.CANCEL";

  /**
   * Extra variables for ACTION_*
   */
  static final String EXTRA_FILES_RES_ID
    = "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID";

  static final String EXTRA_TITLES_RES_ID
    = "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID";

  static final String EXTRA_DESCRIPTIONS_RES_ID
    = "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  static final String EXTRA_PLAYLIST_ID
    = "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID";

  static final String EXTRA_FILENAME
    = "com.quavanor.rita.PlaylistManager.extra.FILENAME";

  static final String EXTRA_SAVE_AFTER_EXPANDING
    = "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS
    = "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS";

  static final String EXTRA_STATUS
    = "com.quavanor.rita.PlaylistManager.extra.STATUS";

  /**
   * Broadcast action after loading the new playlist
   */
  static final String BROADCAST_PLAYLIST_LOADED
    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  /**
   * Broadcast action after trying to load and not loading the new playlist
   */
  static final String BROADCAST_PLAYLIST_NOT_LOADED
    = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * Broadcast action after expanding the new playlist
   */
  static final String BROADCAST_PLAYLIST_EXPANDED
    = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Broadcast action after an error or a cancelled request
   */
  static final String BROADCAST_ERROR
    = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Broadcast action after saving the playlist
   */
  static final String BROADCAST_PLAYLIST_SAVED
    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * The current status, also persisted to shared preferences
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio486278_PlaylistManager()
  {
    // This name is given to the worker thread.
    super("Audio486278_PlaylistManager");
  }

  /**
   * Remember for any Service.
   */
  private static Playlist currentPlaylist;

  /**
   * Remember for any Activity.
   * @param pl
   */
  static void setCurrentPlaylist(Playlist pl)
  {
    // The field is static and unsynchronized. It is written on the worker thread and read from any
    // component.
    currentPlaylist = pl;
  }

  /**
   * Remember for any Activity.
   * @return currentPlaylist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Local broadcasts reach only receivers in this process. Every broadcast method relies on this
    // being set.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Stop any work still in progress, except while saving.
    if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
    {
      // Marking the loader CANCELLED lets a load in progress stop. This is skipped while status is
      // SAVING, so a save in progress runs to its end.
      store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    // The superclass is called last, after the cancel flags are set.
    super.onDestroy();
  }

  public static String getActionPrefix() { return ACTION_PREFIX; }

  /**
   * Called every time an intent has arrived.
   *
   * An ACTION_CANCEL request stops the running work and the service right away.
   *
   * @param intent request with the command of an ACTION_* intent
   * @param flags passed on to the superclass
   * @param startId passed on to the superclass
   * @return the superclass result
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, but onHandleIntent runs queued intents one at a time
    // on the worker thread. A cancel must act here, or it would wait behind the running request.
    // The intent is null after a restart.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // cancelled, store and expander are volatile, so the worker thread sees changes made here.
        cancelled = true;
        if (store != null)
        {
          store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL, so
    // nothing happens there.
    return super.onStartCommand(intent, flags, startId);
  }

  /** Set when a cancel request arrives */
  private volatile boolean cancelled;
  /** Loads or saves the playlist file of the current request */
  private volatile Playlist.PlaylistStore store;
  /** Expands the playlist of the current request */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Loads, expands or saves a playlist.
   *
   * @param intent request to load, expand, or save a playlist file
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        Playlist pl;
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the default is 86,400,000 ms, which is 24 h. createLoadIntent passes 0,
        // which disables the age check.
        final long maxAgeInMillisecs
          = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                                86400000L);
        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          pl = loadPlaylistFile(fileName, maxAgeInMillisecs);
          // A cancelled store or a cancelled expander also counts as cancelled. The loaded playlist
          // is then dropped and currentPlaylist is left unchanged.
          if (cancelled || (store != null && store.isCancelled())
                        || (this.expander != null && this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (pl != null)
            {
              if (pl != null)
              {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                // Intent categories must all appear in a receiver's IntentFilter, so receivers
                // must list CATEGORY_DEFAULT.
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // This is set before sendBroadcast, so receivers calling getCurrentPlaylist() get
                // pl.
                Audio486278_PlaylistManager.setCurrentPlaylist(pl);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            }
            else
            {
              final Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylistFile left: STALE, NOT_FOUND or ERROR_LOADING.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(broadcast);
              return;
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist pl = null;
        // currentPlaylist is read once, so a concurrent setCurrentPlaylist cannot change the
        // playlist partway through expansion.
        Playlist initialPlaylist = currentPlaylist;
        if (initialPlaylist != null)
        {
          final String initialPlaylistId = initialPlaylist.id;
          // All four resource IDs must be given. With the default 0, getStringArray throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String outputFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag to be true and a file name other than "". A null name passes
          // this test, but savePlaylist then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(outputFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, initialPlaylist.id);
            return;
          }
          else if (initialPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              // The expander is kept in a field so onStartCommand and onDestroy can cancel it from
              // the main thread.
              expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.folder);
              if (expander != null)
              {
                final String [] files = resources.getStringArray(filesResId);
                final String [] titles = resources.getStringArray(titlesResId);
                final String [] descriptions = resources.getStringArray(descriptionsResId);
                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist takes its id and folder from the constructor and these
                // fields from initialPlaylist.
                expander.loadMode = initialPlaylist.loadMode;
                expander.shuffleMode = initialPlaylist.shuffleMode;
                expander.repeatMode = initialPlaylist.repeatMode;
                pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // This is checked even when build() returned a playlist. A cancelled expansion discards
          // its result.
          if (expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, initialPlaylistId);
          }
          else
          {
            if (pl != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(pl);
              if (pl != null)
              {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio486278_PlaylistManager.setCurrentPlaylist(pl);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              if (saveAfterExpanding)
              {
                // The save comes after the EXPANDED broadcast. savePlaylist then overwrites the
                // stored status with SAVING and then SAVED or ERROR_SAVING.
                savePlaylist(pl, outputFileName);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, initialPlaylistId);
            }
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
        // This saves whatever playlist is current when the request is handled. Null gives
        // ERROR_SAVING.
        final Playlist pl = Audio486278_PlaylistManager.getCurrentPlaylist();
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(pl, fileName);
      }
    }
  }

  /**
   * Returns null unless the file loaded and is fresh enough. It always sets a status.
   */
  private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs)
  {
    Playlist pl = null;
    store = new Playlist.PlaylistStore();
    if (store != null)
    {
      try
      {
        // The clock is read before the load, so time spent loading does not count toward the
        // file's age.
        final long nowMillisecs = System.currentTimeMillis();
        store.load(this, fileName);
        // If the store was cancelled, null is returned and the status is left as it was.
        if (!store.isCancelled() && !store.hasFailed())
        {
          // Age example: savedTimeMillis 30 minutes ago gives 1,800,000 ms, well under the default
          // 86,400,000. A negative age, meaning a modified time in the future, counts as stale.
          // Any maxAgeMillisecs of 0 or less turns the check off.
          final long ageMillisecs = nowMillisecs - store.savedTimeMillis;
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            pl = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // This runs on the worker thread, before the LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(pl);
          }
        }
        else if (store.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first.
        // NOT_FOUND is kept apart from ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }

  /**
   * A null playlist or a null or empty file name ends in ERROR_SAVING plus an error broadcast.
   * Only success returns early.
   */
  private void savePlaylist(Playlist pl, String fileName)
  {
    if (pl != null && fileName != null && !"".equals(fileName))
    {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistStore(pl);
      if (store == null)
      {
        return;
      }
      try
      {
        store.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private static final String STATUS_FILENAME = "com.quavanor.rita.Audio486278.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * The field is set first, then the preferences, so readStatus in other components sees the same
   * value.
   */
  private
  void setStatus(PlaylistStatus stat)
  {
    this.status = stat;
    saveStatus(STATUS_KEY, stat);
  }

  private
  void saveStatus(String key, PlaylistStatus stat)
  {
    final SharedPreferences prefs = getSharedPreferences(STATUS_FILENAME, MODE_PRIVATE);
    if (prefs != null)
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, stat.name());
        // commit() writes synchronously, so the status is stored before the worker continues.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException for a stored
   * name that is not a constant.
   */
  static
  PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = ctx.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      if (prefs.contains(STATUS_KEY))
      {
        final String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        result = PlaylistStatus.valueOf(value);
      }
    }
    return result;
  }

  static
  boolean isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static
  boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    final PlaylistStatus stat = readStatus(ctx);
    // These read the persisted status, which remains until the next setStatus, even after the
    // service stops.
    return stat == PlaylistStatus.LOADING
        || stat == PlaylistStatus.EXPANDING;
  }

  static
  boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    final PlaylistStatus stat = readStatus(ctx);
    return stat == PlaylistStatus.SAVING
        || stat == PlaylistStatus.EXPANDING;
  }

  static
  Intent createLoadIntent(Context caller, String filePath)
  {
    final Intent myIntent = new Intent(ACTION_LOAD, null, caller, Audio486278_PlaylistManager.class);
    myIntent.putExtra(EXTRA_FILENAME, filePath);
    // A maximum age of 0 skips the age check, so a file of any age loads.
    myIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
    return myIntent;
  }

  /**
   * Broadcast locally that the playlist was saved.
   */
  private void broadcastSaved(String fileName)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Broadcast locally the current status after an error or a cancelled request.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // This reports the status field, so callers set the status before calling here.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    // Null values are left out, so receivers get null from getStringExtra.
    if (fileName != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
