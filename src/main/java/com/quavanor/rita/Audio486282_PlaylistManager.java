/*
 * An IntentService that loads a saved playlist from a file, expands the current playlist with
 * tracks read from string-array resources, and saves a playlist to a file, handling one queued
 * intent at a time on its worker thread. A static current playlist links the steps: a successful
 * load or expand replaces it, and expand and save read it, so both depend on an earlier load or
 * setCurrentPlaylist. Results go out as local broadcasts, and AudioService is told about loaded
 * and expanded playlists. Every status change is kept in a field and also written to shared
 * preferences, where the static readStatus helpers let other components query it. Cancel requests
 * are caught in onStartCommand on the main thread, ahead of the queue, and flag the live store and
 * expander.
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

/**
 * Asynchronously prepares playlists.
 */
public class Audio486282_PlaylistManager extends IntentService {

    // Atomic actions
    public static final String ACTION_LOAD = "com.quavanor.rita.Audio486282.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.quavanor.rita.Audio486282.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.quavanor.rita.Audio486282.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.quavanor.rita.Audio486282.PlaylistManager.action.CANCEL";

    // Intent parameters
    public static final String EXTRA_FILES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.quavanor.rita.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus constant name in not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.quavanor.rita.PlaylistManager.extra.STATUS";
    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared with package callers through the accessors below; it is replaced by a successful load
     * or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static final String BROADCAST_PLAYLIST_LOADED = "com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.quavanor.rita.Audio486282.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds only the last status, under the key below.
     */
    private static final String SHARED_PREFS_FILENAME = "com.quavanor.rita.Audio486282.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Last status set through setStatus; error and not-loaded broadcasts send its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save so that onStartCommand and onDestroy, on the main thread, can
     * reach the store the worker thread is using.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Replaced by each expand, for the same cross-thread cancelling as the store.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by ACTION_CANCEL and never reset in this class, so every intent this instance handles
     * afterwards sees it.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio486282_PlaylistManager() {
        super("Audio486282_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every broadcast helper can rely on this
        // manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel while saving.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        // Stops an expansion that is still building or waiting to start.
        if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here because IntentService queues intents; a cancel handled in
            // onHandleIntent would wait behind the load or expand it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms, that is 24 hours;
                // createLoadIntent passes 0, which turns the expiry check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips the load and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so it overrides whatever status
                    // loadPlaylist set; a cancelled expander left from an earlier expand also
                    // counts here.
                    if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                    } else if(playlist != null) {
                        Intent playlistLoadedBroadcast = new Intent();
                        playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(playlistLoadedBroadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from the last load or setCurrentPlaylist.
                Playlist unexpandedPlaylist = currentPlaylist;

                if(unexpandedPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;

                    String playlistId = unexpandedPlaylist.id;

                    // All four ids are required: 0 is never a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracksTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename gets past the empty-string check; savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received earlier stops the expand before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // Kept in the field before building, so a cancel can reach it during
                            // addTracks and build.
                            this.playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                            if(playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(tracksTypeResId);

                                // Copy the playlist's attributes to the builder.
                                playlistBuilder.loadMode = unexpandedPlaylist.loadMode;
                                playlistBuilder.shuffleMode = unexpandedPlaylist.shuffleMode;
                                playlistBuilder.repeatMode = unexpandedPlaylist.repeatMode;

                                // Expand the playlist with the specified tracks
                                expandedPlaylist = playlistBuilder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build shows up on the expander, not the flag, and any
                    // playlist it returned is dropped.
                    if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null) {
                            Intent playlistExpandedBroadcast = new Intent();
                            playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                        }

                        // Saving overwrites the persisted EXPANDED status with SAVING, then SAVED
                        // or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A fresh store for each load, kept in the field so a cancel can mark it.
        playlistStore = new Playlist.PlaylistStore();
        if(playlistStore != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Check that the playlist hasn't expired.
                    final long age = now - playlistStore.savedTimeMillis;

                    // With a maximum of 86400000 and a playlist saved 90000000 ms before now, age
                    // exceeds the maximum and the status becomes STALE; a negative age, from a
                    // saved time later than now, is also STALE, and a maximum of 0 or less accepts
                    // any age.
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Loaded and not expired
                        playlist = playlistStore.getPlaylist(this);
                        // FRESH is set before AudioService hears of the playlist.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not return after a successful save reaches the ERROR_SAVING status and
     * error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the expand path calls this directly; onDestroy reads SAVING
            // to avoid cancelling the store.
            setStatus(PlaylistStatus.SAVING);
            // The new store wraps the playlist and is kept in the field so a cancel can mark it.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if(playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcast right after sees the new status even though
        // persisting comes second.
        this.status = status;
        // Also persist the status so that it can be read with readStatus().
        persistStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes to disk before returning, so readStatus in another component sees
                // the new value right away; it runs on the worker thread.
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio486282_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio486282_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = Audio486282_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(Audio486282_PlaylistManager.ACTION_LOAD, null, context, Audio486282_PlaylistManager.class);
        intent.putExtra(Audio486282_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio486282_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent playlistSavedBroadcast = new Intent();
        playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(playlistSavedBroadcast);
    }

    /**
     * The status sent is taken from the field, so callers set it before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Common prefix of the action and broadcast names; the extra names use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.quavanor.rita.Audio486282.PlaylistManager.";
    }
}
