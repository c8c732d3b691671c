/*
 * Shows one playlist of audio tracks in a list and drives playback by sending start intents to a
 * bound AudioService, with play, pause, previous, next, shuffle and repeat controls plus a seek
 * bar. The playlist is built straight from resource arrays, or, when Playlist.isExpandable says
 * so, it is loaded, expanded and saved by Audio486287_PlaylistManager, which replies through local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop undoes both, so most service calls are guarded against audioService being
 * null. Shuffle and repeat choices are kept in shared preferences and pushed into both the
 * activity's playlist and the service's playlist. Long-pressing a row opens a context menu that
 * can set a ringtone through a write-settings-then-storage permission chain, show a track info
 * dialog filled by background tasks, or act on the audio cache service.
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
import android.text.format.DateUtils;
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

/**
 * The activity plays three listener roles: onClick handles the control buttons, onTrackClicked
 * handles row taps from PlaylistAdapter, and populateContextMenu builds the long-press menu for a
 * row.
 */
public class Audio486287 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate; every receiver in this class is registered and unregistered through
     * it, so they hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resource arrays need expanding; this decides whether the playlist goes
     * through the playlist manager (load, expand, save) or is built locally in onCreate. It is
     * kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    private boolean startFromFirst;
    private boolean retainingConfig;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once it finds the item. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Null until the options menu is built with the refresh item kept; startRefreshSpinner and
     * stopRefreshSpinner fall back to the flag while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The activity's own playlist. It can be swapped for the service's instance when both are the
     * same playlist, and it is replaced by the manager's playlist after a load or expand
     * broadcast.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Set when the connection delivers the binder and cleared in onDestroy; it can be null at any
     * other point, which is why callers test it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheServiceConnection; the context-menu cache actions use it directly when
     * present and otherwise fall back to start intents addressed to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the started state.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * These flags gate the context menu: populateContextMenu adds an entry only when its flag is
     * true, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Toggled by the blinker runnable on every tick, so the current-time text alternates between
     * visible and invisible while paused.
     */
    private boolean progressVisible;

    /**
     * The last text passed to setTitleText. It is compared with the no_track string to decide
     * whether the title may be overwritten, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Dialog ids for showDialog. The progress dialog's onPrepareDialog starts the info fetch, and
     * the info dialog displays the fields below once showTrackInfo fills them.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means not looked up yet; onCreate resolves it once, and the share actions use it for the
     * app-name fallback text.
     */
    int appNameResId = -1;
    /**
     * -1 means no ringtone request is pending. These hold the request type (1 ringtone, 2
     * notification, 3 alarm) and the track across the rationale dialogs, the system permission
     * prompt and the write-settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that a new message replaces the text of the one already shown instead
     * of queueing another toast behind it.
     */
    private Toast toast = null;
    /**
     * primaryColor tints active controls and text, secondaryColor tints inactive indicators;
     * applyColors recomputes both from the toolbar theme or the swatch tint.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * Contents of the track info dialog. They are written by showTrackInfo, read by
     * onPrepareDialog and saved in the bundle so the dialog shows the same data after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled on each onPrepareDialog; onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The fetch currently running for the info dialog; it is cancelled in onDestroy or when the
     * progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. A non-null value restored from the bundle makes
     * onCreate treat a dialog as showing, and onPrepareDialog for the progress dialog starts the
     * fetch from it.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared with a track URI in isNewTrack to choose between running a live-stream fetch and
     * showing the item with empty info. It is volatile so a write from another thread becomes
     * visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and updateAdapter first runs with both a playlist and the
     * service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity;
     * showTrackInfo and the fetch fallbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1;

    /**
     * Receives the AudioService from its binder, then reconciles the service's playlist with the
     * activity's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // serviceReference.get() can yield null, which is why every later use of audioService
            // is guarded.
            audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());

            serviceBound = true;

            // Refreshes the seek bar, times and title as soon as the service is known, since
            // updateNowPlaying shows the no-track state while audioService is null.
            updateNowPlaying();

            // A paused state of this playlist is shown by blinking the current time, so the blink
            // restarts after a reconnect.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Nothing is reconciled until both sides exist; if the playlist is still loading, the
            // manager broadcast handler does this work later through attachPlaylistToService.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // An empty service list is treated like no list, so the activity's playlist wins.
                // The saved position is zeroed and auto-resume turned off either way.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service doesn't have a playlist yet.  Set it to the one found by this activity.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0; // reset saved position
                    audioService.setAutoResume(false);
                } else {
                    // When the service holds a different playlist it is left alone, so other
                    // playback continues and isCurrentPlaylistPlaying stays false. When it is the
                    // same playlist, the activity adopts the service's instance so both share one
                    // current index and player state.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Service has a playlist and it's the same one as this activity has.
                        playlist = currentPlaylist;
                        audioService.savedPosition = 0; // reset saved position
                        audioService.setAutoResume(false);

                        // The adapter may not exist yet if the playlist is still loading;
                        // updateAdapter creates it later.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // Notify in case there are any changes.
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                    // else Service has a playlist but it's not the same as this activity has.
                }

                // Example: launched with AutoPlayTrack 3, the service connects and playTrack(3)
                // runs once, then the index is reset to -1 so a later reconnect after onStart does
                // not restart that track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // Runs after the reconciliation because getShuffleMode and getRepeatMode can fall back
            // to the playlist or the service values just set.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService, selects the shared "audio_cache.dat" cache and asks the
     * service to merge and delete the file named after this activity.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceReference.get());

            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio486287_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            // The track info loader is dropped together with the cache binding it depended on.
            trackInfoLoader = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486287_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * requestPlaylistLoad, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Evaluated before playlist is replaced: true when the service has no playlist or
            // holds one matching the activity's old playlist, meaning the service was following
            // this activity and must be moved to the new list as well.
            boolean audioServiceProvidedPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

            // The modes are read before the playlist changes so the user's choice from
            // preferences, or from the old playlist, overrides whatever the newly loaded playlist
            // carries.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = null;

            if ("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                newPlaylist = Audio486287_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position and playback state into the new
                    // list before the adapter is given it.
                    attachPlaylistToService(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    // Writes the freshly loaded playlist back through the manager, which reads it
                    // from its static holder.
                    savePlaylist();

                    // The service is only moved when it was following this activity, so playback
                    // of an unrelated playlist is not replaced.
                    if (audioServiceProvidedPlaylist) {
                        // Now the service needs to sync with the activity.
                        audioService.setPlaylist(playlist);
                        // Reset the saved position for the new playlist.
                        audioService.savedPosition = 0;
                    }

                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // use defaults and schedule an expansion
                expandPlaylist();
            } else if ("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expand reply is handled like a load reply except that no save is requested
                // here, because expandPlaylist already asked the manager to save after expanding.
                newPlaylist = Audio486287_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    updateAdapter();
                    updateModeIndicators();

                    if (audioServiceProvidedPlaylist) {
                        // Now the service needs to sync with the activity.
                        audioService.setPlaylist(playlist);
                        // Reset the saved position for the new playlist.
                        audioService.savedPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshSpinner();
            } else if ("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant;
                // PlaylistStatus.valueOf throws IllegalArgumentException for any other name.
                String statusString = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expand failure changes the screen, by stopping the refresh spinner;
                    // load and save failures leave the current list in place.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a service there is nothing to attach; the service connection callback does the
        // reconciliation later.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // If the service already holds the activity's own instance, the index is shared
                // and nothing is copied. A service playlist that is not the same playlist makes
                // the method return without touching the service at all.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's index, but when that index is -1 or no longer
                    // points at the service's current item, the current item is looked up in the
                    // new list, first as an item and then by URI. Example: the service plays item
                    // X at index 4, the reloaded list has X at 5, so 5 is used.
                    int currentPlayPosition = servicePlaylist.getCurrentIndex();

                    if (currentPlayPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlayPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentPlayPosition = newPlaylist.indexOfItem(currentItem);

                            if (currentPlayPosition == -1) {
                                currentPlayPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPlayPosition = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPlayPosition)) {
                        newPlaylist.setCurrentIndex(currentPlayPosition);
                    }
                }

                // The new list takes the service's playback state so rows and controls show
                // playing or paused correctly after the swap.
                newPlaylist.playerState = audioService.getPlaybackState(); // stopped or paused or whatever
            }

            // Set the service's playlist to the activity's playlist.
            audioService.setPlaylist(newPlaylist);
            // Reset the saved position for the new playlist.
            audioService.savedPosition = 0;
        }
    }

    /**
     * Repaints both indicators from the modes resolved by getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers and before any manager broadcast can arrive.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486287_activity_title);

        // The music controls are inflated from a stub; if inflation gives no view, the stub is
        // hidden so the layout collapses.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from the music_controls layout instead of
            // taking the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because setPlayPauseVisible swaps their visibility
        // on every state change.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // A dialog counts as showing if the info dialog was open or a track info fetch was in
        // progress when the state was saved.
        boolean wasShowingDialog = false;

        if (savedInstanceState != null) {
            wasShowingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the fetch was interrupted, which also forces a fresh
            // playlist load below.
            if (pendingTrackItem != null) wasShowingDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the controls show the same status text after
            // recreation.
            if (statusText != null) setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();

        // Auto-play is read only on a fresh launch, so recreating the activity (for example after
        // rotation) does not restart the track.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // When the manager is idle the playlist source is chosen now; when it is busy, its result
        // arrives later by broadcast.
        if (!Audio486287_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486287_track_types,
                    R.array.Audio486287_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when a dialog was showing, otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms); the manager receives it as
                // MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || wasShowingDialog ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                // This folder must match the one in expandPlaylist, so both paths build what is meant
                // to be the same playlist.
                b.folder = "Audio486287/playlist_8";
                Playlist.PlaylistBuilder builder = b.fromResources(this, R.array.Audio486287_track_files,
                        R.array.Audio486287_track_titles, R.array.Audio486287_track_descriptions,
                        R.array.Audio486287_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The activity's class name is the playlist id here and in expandPlaylist, and the
                // same id is sent as PLAYLIST_ID with the download-and-play intent.
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a fresh create the expandability is computed here; after recreation the bundle's
            // saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486287_track_types,
                        R.array.Audio486287_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the spinner, or defers it until the menu exists.
            if (Audio486287_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads.
        AdHelper.loadContentAd(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));

        // The rotation at creation time is recorded in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyColors take the text colors from the toolbar theme until
        // onToolbarSwatchReady supplies a tint.
        applyColors(-1);
    }

    /**
     * toolbarTint -1 means derive the primary color from the toolbar theme; any other value is
     * used directly. The secondary color is then derived from the primary one through the same
     * theme, or equals it when the theme attribute is missing.
     */
    private void applyColors(int toolbarTint) {
        // Primary color is used with active components, secondary color with inactive ones.
        if (toolbarTint == -1) {
            int resource = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

            if (resource != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, resource);
                primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        } else {
            primaryColor = toolbarTint;
        }

        // Without a toolbar theme resource, inactive indicators use the same color as active ones.
        secondaryColor = primaryColor;

        int resource = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

        if (resource != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, resource);
            secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryColor);
        }

        // The controls are ImageButtons, which are ImageViews, so the casts hold; each view is
        // optional and skipped when the layout lacks it.
        ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
        if (playButtonIcon != null) {
            playButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
            pauseButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevButtonIcon = (ImageView) findViewById(R.id.prev);
        if (prevButtonIcon != null) {
            prevButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonIcon = (ImageView) findViewById(R.id.next);
        if (nextButtonIcon != null) {
            nextButtonIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * -1 for colorPrimary means no swatch color, so the control bar background is left as it is;
     * the tint is reapplied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTint) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(toolbarTint);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a change in preferences takes effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bindService call while a bind from an earlier start or from
        // playTrack is still pending or active.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quavanor.rita.audio.action.START",
                    null, this, AudioService.class);
            // Uses PLAYER_TYPE 0, the same value the play button and the download-and-play intent
            // send.
            intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null and are nulled in onStop, so each start and stop
        // pair registers and unregisters each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quavanor.rita.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.quavanor.rita.Audio486287.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If the service has not connected yet this shows the no-track state; onServiceConnected
        // calls updateNowPlaying again once it arrives.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers another
        // expansion, a SAVED status a load with a one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio486287_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and track state in onPause so restoreListPosition can return to
     * them on the next updateAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is busy so this request does not overlap the
        // manager's own save after expanding.
        if (playlistExpandable) {
            // Only save it if we're not in the process of expanding it ourselves.
            if (!Audio486287_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes isCancelled() true, which ends the task's loops early and stops
        // onPostExecute from touching the list.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinding is done even if the connection has not arrived yet, so a pending bind is
        // released too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing titleView makes setTitleText look the view up again; clearing seekBar makes
        // POSITION_CHANGED updates and the progress updater stop until updateNowPlaying finds it
        // again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The info fetch is cancelled before the activity goes away so its callback does not post
     * dialog work to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved only when a fetch is running, and onCreate uses its presence
        // to treat a dialog as showing.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view, because trackInfoScrollY alone is
        // only updated here and by the reset hook.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Seeds the manager with an empty playlist that carries the folder, modes and id, then asks it
     * to expand the resource arrays into tracks and save the result to
     * "Audio486287_playlist.json". The reply comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.quavanor.rita.Audio486287.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio486287_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.folder = "Audio486287/playlist_8";
        b.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = getClass().getName();

        // The manager reads the playlist template from its static holder, so it must be set before
        // startService.
        Audio486287_PlaylistManager.setCurrentPlaylist(b.build());

        i.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486287_track_files);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486287_track_titles);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486287_track_descriptions);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486287_track_types);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486287_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(i);

        // The spinner shows until the expand reply or an expand error stops it.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards hands it the current playlist, then
     * restores scrolling and performs a pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The activity passes itself three times: as context, track click listener and context
        // menu creator.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio486287));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Notify in case there are any changes.
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the data is set so the saved index points into the
        // new list.
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a list the user is already listening to is not restarted; autoPlayTrack is cleared
        // either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            } else {
                // Without auto-play or start-from-first there is nothing to clear, so the method
                // ends here.
                return;
            }

            startFromFirst = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity's playlist to the position, gives the service that playlist with a reset
     * resume position, and sends a play intent carrying TRACK_INDEX. If the adapter or service is
     * missing, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        // The item comes from the adapter, so a position outside the adapter's list yields no item
        // and no play intent.
        if (adapter != null) audioItem = adapter.getItem(position);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0; // reset saved position
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView lets the next setTitleText find the view again.
            titleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the screen; when bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * A named preferences file holds REPEAT_MODE and PLAYLIST_MODE; unlike getPreferences used for
     * the list position, it is not tied to this activity's class name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the indicator, stores
     * it, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before getRepeatMode
                // is read again.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to both playlists and stores it. Switching to SEQUENTIAL only
     * changes the mode field; the current order stays.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null) servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only if its order differs from the activity's.
            // Example: after onServiceConnected adopted the service's instance, playlist.shuffle()
            // already reordered that same object, the orders match, and it is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameTrackOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF, the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule for shuffle: the stored preference, defaulting to SEQUENTIAL, wins, and the
     * playlist or service value is used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleModePref = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleModePref = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleModePref;
    }

    /**
     * getPreferences is private to this activity class; a missing value scrolls to the top, index
     * 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1), for example with an empty list, is stored as 0 so
            // restoreListPosition scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // playerState.name() needs a non-null player state on the playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon when enabled and removed
        // from the menu otherwise.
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

        // The refresh item exists only for playlists that can be refreshed, and a deferred spinner
        // request is honoured now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle menu item (Shuffle On or Shuffle Off) based on current shuffle mode.
        MenuItem shuffleOptions = menu.findItem(R.id.shuffle_mode);

        if (shuffleOptions != null) {
            SubMenu shuffleModeMenu = shuffleOptions.getSubMenu();

            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleModeMenu.findItem(menuItemResId);

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Set the correct repeat menu item (Repeat Off, Repeat Song, Repeat All) based on current repeat mode.
        MenuItem repeatOptions = menu.findItem(R.id.repeat_mode);

        if (repeatOptions != null) {
            SubMenu repeatModeMenu = repeatOptions.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemResId;

                // default sits with OFF so any other repeat mode checks the Repeat Off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatMenuItem = repeatModeMenu.findItem(menuItemResId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                // isCurrentPlaylistPlaying is evaluated first and confirms audioService is
                // non-null before hasCurrentTrack is called.
                if (isCurrentPlaylistPlaying() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            // The shuffle cases leave itemHandled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are accepted only once a playlist exists; otherwise the item
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the URI of a remote item. Without a current track in the
            // service, the activity's current item is described instead, and an empty result falls
            // back to the app name.
            case R.id.share: {
                String title = "";

                // The service branch is taken even when the service holds another playlist, so the
                // shared text describes what is actually playing.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();

                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack wraps its text in listening_to itself or returns an empty
                    // string, which the check below replaces.
                    title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                itemHandled = true;

                break;
            }
            // Stop is sent as a start intent to the service rather than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                itemHandled = true;
                break;
            // The scroll position is saved first so that updateAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;

                break;
        }

        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and holds the same playlist as the activity, whatever its
     * playback state; most control actions use it to decide whether to address the service.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track position and its group id names the action, which is how
     * onContextItemSelected recovers both.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Group 6 is track info, offered only when the row's item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a telephony radio, as decided by isPhone.
            if (ringtoneEnabled && isPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not a track position and goes to super; so does any group id not listed below.
     * Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in populateContextMenu.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) return super.onContextItemSelected(item);

        int option = item.getGroupId();

        switch (option) {
            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);

                    if (ai != null) {
                        pendingTrackItem = ai;
                        showDialog(TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // The three sound types share one chain: system write-settings access first, then the
            // storage permission, then setRingtone.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, trackIndex);
                    } else {
                        checkStoragePermission(1, trackIndex);
                    }
                }

                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, trackIndex);
                    } else {
                        checkStoragePermission(2, trackIndex);
                    }
                }

                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, trackIndex);
                    } else {
                        checkStoragePermission(3, trackIndex);
                    }
                }

                break;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String title = describeTrack(audioItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            case 14:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Live streams and non-downloadable items are skipped. The play intent that
                    // will run after the download is wrapped in a PendingIntent and handed to the
                    // cache service, or to a DOWNLOAD start intent when the cache service is not
                    // bound.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per tap keeps this PendingIntent from matching an
                        // earlier one, which the platform would otherwise reuse with its old
                        // extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent streamIntent = new Intent("com.quavanor.rita.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", trackIndex);
                        streamIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            streamIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        streamIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486287_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("com.quavanor.rita.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent for the manager's load of
                        // "Audio486287_playlist.json", with its own fresh request code for the
                        // same reason.
                        Intent loadIntent = Audio486287_PlaylistManager.createLoadIntent(this, "Audio486287_playlist.json");

                        PendingIntent loadPI = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                        streamIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT", loadPI);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, streamIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download is started by direct
                            // call; otherwise a start intent carries the same URI and pending play
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Plain download without auto-play, using the direct call when the cache service is
            // bound and a start intent otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Pause is sent only when the item is the current track of the playlist the service
            // holds, so tapping pause on another row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.savedPosition = 0; // reset saved position
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            // Stop follows the same rule: it applies only to the current track of the playlist
            // loaded in the service.
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.savedPosition = 0; // reset saved position
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            // Resets a track to its start: the current track is also seeked to 0 in the service,
            // while any other track only has its cached progress set to 0. The list is redrawn
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateUI = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.savedPosition = 0; // reset saved position
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }

                        updateUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        updateUI = true;
                    }

                    // A full redraw shows the reset progress on the affected row.
                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Deletes the cached file by direct call when the cache service is bound, otherwise
            // through a DELETE start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.quavanor.rita.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Stores the request first because every path resumes from the pending fields. If storage
     * access is granted the ringtone is set at once and the pending fields are cleared; otherwise
     * a rationale or the system prompt follows, with the request type as request code.
     */
    private void checkStoragePermission(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        // The rationale dialog's positive button uses pendingRequestCode, which holds the same
        // value as requestType here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any button other than the positive one ends the request by clearing both
                        // pending fields.
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission. The result will be received in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio486287.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Cancelling the dialog by back press also clears the pending request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // The request types map to the RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm.
            switch (requestType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
            }

            // Cleared once the immediate path has run, so a later permission result cannot replay
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; the which argument distinguishes them.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from checkStoragePermission; a granted result replays setRingtone
     * for the pending track, and an empty result array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including unrelated codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed; the positive button opens the system screen
     * for this package, and onActivityResult continues the chain.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestCode = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quavanor.rita"));
                        // Request code 50 pairs this launch with the check in onActivityResult.
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Before Build.VERSION_CODES.M the permission is granted at install, so no check is made.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called by the fetch callbacks with the item and any stream info; it clears the task and
     * pending item at once and posts the dialog work to the handler.
     */
    void showTrackInfo(final AudioItem ai, final ShoutcastInfo si) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so a later showDialog
                    // creates a fresh one.
                    removeDialog(TRACK_INFO_PROGRESS);

                    // ShoutcastInfo.empty() is compared by reference, so only that marker object
                    // means no stream info.
                    if (si != null && si != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A known song title is appended after two line separators, for example
                        // "Radio One", blank line, "Current Song".
                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + lineSep + lineSep + si.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }

                        // serverStatus 0 shows offline, any other value online, followed by
                        // listener counts and bitrate on their own lines.
                        trackInfoShoutcast =
                                (getString(si.serverStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    // A newly fetched result opens scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set first so onPrepareDialog fills the view and
                    // onSaveInstanceState keeps the dialog across recreation.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrack(ai.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, and true otherwise.
     */
    private boolean isNewTrack(String currentUri) {
        return currentUri != null && !currentUri.equals(lastBadHtml);
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending item.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackItem = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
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
            }
            // Cancelling the progress dialog stops the running fetch and removes the dialog;
            // without a running task it does nothing.
            case TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });

                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream info, description) is shown with its heading
        // and divider line when its text is non-empty, and all three views are hidden when it is
        // empty.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (v != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                // v is reused for each section's text view.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling before layout would have no content height to scroll
                            // into.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (v != null) v.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog is what starts the fetch; without a pending item a
            // failure toast is posted and nothing runs.
            final AudioItem ai = pendingTrackItem;

            if (ai == null) {
                if (handler != null) {
                    handler.post(new TrackInfoFailedToast(this));
                }

                return;
            }

            // Live streams use LiveStreamInfoTask when isNewTrack allows it; otherwise the item is
            // shown with empty stream info and no request is made.
            if (ai.type.isLiveStream()) {
                if (isNewTrack(ai.uri)) {
                    pendingTrackItem = ai;

                    LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask(new TrackPlaylistListener(this, ai));

                    trackInfoTask = liveStreamTask;
                    liveStreamTask.execute(ai.uri);
                } else {
                    showTrackInfo(ai, ShoutcastInfo.empty());
                }

                return;
            }

            // The field is set again here so the item survives into onSaveInstanceState while the
            // fetch runs.
            pendingTrackItem = ai;

            Audio486287_TrackInfoLoadedCallback callback = new Audio486287_TrackInfoLoadedCallback(this, ai);

            // Asset tracks are read through a file descriptor. AssetManager.openFd throws for
            // assets stored compressed in the package, so that case lands in the catch block and
            // shows the item's own title and description.
            if (ai.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                trackInfoTask = assetTask;

                try {
                    String assetPath = ai.uri;
                    // The asset path is the playlist folder plus the item URI, using the same
                    // folder literal as the playlist builders when no playlist exists.
                    String folder = playlist != null ? playlist.folder : "Audio486287/playlist_8";

                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }

                    AssetFileDescriptor afd = getAssets().openFd(assetPath);
                    assetTask.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null) {
                        handler.post(new ShowTrackInfoFallback(this, ai));
                    }
                }
            } else { // Normal streaming download from an http:// or https:// URI.
                // The task reference is stored before execute so onDestroy and the progress cancel
                // listener can stop it.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                trackInfoTask = streamTask;
                streamTask.execute(ai.uri);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // Returned from the write settings permission screen.
            if (canWriteSettings()) {
                // Access was granted on the settings screen, so the chain moves on to the storage
                // permission for the same request.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without a
     * radio.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item exists, it is not a live stream, and for ringtones that the device is a phone. Each
     * failure shows a toast and stops; otherwise SetRingtoneService gets the item, folder and
     * type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Callers pass one of the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the "listening to" text: title, optional details in parentheses and the URI of remote items.
    private String describeTrack(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in parentheses, separated by commas, in artist, album, year order.
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                description = audioItem.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title the URI alone describes the item; with neither, the result stays
                // empty.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty text returns "" so callers
        // can substitute the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        // Play hands the activity's playlist to the service and starts its current index, or index
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                startService(intent);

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
            // When the service holds this playlist, previous is sent to it; otherwise only the
            // activity's index moves and the rows are redrawn, with no playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next follows the same rule, moving the local index with AdvanceReason.MANUAL when
            // the service holds another list.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: state changes, position ticks,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // list's playback does not change these controls.
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action)) {
                String serviceState = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant; valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serviceState);

                switch (state) {
                    // Preparing resets the seek bar and time to zero and shows the pause button
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        resetBlinker();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // Set the current progress on the seek bar to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        resetBlinker();
                        // Stopped clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                }

                // Rows are redrawn after every state change so the playing row's appearance
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Position ticks are ignored while seekBar is null, for example after onStop cleared
            // it.
            if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }

                return;
            }

            // Empty text becomes the no-track placeholder; real text is blanked while the service
            // is stopped and the title holds something other than the placeholder.
            if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);

                return;
            }

            // Track changes need no work here; the state broadcasts that follow refresh the
            // screen.
            if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message replaces the title text, and statusText records it.
            if ("com.quavanor.rita.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Both ringtone service replies are received and return without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with the
     * service's playback state, off the main thread. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio486287 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCacheFiles = CacheSettings.isOfflineCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, playback states are reconciled too; otherwise only
                // download flags are.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item in
                    // this list counts as current.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();

                    // isCancelled() is checked on each pass so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean fileExists = false;

                                // An entry not flagged downloaded but in DOWNLOADED state is
                                // checked against disk: an existing file with offline cache on
                                // sets the flag, anything else resets the state to NONE.
                                if (!item.downloaded) {
                                    // Update in background in case the file has been deleted.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = keepCacheFiles && activity.audioCacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyChanged = true;
                                    }
                                } else { // remove DOWNLOADED state
                                    // An entry flagged downloaded loses the flag when its file is
                                    // gone or offline caching is off. Example: downloaded true and
                                    // keepCacheFiles false gives fileExists false, so
                                    // setDownloaded(uri, false).
                                    fileExists = keepCacheFiles && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }

                                // QUEUED entries start downloading when auto-download is on and
                                // the item is downloadable and not a live stream.
                                CacheItem.CacheState state = item.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current item of the playing list may stay PLAYING
                                    // or STREAMING; any other such entry is set to STOPPED.
                                    if (playlistIsPlaying && isCurrentItem) {
                                        // this playlist is playing on the device and so is this item, we'll handle it in the next stage, so do nothing
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current item's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistIsPlaying && isCurrentItem) { // this is the current item and the current playlist is playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused changes
                                    // nothing, so anyChanged is not set.
                                    continue;
                                }

                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not bound.
                    int numItems = activity.playlist.size();

                    // Without the audio service only the downloaded flags are reconciled, using
                    // the same file checks as above.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                boolean fileExists = false;

                                if (!item.downloaded) {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Update in background in case the file has been deleted.
                                        fileExists = keepCacheFiles && activity.audioCacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0 &&
                                                (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());

                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyChanged = true;
                                    }
                                } else { // remove DOWNLOADED state
                                    fileExists = keepCacheFiles && activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName)).exists());

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        anyChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return anyChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean, so the cast holds.
            boolean anyChanged = (Boolean) result;

            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Replaces the refresh item's view with a progress layout; without the item yet, the request
     * is recorded for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service when it
     * holds this playlist; otherwise shows a disabled, zeroed no-track state.
     */
    private void updateNowPlaying() {
        // The seek bar is looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a current track the seek bar stays enabled at zero and the times keep
                // their previous text.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached yet,
                    // nothing has been shown, or the placeholder is showing, so an error message
                    // already in the title survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 from the service is shown as 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalMs = audioService.getDuration();

                    if (totalMs != -1) {
                        setTotalTimeText(TimeFormatter.format(totalMs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, the progress updater is scheduled one second ahead and
                    // reschedules itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each call; user drags seek the service only
                // when it holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) { // only seek if this is the playing list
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

                // The play and pause buttons follow whether the service is playing.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Rows are redrawn so none appears as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load "Audio486287_playlist.json" with the given max age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.quavanor.rita.Audio486287.PlaylistManager.action.LOAD", null, Audio486287.this,
                Audio486287_PlaylistManager.class);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486287_playlist.json");
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    private void savePlaylist() {
        Intent i = new Intent("com.quavanor.rita.Audio486287.PlaylistManager.action.SAVE", null,
                Audio486287.this, Audio486287_PlaylistManager.class);
        i.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486287_playlist.json");
        // The manager reads the playlist from its static holder, so it is set before the save
        // intent is started.
        Audio486287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows. The
     * two buttons are never visible together.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean showPauseButton = false;

        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPauseButton = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Replace it with the inactive image.
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and tints it with the active color.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Replace it with the inactive image.
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    // Replace it with the inactive image.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ALL_TRACKS reuses the plain repeat drawable and differs from OFF only by the
                // active tint; ONE_TRACK has its own drawable.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Replace it with the inactive image.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; later calls only replace its text and
            // show it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the seek bar and current time from the service every second and reschedules itself
     * only while the service is playing; a null seek bar or service ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The blinker's runnable toggles the current-time view on each tick; the Paused state starts
     * it and resetBlinker stops it and leaves the time visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * The time views are looked up lazily and cached; a missing view drops the text silently.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state and the
     * placeholder comparisons still see the last text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Stops blinking and forces the time visible, but only once the current-time view has been
     * found by setCurrentTimeText.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
