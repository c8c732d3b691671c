/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService. The playlist is built at once from resource arrays in onCreate,
 * or, when those arrays need expanding, loaded or expanded by the Audio486282_PlaylistManager
 * service. That service replies by local broadcast, and the reply installs the playlist, hands it
 * to AudioService and refreshes the adapter. onStart binds AudioService and registers the
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters them. Shuffle
 * and repeat modes persist in SharedPreferences, and a track's context menu leads to ringtone
 * setting, sharing, track info and cache downloads.
 */
package com.quavanor.rita;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio486282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    // ========== Constants ==========
    private static final String PREFS_NAME = "com.quavanor.rita.AudioActivity";

    /**
     * The repeat mode is stored as the enum constant's name() and read back with valueOf, so
     * renaming a RepeatMode constant makes a stored value unreadable and valueOf throws
     * IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Holds the shuffle mode's enum name, despite the key's wording; setShuffleMode writes it and
     * getSavedShuffleMode reads it.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * First completely visible list row, written by savePosition and read by restoreListPosition,
     * both through getPreferences rather than PREFS_NAME.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * savePosition writes this key and PREF_CURRENT_TRACK together with the list index whenever a
     * playlist exists.
     */
    private static final String PREF_PLAYER_STATE = "playerState";

    private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog. The loading dialog is
     * shown first; preparing it starts a background info task, and that task's callback ends in
     * loadTrackInfo, which removes the loading dialog and shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    // Context menu group ids
    private static final int GROUP_RINGTONE = 1;
    /**
     * populateContextMenu adds each entry with the track's position as the item id and one of
     * these constants as the group id, and onContextItemSelected dispatches on the group id.
     * Groups 11 to 19 are also handled there by their bare numbers.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    private static String getEventName() {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared checker together with this activity.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486282_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler view, because onCreate dereferences it without a
        // null check. It must also contain the music_controls ViewStub and the content ad layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set in onCreate. It is used to register the three receivers in onStart and to unregister
     * them in onStop, so those calls must come after onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

    // ========== Fields ==========
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Each receiver field is non-null only while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so each receiver is
     * registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStop cancels this task with interruption allowed and clears the field, so a stopped
     * activity has no reconciliation pass left pending.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog.
     * onSaveInstanceState also reads the scroll view's offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved and restored with the instance
     * state, reset to 0 by loadTrackInfo and resetTrackInfoScroll, and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the texts of the info dialog's sections. onPrepareDialog hides a
     * section whose string is null or empty, and loadTrackInfo blanks artist, album and year, so
     * those three sections stay hidden after it runs.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running info task. It is set when the loading dialog is prepared, and cancelled by that
     * dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable so that onCreate, after
     * recreation, can tell that a fetch was under way; that changes the playlist load's max age.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * isNewHtml compares a uri with this value, and a live stream whose uri equals it gets empty
     * info without a fetch. It is saved under "LastBad7Html". Being volatile, a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource tracks need expanding. It decides
     * whether onCreate loads through the manager, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or refreshPlaylistAdapter call starts track 0, and
     * the flag is then cleared.
     */
    private boolean startPlaybackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh entry.
     * showRefreshAction puts the progress view on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * shows the spinner when this is set, and the value survives recreation through the saved
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its OK and cancel handlers clear it. Saved so that
     * onCreate knows the dialog was up and skips the 24-hour load age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private String statusText;
    /**
     * Set to null when the cache service disconnects.
     */
    private TrackInfoLoader cacheHelper;
    /**
     * Resolved once in onCreate through AppUtils; -1 marks "not yet resolved". The share texts use
     * it as a fallback name.
     */
    int appNameResId = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Permission request ids
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_ACTION = 50;

    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * ARGB colors, applied as color filters and text colors. Both start as the same value until
     * applyToolbarColors replaces them from the toolbar theme or the swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * bindingInProgress is set before bindService, so onStart does not bind a second time while a
     * connection is pending. onStop unbinds when either flag is set, because the connection is
     * registered as soon as bindService is called.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioService audioService;
    /**
     * Each flag gates both the entry that populateContextMenu adds and its handling in
     * onContextItemSelected, so a stale menu entry does nothing once its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu pins the share item to the action bar or removes it.
     */
    private boolean shareMenuEnabled = false;

    /**
     * The visibility the blinker applies on its next tick; the tick then flips it, so the current
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity's thread looper, so loadTrackInfo and onPrepareDialog use it to
     * move task results onto the UI thread before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation. onServiceConnected or refreshPlaylistAdapter consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The binder carries a reference to the service rather than the service
                    // itself, and get() can yield null, which is why later code tests audioService
                    // before use.
                    audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                    serviceBound = true;

                    // Runs before the playlists are reconciled, so while the service is on another
                    // playlist the bar first shows the idle state.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylist()) {
                        // Blink the current time while this playlist is paused
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    // Reconciles the two playlists: when the service has a non-empty playlist with
                    // the same identity, this activity adopts the service's instance, so current
                    // index and player state are shared. A different non-empty playlist is left
                    // alone, and a null or empty one is replaced by ours.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            // The service already has this playlist, so use the service's copy
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                // Whenever the playlist is adopted or handed over, the saved
                                // position is zeroed and auto-resume is turned off.
                                audioService.savedPosition = 0;
                                audioService.setAutoResume(false);

                                // Replace the adapter's playlist
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            // Move the user's playlist to the service.
                            audioService.setPlaylist(playlist);
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                        }

                        // An autoplay index wins over a pending start of track 0, and both flags
                        // are cleared so refreshPlaylistAdapter cannot start playback again.
                        // Unlike refreshPlaylistAdapter, this path plays without checking whether
                        // the service is already playing.
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            // UI updates are handled via intent broadcasts
                            autoPlayTrackIndex = -1;
                            startPlaybackPending = false;
                        } else if (startPlaybackPending) {
                            playTrack(0);
                            // UI updates are handled via intent broadcasts
                            startPlaybackPending = false;
                        }
                    }

                    // Refreshed after the connection, because getShuffleMode and getRepeatMode can
                    // fall back to the service's values.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Only the bound flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                    cacheServiceBound = true;
                    // Selects the shared "audio_cache.dat" cache first, then passes this
                    // activity's own cache file name to mergeAndDelete, in that order.
                    audioCacheService.selectCache("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Audio486282_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    cacheServiceBound = false;
                    // The helper is dropped together with the connection.
                    cacheHelper = null;
                }
            };
    /**
     * Each run toggles the current-time view; blinkVisible holds the state to apply next. Started
     * when playback pauses on this playlist, and stopped by stopBlinking, which forces the view
     * visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second and reposts itself only while isPlaying is true, so it
     * ends on its own after a pause or stop. A position of -1 is passed to setProgress, which
     * clamps it to the bar's minimum, and the time shows "0:00".
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            };

    /**
     * textColor is a color, or -1 to take the primary color from the toolbar theme's text color.
     * If the toolbar_theme attribute does not resolve, primaryColor keeps its previous value. The
     * transport buttons, the title and the times use the primary color. The shuffle and repeat
     * indicators use the secondary color, which updateShuffleIndicator and updateRepeatIndicator
     * later set per mode.
     */
    private void applyToolbarColors(int textColor) {
        // Without a given color, derive it from the toolbar theme.
        if (textColor == -1) {
            // Only the -1 case reads the theme here. A theme attribute that does not resolve
            // returns 0, and primaryColor then keeps its current value.
            int toolbarThemeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = textColor;
        }

        // The secondary color defaults to the primary one, so without a toolbar theme the
        // indicators match the other controls.
        secondaryColor = primaryColor;

        // The theme is resolved again because the first lookup only runs in the -1 branch, while
        // the secondary color is wanted for both branches.
        int toolbarThemeResId = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // primaryColor is passed along as the second argument of getSecondaryTextColor.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the filter color only where the icon has pixels, so the icon's shape
            // and alpha stay and only its color changes.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // The indicators get the secondary color here; updateShuffleIndicator and
            // updateRepeatIndicator recolor them per mode later.
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A bgColor of -1 leaves the controls background as it was. The text and icon colors are still
     * applied again from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // Only a real background color is stored and painted on the controls bar.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // This finds the inflated controls root, which keeps the music_controls id because
            // onCreate set the stub's inflated id to View.NO_ID.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first, so the content view exists before any findViewById below.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486282_activity_title);

        // The controls are inflated from a ViewStub. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout. onToolbarSwatchReady later
        // looks that root up by R.id.music_controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            // When inflation yields nothing, the stub is hidden so it takes no space.
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Fields start null; updatePlayButtons looks the buttons up the same lazy way, so either
        // may be first to find them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so adapter
        // changes need no full relayout of it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a later onCreate on the same instance keeps the value.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when a saved pendingTrackInfoItem shows that an info fetch was interrupted.
        boolean gettingTrackInfo = false;

        // Check the savedInstanceState
        if (savedInstanceState != null) {
            // Restores the dialog, track-info, status and refresh state that onSaveInstanceState
            // wrote; on a fresh start savedInstanceState is null and all of them keep their
            // defaults.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view is written again so the restored status reappears at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only when there is no saved state, so a rotation does not replay
        // the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Build the playlist from the arrays, or have the playlist manager load it
        if (!Audio486282_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, the resource arrays decide between the asynchronous manager
            // path and building the playlist right here.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio486282_track_types, R.array.Audio486282_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Max age sent to the manager: 0 when the track-info dialog was open or loading at
                // save time, else 86400000 ms, which is 24 hours.
                long expirationMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    expirationMillis = 86400000L;
                }
                loadPlaylist(expirationMillis);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Keep this folder equal to the one set in expandPlaylist.
                playlistBuilder.folder = "Audio486282/playlist_5";
                // Built at once from four parallel resource arrays. Its id is the class name, the
                // same id expandPlaylist sets, so both paths yield playlists with the same id.
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Audio486282_track_files, R.array.Audio486282_track_titles, R.array.Audio486282_track_descriptions, R.array.Audio486282_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // The adapter is filled immediately, without waiting for any broadcast.
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy nothing new is requested; its broadcast will deliver the
            // playlist. The flags are recomputed only on a fresh start, because a restored state
            // already carries them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio486282_track_types, R.array.Audio486282_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // A running expansion keeps the refresh spinner visible after recreation.
            if (Audio486282_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the rotation of the default display once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default color until the background image is retrieved
        applyToolbarColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            // Binding is needed to get the current player state
            bindingInProgress = true;
            // The START action and player type 0 travel with the bind intent. bindService does not
            // deliver it through onStartCommand; BIND_AUTO_CREATE only creates the service if
            // needed.
            Intent startIntent =
                    new Intent(
                            "com.quavanor.rita.audio.action.START",
                            null, this,
                            AudioService.class);
            startIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            // The DEFAULT category in the filter also lets intents carrying that category match.
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // All five actions carry the manager's per-playlist prefix, so broadcasts for other
            // playlists do not reach this receiver.
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the bind completes, so it usually shows the idle bar until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /* This should refresh the playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. EXPANDED status triggers a new expansion, SAVED
        // reloads the file with a 24-hour max age, and any other status leaves the playlist as it
        // is.
        if (playlistIsExpandable) {
            AdHelper.resetAdState();
            PlaylistStatus playlistLoadStatus = Audio486282_PlaylistManager.readStatus(this);

            if (playlistLoadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistLoadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are stored on every pause, so they survive even if
        // the process is killed after this point.
        savePosition();
        // Cleared on pause, so the flag only reflects a retain that has not yet been followed by a
        // pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout that onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is handed to the manager for saving before the service is unbound and the
        // receivers removed. Nothing is sent while the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio486282_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding; an expansion started
            // with SAVE_AFTER_EXPANDING saves by itself.
            savePlaylist();
        }

        // Cancelled on stop, because the task walks the playlist and the cache service through
        // this activity.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbound even while the bind is still pending, because bindService already registered the
        // connection.
        if (serviceBound || bindingInProgress) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared views are looked up again on the next use; a null trackTitleView also makes
        // updatePlaybackUi take the status text from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner and any deferred spinner request are dropped, since the manager's reply can
        // no longer arrive here.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the pending item dropped, so no callback reaches a
        // destroyed activity through them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so a missing key means no fetch was under way
        // when the state was saved.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open; otherwise the key is absent and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist() {
        // Have the playlist manager expand the playlist from the tracks
        // and track types, then save it.
        Intent expandIntent = new Intent("com.quavanor.rita.Audio486282.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(),
                Audio486282_PlaylistManager.class);

        // A template playlist with folder, modes and id is passed to the manager through a static
        // setter before the intent goes out. The EXPAND action then fills it from the four
        // resource arrays, saves it to the JSON file and answers with PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio486282/playlist_5";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio486282_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486282_track_files);
        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486282_track_titles);
        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486282_track_descriptions);
        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486282_track_types);
        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486282_playlist.json");
        expandIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner is shown at once, or deferred until the menu exists.
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Nothing to do before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap in the new playlist, so scroll state
        // and view holders are kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio486282);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row stored by savePosition.
        restoreListPosition();

        // If a track index was specified to autoplay, or playback is pending, then start it,
        // unless the service is already paused on this playlist or playing.
        if (playlist != null) {
            // Without a connected service nothing starts here; onServiceConnected consumes the
            // same flags later.
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Starts playback only when the service is stopped, or paused on another
                    // playlist. Example: paused on this playlist, nothing starts. The request is
                    // consumed in every case, so it cannot fire twice.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                        // UI updates are handled via intent broadcasts
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                        // UI updates are handled via intent broadcasts
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Tell the audio service to play the track at the specified index in the current playlist.
     *
     * @param index The index of the track to play
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's index is moved first, even when nothing is sent to the service below.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The adapter item serves only as an existence check; with no item at that index, or
            // no connected service, no play command is sent.
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Our playlist is handed over before the PLAY command, so the TRACK_INDEX extra refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Clearing the view makes the next updatePlaybackUi take the status text from the
            // service.
            trackTitleView = null;

            // When not bound, the play intent also serves as the bind intent, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
        // The service, the local playlist and the indicator each receive the new mode, so they
        // agree after the call.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                // commit writes synchronously, so the next getRepeatMode already reads the new
                // value.
                editor.commit();
            }
        }

        // The menu passes null and gets no toast; the indicator button passes text and does.
        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String notice) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Every switch to SHUFFLE reshuffles the local playlist again.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled unless hasSameTrackOrder reports that it already
                // has our order; with no local playlist it is always shuffled.
                boolean needsShuffle = playlist != null ?
                        !servicePlaylist.hasSameTrackOrder(playlist) :
                        true;
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the requested mode even when no playlist or service is present.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * Find out which repeat mode should be used: the saved one, else the
     * current playlist's, else the audio service's.
     *
     * @return The current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when no value is stored, so the playlist and service
        // fallbacks are only used when getAudioPrefs returns null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Find out which shuffle mode should be used: the saved one, else the
     * current playlist's, else the audio service's.
     *
     * @return The current shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getSavedShuffleMode falls back to SEQUENTIAL when nothing is stored, so the playlist
        // and service fallbacks are reached only when getAudioPrefs returns null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Retrieve the saved preference
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that names no constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses getPreferences, the activity's private file, not PREFS_NAME; with no stored index
        // the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored; when no row is completely visible the
            // result is RecyclerView.NO_POSITION (-1), which is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // The index, player state and current track are written together in one
                    // commit.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the mode options
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Every mode other than SEQUENTIAL checks the "on" entry.
                MenuItem selectedShuffleItem =
                        shuffleMenu.findItem(
                                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                        ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int selectedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Maps the current repeat mode to its submenu entry; the OFF entry is preselected
                // as a default.
                switch (currentMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = modeMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The position is saved before a new expansion replaces the list.
                savePosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // isCurrentPlaylist is true only with a non-null audioService, so hasCurrentTrack
                // is not called on null. Otherwise a toast reports that there is no current track.
                if (isCurrentPlaylist() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs
                // for them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String listeningText = "";
                // The listening to text is the currently playing track, or if
                // nothing is playing, the currently selected track.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // The now-playing text is used unless it is empty or equals the no_track
                    // string. A remote item's uri is appended after a space; without any text, the
                    // app name fills listening_to.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                // The send intent goes out as plain text with the composed listening text.
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a start command to the service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Tells whether or not the audio service
     * is using this activity's playlist.
     *
     * @return True if the service's playlist is this activity's
     * playlist, false otherwise
     */
    private boolean isCurrentPlaylist() {
        // Identity is decided by Playlist.isSamePlaylist, not by object equality, so a loaded copy
        // of the same playlist also counts.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist produce no entries; a null item only loses its header
        // title and the track-info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isPhone is true.
            if (ringtoneEnabled && isPhone()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position that populateContextMenu stored; -1 marks a menu entry
        // that is not one of these, and it goes to super.
        int position = item.getItemId();
        Intent intent = null;
        AudioItem audioItem;

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // When the app may already write system settings, the storage permission is
                    // checked directly; otherwise the settings dialog comes first, and
                    // onActivityResult resumes with the storage check.
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE
                                , position);
                    } else {
                        checkSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE
                                , position);
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION
                                , position);
                    } else {
                        checkSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION
                                , position);
                    }
                }
                break;
            }

            case GROUP_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM
                                , position);
                    } else {
                        checkSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM
                                , position);
                    }
                }
                break;
            }

            case GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        // Builds the share text for the selected item, falling back to the app
                        // name; null items and missing playlists get toasts instead.
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // requestCode is the request code of the play PendingIntent.
                        // PendingIntents that differ only in extras count as the same, and with
                        // flags 0 an existing match is returned with its old extras. Fresh ids
                        // from IdGenerator keep each track's intent separate.
                        int requestCode = IdGenerator.nextId();
                        // The playlist is captured so the PLAYLIST_ID extra names the list this
                        // command was built from.
                        Playlist currentPlaylist = playlist;

                        String trackTitle = audioItem.title;

                        Intent autoPlayIntent =
                                new Intent(
                                        "com.quavanor.rita.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        autoPlayIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX", Audio486282_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.TITLE", trackTitle);
                        }
                        // The load intent is wrapped as its own PendingIntent with another fresh
                        // request code, so the service can reload the saved JSON playlist before
                        // autoplaying.
                        Intent playlistLoadIntent = Audio486282_PlaylistManager.createLoadIntent(this, "Audio486282_playlist.json");
                        autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; without one, a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem
                                        .uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download only: the same action as above but without autoplay.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both start the track at this position.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        // Pause is sent only when the service is on this playlist and the entry's
                        // position is the current track; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            // Send the pause command to the service
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        // Stop is sent under the same condition as pause.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            // Send the stop command to the service
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;

            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean updateUi = false;
                        // For the current track the service seeks to 0 and the cache progress is
                        // zeroed; for other rows only the cache progress is zeroed. The list is
                        // redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }

                            updateUi = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            updateUi = true;
                        }

                        if (updateUi) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes at once; otherwise a DELETE intent
                            // with the uri is sent to the service.
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.quavanor.rita.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks if the external storage write permission is available.
     * If it is, then this method will attempt to set the item
     * at the specified position as a ringtone, alarm, or
     * notification.  If the permission is not available,
     * then it first requests the permission.
     *
     * @param requestCode The requestCode to use if the permission has
     *                    to be requested
     * @param index       The position in the playlist of the selected item
     */
    private void checkStoragePermission(int requestCode, int index) {
        // Remember which sound type it is
        pendingPermissionType = requestCode;
        // Kept because the permission result arrives later in onRequestPermissionsResult, which
        // needs the index of the track.
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why the permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code, so
                                        // the result lands in the matching case.
                                        ActivityCompat.requestPermissions(Audio486282.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Forget it
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Forget it
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, so request the permission.
                // The result of the dialog will be reported back in the callback.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending state
            // cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a dialog allowing the user to decide
     * to accept a permission (by tapping the
     * positive button) or to decline it (by
     * tapping the negative button).
     *
     * @param message          The message to show
     * @param buttonListener   Called when one of the buttons is tapped
     * @param cancelListener   Called if the dialog is cancelled
     */
    private void showPermissionDialog(String message
            , DialogInterface.OnClickListener buttonListener
            , DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, and it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending request is cleared whatever the result, including for request codes passed
        // to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void checkSettingsPermission(int requestCode, int index) {
        // Remember which sound type it is
        pendingPermissionType = requestCode;
        // Kept for onActivityResult, which continues with the storage check after the settings
        // screen returns.
        pendingTrackIndex = index;

        // Explain to the user why the permission is needed; the result
        // is handled in onActivityResult().
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings grant;
                                // it returns with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_ACTION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget it
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Forget it
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings grant to check, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once, so a cancel of the loading dialog no longer finds a task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // Posted to the UI thread, since dialog calls must run there whatever thread the task
            // callback used.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    // A null result or the shared empty instance, compared by reference, shows
                    // only the item title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String linefeed = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + linefeed + linefeed + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status online when serverStatus is nonzero, followed by current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                                getString(shoutcastInfo.serverStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + linefeed +
                                        getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners)
                                        + linefeed +
                                        getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners)
                                        + linefeed +
                                        getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners)
                                        + linefeed +
                                        getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections stay hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills the
                    // sections only while it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // With lastBadHtml null, any non-null uri counts as new; a null uri never does.
        return url != null && !url.equals(lastBadHtml);
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending item.
    void clearTrackInfoTask() {
        // These three hooks let the callback classes clear fields of the activity.
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, so the dialog supplies the layout parameters.
                trackInfoView =
                        inflater.inflate(com.quavanor.rita.R.layout.audio_track_info,
                                null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog also cancels the task and removes the
                        // dialog, so onCreateDialog builds it again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // onPrepareDialog runs each time the dialog is shown, so the fields are copied
                // into the views again each time.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text; all three
                    // are shown only when its string is non-empty and hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, once the
                                // description has a height; it only happens when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_LOADING:

                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are fetched only when their uri differs from lastBadHtml;
                    // otherwise empty stream info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            PlaylistLoadListener listener = new PlaylistLoadListener(this, item);
                            LiveStreamInfoTask streamInfoTask =
                                    new LiveStreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        Audio486282_TrackInfoLoadedCallback listener =
                                new Audio486282_TrackInfoLoadedCallback(this, item);
                        // Assets open a file descriptor under the playlist folder. Example: folder
                        // "Audio486282/playlist_5" and uri "a.mp3" give
                        // "Audio486282/playlist_5/a.mp3"; an empty folder leaves the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask =
                                    new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String folderName = playlist != null ? playlist.folder : "Audio486282/playlist_5";
                                String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new EmptyTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Other items are read from their uri by a stream info task.
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a restore that lost it, an error runnable is
                    // posted instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS_ACTION:
                // Returning from the settings screen, writing is checked again. If allowed and a
                // request is pending, the storage check follows and may in turn ask for the
                // runtime permission.
                if (canWriteSettings()) {
                    if (pendingPermissionType == -1 || pendingTrackIndex == -1) {
                        // Nothing was waiting for the permission
                    } else {
                        checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // They declined.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE, as on devices without
        // telephony, does not.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set the playlist item as a ringtone, notification or alarm sound.
     * Permission must be granted prior to calling this method.
     *
     * @param position The playlist index of the item to copy
     *                 to the external storage and set as a ringtone
     * @param type     The type of ring tone to set
     */
    private void setAsRingtone(int position, int type) {
        // Checked in order: storage mounted, playlist present, valid index, not a live stream, and
        // a phone for ringtones. The first failing check shows its toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, its playlist folder and the
                        // RingtoneManager type, and it reports back by broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSetTypeName(int type) {
        String text;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used by the callers have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Tells whether the external media is mounted.
     *
     * @return true if the external storage is mounted; false otherwise
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from the title, followed by artist, album and year in parentheses,
     * skipping empty parts. Example: title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)". The result is wrapped in listening_to, and stays empty when nothing was
     * found or the item is null.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
            }

            // Remote items get their uri appended after a space. Example: title "Song" and a
            // remote uri U give "Song U". An item without a title falls back to its uri alone.
            String url = audioItem.uri;
            if (title == null || title.length() == 0) {
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            }
            if (title != null && title.length() > 0) {
                listeningText = title;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app name.
        listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
        return listeningText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and asks for the playlist's current
                    // index, or 0 with no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it gets a previous command; otherwise only
                // the local selection moves and the list is redrawn.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split for next: a service command, or a MANUAL move of the local selection.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle it
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Advance it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                                , getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                                , getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF
                                , getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // The progress layout replaces the refresh icon; without a menu item the request is
            // kept in startProgressWhenReady.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Also cancels a spinner request that is still deferred.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylist()) {
                // The service is not using this playlist, so show an idle player.
                seekBar.setEnabled(false);
                // The idle branch resets the bar, shows the play button and the no_track status,
                // stops the blink, and redraws the list.
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // If a track is active, set the seek bar to its duration
                if (audioService.hasCurrentTrack()) {
                    // The bar's maximum is the track duration, so service positions map onto it
                    // directly.
                    seekBar.setMax(audioService.getDuration());

                    // The status is taken from the service when the title view was cleared, no
                    // status is set, or it still shows no_track; an error or custom text is
                    // otherwise kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second updater, which keeps reposting while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call. Only touch changes seek, and only while
                // the service plays this playlist; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                if (fromTouch && audioService != null) {
                                    if (isCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Buttons follow the service's state; updatePlayButtons also checks the playlist.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long expiration) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent loadIntent = new Intent("com.quavanor.rita.Audio486282.PlaylistManager.action.LOAD", null, this, Audio486282_PlaylistManager.class);
        loadIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486282_playlist.json");
        // A file older than this many milliseconds is not accepted.
        loadIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.quavanor.rita.Audio486282.PlaylistManager.action.SAVE", null, this, Audio486282_PlaylistManager.class);
        saveIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486282_playlist.json");
        // The playlist is passed through a static setter, which must happen before the SAVE intent
        // is handled.
        Audio486282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the play and pause buttons so they are visible
     * only when they are relevant.
     *
     * @param isPlaying True if the service is playing
     */
    private void updatePlayButtons(boolean isPlaying) {
        // isPlaying counts only for this playlist, so exactly one of play and pause is visible,
        // and play shows while another playlist is playing.
        isPlaying = isPlaying && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and unknown modes set the shuffle icon in the secondary color; SHUFFLE
            // only recolors to primary and keeps the current drawable.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK has its own icon; ONE_TRACK and ALL_TRACKS use the primary color, while
            // OFF and unknown modes use the secondary color.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when it plays the same playlist.
     *
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist of a different identity is left alone, and the method
                    // returns without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item matches the service's current item.
                    // Otherwise the new list is searched by item, then by uri. Example: service
                    // index 3 holds another item, so indexOfItem might give 5.
                    int selectedTrack = servicePlaylist.getCurrentIndex();
                    if (selectedTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedTrack = newPlaylist.indexOfItem(currentItem);
                            if (selectedTrack == -1) {
                                selectedTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedTrack = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(selectedTrack)) {
                        newPlaylist.setCurrentIndex(selectedTrack);
                    }
                }
                // Copied whenever the service has a playlist, also when equals() was true and the
                // index search was skipped.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The new playlist reaches the service with its saved position zeroed, so no old
            // offset is applied to it.
            audioService.setPlaylist(newPlaylist);
            audioService.savedPosition = 0;
        }
    }

//**************************************************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread for the local broadcasts registered in onStart, and ignores all
         * of them while the service plays another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                // A different playlist is playing, so this doesn't apply to us
                return;
            }

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                // valueOf throws if the extra is missing or not a constant name, so the service
                // must always send a valid state.
                AudioService.PlaybackState playerState =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (playerState) {
                    // Preparing shows the pause button early and resets the time, so the bar looks
                    // active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing does a full refresh, which also sets the duration and starts the
                        // one-second updater.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets bar and time and clears the status, unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                }

                // Every state change redraws the list, so row state icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is known; a missing extra moves
                // the bar to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");

                // Null or empty text shows no_track; a real text is blanked when the service is
                // stopped, unless the status already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty or null message means there is no track
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If the player is stopped, clear the text
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setStatusText(nowPlayingText);
            } else if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.quavanor.rita.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                // Errors replace the status text; a missing message changes nothing.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and returns a Boolean
     * telling whether any entry changed.
     */
    final class CacheStateTask extends AsyncTask<Object, Integer, Object> {
        Audio486282 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                updated = false;
                // When the offline cache is disabled, no file counts as cached, so every
                // downloaded entry is reset below.
                boolean cacheEnabled = CacheSettings.isOfflineCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist the item compared against is AudioItem.empty(), so no
                    // row matches as the playing track.
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameItem(playingItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // A downloaded entry whose file is gone loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    // Make sure that the file still exists
                                    boolean cached = false;
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        cached = (new File(cacheFileName)).exists();
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED state with the file present becomes a proper
                                    // downloaded entry; without the file it returns to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure that the file still exists
                                        boolean cached = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            cached = (new File(cacheFileName)).exists();
                                        }
                                        if (cached) {
                                            // Ensure that CACHED is set, instead of DOWNLOADED
                                            activity.audioCacheService.setDownloaded(uri, true);
                                            updated = true;
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                            updated = true;
                                        }
                                    }
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // downloaded. PLAYING or STREAMING entries of other tracks become
                                // STOPPED.
                                if (downloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    // Only the track the player is on can be playing
                                    if (!(isSamePlaylist && isSameTrack)) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The playing track's entry takes the player's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped player changes
                            // nothing.
                            if (isSamePlaylist && isSameTrack) {
                                boolean playerPlaying = activity.audioService.isPlaying();
                                if (playerPlaying) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no play states or downloads are
                    // touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // Make sure that the file still exists
                                    boolean cached = false;
                                    if (cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        cached = (new File(cacheFileName)).exists();
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure that the file still exists
                                        boolean cached = false;
                                        if (cacheEnabled &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String cacheFileName = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            cached = (new File(cacheFileName)).exists();
                                        }
                                        if (cached) {
                                            // Ensure that CACHED is set, instead of DOWNLOADED
                                            activity.audioCacheService.setDownloaded(uri, true);
                                            updated = true;
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

//**************************************************************************************************

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies; every action must carry this playlist's prefix to arrive
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, comparing with the old one: true when
                // the service has no playlist or one of the same identity.
                boolean serviceCurrentlyPlayingPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current playlist settings, which should be
                // the same as the ones that the player has
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The saved modes are applied to the loaded playlist, so the stored preference
                // wins over what the file holds.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the static playlist the manager left; a null result leaves the current
                // playlist in place.
                Playlist newPlaylist = Audio486282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again right away, so the file holds the playlist with the current
                    // modes and selection.
                    savePlaylist();

                    // Re-handed to the service when it was playing the old copy, so it plays the
                    // fresh instance.
                    if (serviceCurrentlyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    updatePlaybackUi();

                    // Blinking resumes when the service is paused on the new playlist.
                    if (audioService != null
                            && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so expand the playlist from the tracks and track types.
                expandPlaylist();
            } else if ("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, minus the extra save (the expansion already saved) and
                // the full UI refresh.
                boolean serviceCurrentlyPlayingPlaylist =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the current playlist settings, which should be
                // the same as the ones that the player has
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio486282_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceCurrentlyPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.quavanor.rita.Audio486282.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status string. Only ERROR_EXPANDING changes the
                // UI, by hiding the spinner; load and save errors are ignored.
                String statusString =
                        intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistLoadStatus =
                            PlaylistStatus.valueOf(statusString);
                    switch (playlistLoadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The result is not reported to the user.
            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

//**************************************************************************************************

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // One Toast is reused, so a new message replaces the shown one instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // The time views are looked up on first use, and the lookup is retried while they stay
        // null.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when the view is missing, because updatePlaybackUi and the
        // receivers compare against it.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Forces the time back to visible, so a stopped blink never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
