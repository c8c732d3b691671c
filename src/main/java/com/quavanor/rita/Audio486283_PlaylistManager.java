/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each job records a PlaylistStatus in a volatile
 * field and in private shared preferences through setStatus, so readStatus and the is... helpers
 * can report it from any ContextWrapper without binding. Results go out as local broadcasts, and a
 * loaded or expanded playlist is kept in a static field read through getPlaylist. An expand or a
 * save works on whatever an earlier load, expand or setPlaylist stored there. Cancellation arrives
 * through onStartCommand on the main thread, where it sets flags and the loader or expander state
 * that the worker checks after each step.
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
 * PlaylistManager loads, expands and saves audio playlists in the background.
 * <p>
 * Use an intent with ACTION_LOAD to load a playlist from a file. The loaded playlist
 * can be accessed using getPlaylist().
 * </p>
 * <p>
 * Use ACTION_EXPAND to expand the current playlist from string array resources. The expanded
 * playlist can be accessed using getPlaylist(). It can be saved right after expanding.
 * </p>
 * <p>
 * Use ACTION_SAVE to save the current playlist to a file.
 * </p>
 * <p>Progress is broadcast locally to any interested listeners.</p>
 * <p>The status is saved to preferences to allow unbound clients to read it.</p>
 * <p>
 * Loading and expanding can be cancelled using an ACTION_CANCEL intent.
 * </p>
 */
public class Audio486283_PlaylistManager extends IntentService {

    public Audio486283_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio486283_PlaylistManager");
    }

    /**
     * Action and broadcast names start with getActionPrefix, so ACTION_LOAD is that prefix
     * followed by "action.LOAD"; the EXTRA_ keys use their own literal prefix instead.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";


    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.quavanor.rita.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILENAME = "com.quavanor.rita.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.quavanor.rita.PlaylistManager.extra.STATUS";
    private static final String PREFS_PLAYLIST = "com.quavanor.rita.Audio486283.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * loader and expander are written on the worker thread by the jobs and read on the main thread
     * by onStartCommand and onDestroy to cancel them, which is why they are volatile.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL; a load checks it after loadPlaylist returns, and an expand checks it
     * before any resources are read.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance; loads and expands store into it,
     * while expands and saves read from it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setPlaylist(final Playlist playlist) {
        Audio486283_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish when status is SAVING; otherwise an active loader is
     * marked CANCELLED. A pending or running expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Can't stop saving.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        String action;

        if (intent != null) {

            action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while a job is still running on the worker. The cancel intent is still
            // queued by super and then ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; createLoadIntent
                // passes 0, which turns the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                final Playlist playlist;

                // A null or empty filename never reaches the loader: status becomes ERROR_LOADING
                // and an error broadcast goes out with no playlist id.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Cancellation wins over the result, so a playlist read just before a cancel is
                // dropped; by then loadPlaylist may already have set FRESH and notified
                // AudioService.onPlaylistLoaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist is stored before the broadcast is sent, so receivers that
                        // call getPlaylist see the new one.
                        Audio486283_PlaylistManager.setPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // The status comes from loadPlaylist, e.g. NOT_FOUND, STALE or ERROR_LOADING.
                    final Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // With no stored playlist the expand fails at once with ERROR_EXPANDING and an
                // error broadcast that carries neither filename nor id.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource, because Resources.getStringArray
                    // throws NotFoundException for any other id, including the default 0, and
                    // nothing here catches it.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a null filename with the flag true still passes this test,
                    // since "".equals(null) is false; savePlaylist then rejects it, giving
                    // ERROR_SAVING and an error broadcast.
                    final boolean save_after_expanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] track_types;
                    Resources r = null;
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before this job started stops it here, reporting
                    // CANCELLED_EXPANDING with the source playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null && (r = this.getResources()) != null &&
                            (this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.folder)) != null) {
                        // By this point the new expander is already published in this.expander, so
                        // a cancel arriving while the arrays are read or the tracks are added
                        // reaches it.
                        files = r.getStringArray(files_res_id);
                        titles = r.getStringArray(titles_res_id);
                        descriptions = r.getStringArray(descriptions_res_id);
                        track_types = r.getStringArray(track_types_res_id);
                        final Playlist.PlaylistExpander pl_expander = this.expander;
                        // Metadata is copied from the source playlist, because the expander gets
                        // only the id and folder.
                        pl_expander.loadMode = playlist.loadMode;
                        pl_expander.shuffleMode = playlist.shuffleMode;
                        pl_expander.repeatMode = playlist.repeatMode;
                        // The four arrays are handed to addTracks as given, and build() turns the
                        // result into the expanded playlist.
                        expandedPlaylist = pl_expander.addTracks(files, titles, descriptions, track_types).build();
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked on the expander after build returns and wins over a
                    // built playlist, which is then neither stored nor broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the order is: status EXPANDED, AudioService notified,
                        // playlist stored, EXPANDED broadcast, then the optional save, which moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent broadcast = new Intent();

                        if (expandedPlaylist != null) {
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio486283_PlaylistManager.setPlaylist(expandedPlaylist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        if (save_after_expanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, but setting it here first covers the case where
                // savePlaylist rejects its input straight away.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever getPlaylist holds; if nothing is stored, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(getPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand(Intent, int, int) - no need to do anything here.
            }
        }
    }

    /**
     * Returns a playlist only when the load completes, is neither cancelled nor failed, and is
     * recent enough; otherwise it returns null. Status then shows the reason, except after a plain
     * cancel, which leaves LOADING for the caller's cancel check to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        // The store is published in the field before loading starts, so onStartCommand or
        // onDestroy can mark it CANCELLED mid-load.
        loader = new Playlist.PlaylistStore();

        if (loader != null) {

            try {

                // The time is taken before the file is read, so the time spent reading does not
                // count toward the age.
                final long currentTimeMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing was read.
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    final long ageMillis = currentTimeMillis - loader.savedTimeMillis;

                    // && binds tighter than ||, so maxAgeMillis <= 0 accepts any age. For example,
                    // with a maximum of 86,400,000 and a save made 90,000,000 ms ago, the age is
                    // too large, so the result is STALE and null. A saved time in the future gives
                    // a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns before that path and broadcasts SAVED with the filename
     * instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            this.setStatus(PlaylistStatus.SAVING);

            // The store wraps the playlist and is published in the field, but onDestroy does not
            // cancel it while status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preference is written, so a broadcast sent right afterwards
        // carries this status.
        this.status = status;
        this.putStatus(STATUS_KEY, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(Audio486283_PlaylistManager.PREFS_PLAYLIST, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is already stored when setStatus
                // returns and readStatus from another context sees it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the shared preference rather than the service field, so it works without a running or
     * bound service instance.
     */
    static boolean isExpanding(final ContextWrapper c) {
        return Audio486283_PlaylistManager.readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = Audio486283_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = Audio486283_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 means any saved playlist is
     * accepted, however old.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio486283_PlaylistManager.class);
        intent.putExtra(Audio486283_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio486283_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name is always sent, while the filename and playlist id are added only when they
     * are non-null, so receivers must allow for either extra to be missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast locally
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the action and broadcast names; the preferences file name uses the same text
     * without the trailing dot.
     */
    public static String getActionPrefix() {
        return "com.quavanor.rita.Audio486283.PlaylistManager.";
    }

}
