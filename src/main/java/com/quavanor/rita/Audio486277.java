/*
 * Shows an audio playlist in a RecyclerView with a bar of player controls, and drives playback
 * through a bound AudioService, mostly by sending it action intents. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio486277_PlaylistManager. That manager's broadcasts replace the playlist field, hand the new
 * list to the service through syncServicePlaylist and redraw the rows. The service binding and
 * three local broadcast receivers are set up in onStart and released in onStop, so audioService,
 * seekBar and the receivers can be null outside that window. Shuffle and repeat modes are kept in
 * shared preferences and win over the playlist's own values. Track info, ringtone setting and the
 * permission prompts run through managed dialogs and system requests, with the pending track and
 * request held in fields between the steps.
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

/**
 * Acts as the click listener for the control bar and as the adapter's track-click listener and
 * context-menu creator. refreshList passes this activity three times to the PlaylistAdapter
 * constructor.
 */
public class Audio486277 extends com.quavanor.rita.AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    @SuppressWarnings("unused")
    private static boolean debugEnabled = true;
    /**
     * Found in onCreate. Adapter lookups across the class go through this view, and setting the
     * adapter is left to refreshList.
     */
    protected RecyclerView recyclerView;
    /**
     * The scroll state that saveListPosition stores and restoreListPosition reapplies, and the
     * target of the "go to current track" menu item.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It is replaced by the service's own copy when the two match on connect,
     * and by the manager's copy on PLAYLIST_LOADED or PLAYLIST_EXPANDED. On the expandable path it
     * stays null until one of those broadcasts arrives, so every use checks for null.
     */
    private Playlist playlist;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheListener;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onCreate. Every receiver registration and unregistration goes through this local
     * (in-process) broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Shared by all instances because it is static. isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * True from the moment showTrackInfo shows the dialog until OK or cancel closes it. It is
     * saved with the instance state. A restored true makes onCreate load the saved playlist with a
     * maximum age of 0, and it gates what onPrepareDialog fills in.
     */
    boolean showingTrackInfo;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag is saved with the
     * instance state.
     */
    private boolean progressPending;
    /**
     * URI of the last track whose info could not be read. isNewTrackInfo compares against it to
     * decide whether a live stream's info is fetched again. It is volatile so a value written off
     * the main thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was under way and loads the playlist with a maximum age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null when its result arrives.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Whether the playlist comes through the playlist manager (load, expand, save) rather than
     * straight from resources. It is restored from instance state and read by onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll offset of the track-info dialog. It is written in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout, and showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. Each field is saved and restored by key, and a null or
     * empty field hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The refresh item from the last built options menu, or null if the menu has not been built or
     * the item was removed. showRefreshAction and hideRefreshAction put the spinner on this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set and no explicit track was requested, track 0 starts once the service or the list is
     * ready. onCreate clears it, and both autoplay paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Context-menu group id of the permission flow in progress; -1 means none. The same value is
     * used as the runtime permission request code, so onRequestPermissionsResult can tell which
     * system sound to set.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row the permission flow applies to; -1 means none. It is always set and reset together with
     * pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;

    /** The player type from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily from the inflated control bar. onStop clears seekBar and trackTitleView, so
     * updateControls looks them up again and stale views are not reused.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the blink toggle. Each tick applies the current value and then inverts it.
     */
    private boolean blinkVisible;
    /**
     * A single reused toast. showToast changes its text, so quick successive messages replace each
     * other instead of queueing.
     */
    private Toast toast = null;

    /**
     * -1 means the app-name resource has not been resolved yet. onCreate resolves it once, and the
     * share paths use it for the fallback message.
     */
    int appNameResId = -1;
    /**
     * Background colour from the toolbar swatch, also applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Starting tints used until applyToolbarColors derives them from the toolbar theme or from the
     * swatch's text colour. The indicators use primaryColor for an active mode and secondaryColor
     * for an inactive one.
     */
    private int primaryColor = -1 & ~0x20000000;
    private int secondaryColor = -1 & ~0x20000000;

    /**
     * serviceBound is set by onServiceConnected. serviceBinding is set as soon as bindService is
     * called, so onStart and playTrack do not bind twice while a connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * These flags gate menu entries. The share action item and the ringtone, notification, alarm
     * and share context items are added only while the matching flag is true, and the context
     * handlers check the flag again.
     */
    private boolean shareActionEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Created when the activity is constructed on the main thread, so posted runnables such as the
     * track-info display run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected and refreshList finds both a service and a playlist first uses it, then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Use the status text field to show information about the playback state.
     */
    private String statusText;

    /**
     * Bound service instances, null until their connections report. audioService is nulled in
     * onDestroy but kept across onServiceDisconnected.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Returns "audio_event": the lower-cased "audio" with the "_event" suffix.
     */
    private static String eventName() { return ("Audio").toLowerCase() + "_event"; }

    /**
     * Binding to AudioService. On connect it refreshes the controls, restores the paused blink,
     * reconciles this activity's playlist with the service's, and starts any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            // Both connections get the service through the binder's stored reference instead of
            // casting the IBinder to the service class.
            ServiceBinder binder = (ServiceBinder) boundService;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below. If playlist is still null, the
            // controls show the "no track" state until a later broadcast updates them.
            updateControls();

            // if the service is paused, we need to restore the blink state
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the service's instance is adopted so its current index and
                    // order become the ones on screen, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Our playlist is the one the service has. Use the service's copy.
                        playlist = servicePlaylist;
                        // The saved playback position is reset and auto-resume turned off on each
                        // hand-over in this class.
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is new or stopped.
                    // Our playlist will be the first one to use.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayPending. Both are cleared so
                // refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after connect because getShuffleMode and getRepeatMode
            // can now fall back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes. audioService keeps pointing at the old instance until the
            // next connection or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it selects the shared "audio_cache.dat" store and
     * merges this activity's own cache file into it, deleting that file afterwards.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            ServiceBinder binder = (ServiceBinder) boundService;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio486277_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible, so the time blinks
     * while paused. stopBlinking stops the blinking and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after it is applied. Starting from false, the first tick hides
                // the label, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current-time label to the service position, then reposts itself
     * every 1000 ms while the service is playing. It stops when playback stops, when the service
     * is gone, or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }
            int progress = audioService.getCurrentPosition();
            // The service reports -1 when it has no position. In that case the label shows "0:00"
            // and -1 goes to the seek bar, which ProgressBar clamps to its minimum.
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names read from a string-array resource, used by the base activity to pick a
        // parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio486277_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Left empty so nothing runs when the user leaves the activity through Home.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before anything that may register or send local broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486277_activity_title);


        // The control bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // root keeps whatever id its own layout gives it. The stub is hidden if inflation produces
        // nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }


        // The null checks let the same code run with a control layout that lacks a given button.
        // Missing buttons are skipped.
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improves performance if there will be no changes in the layout,
        // which is the case as long as we don't add or remove items
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and reused by the share messages.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean isPending = false;

        // Restores the state written by onSaveInstanceState. Each key must match the one used
        // there, and missing keys give null, false or the stated default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted by recreation.
            // isPending forces the fresh-list load below.
            if (pendingAudioItem != null) {
                isPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown straight away, so the bar does not flash "no track"
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }


        Intent intent = getIntent();
        // Autoplay is taken from the intent only on a fresh start, so a recreated activity does
        // not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading or expanding this playlist, the activity picks
        // between the manager path and building the list from resources.
        if (!Audio486277_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio486277_track_types, R.array.Audio486277_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the saved list if less than 24 hours old
                long maxAgeMillis = (showingTrackInfo || isPending) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the list is built synchronously from the four resource
                // arrays, with modes from preferences and the class name as id, then handed to the
                // adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio486277/playlist_1";
                builder = builder.fromResources(this, R.array.Audio486277_track_files,
                        R.array.Audio486277_track_titles,
                        R.array.Audio486277_track_descriptions,
                        R.array.Audio486277_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name is the playlist id, so isSamePlaylist can match this activity's
                // list against the service's.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The playlist manager is still busy with this playlist.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486277_track_types, R.array.Audio486277_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio486277_PlaylistManager.isExpanding(this)) {
                showRefreshAction();  // start the refresh animation if not done already
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is read once here.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the text colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Applies the toolbar text colors to the player controls.
     */
    private void applyToolbarColors(final int newColor) {
        if (newColor == -1) {
            // resolveAttributeResId returns 0 when the theme has no toolbar_theme attribute. The
            // current colours are then kept.
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = newColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView;

        playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button is under the play button
        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The binding flag is set before bindService, so a second onStart or playTrack before
            // the connection arrives does not bind again.
            serviceBinding = true;
            Intent service = new Intent("com.quavanor.rita.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The START action and a PLAYER_TYPE
            // of 0 are carried on the binding intent.
            bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent. onStop nulls them after unregistering, so each
        // start/stop cycle registers each one exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    /**
     * Expands the playlist again if it was expanded, or reloads it if it was saved
     * more than 24 hours ago.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ad state is reset before the playlist work on each restart of an expandable list.
            AdHelper.resetAdState();
            PlaylistStatus status = Audio486277_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours
                loadPlaylist(maxAgeMillis);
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
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Not saved while the manager is already saving or expanding, so two writes to the same
        // file are not started.
        if (playlistExpandable && !Audio486277_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind is pending, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cleared so the next updateControls looks the views up afresh. A null trackTitleView also
        // lets updateControls overwrite the title with the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the track whose info is being fetched and the track info state
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and then save it to
     * "Audio486277_playlist.json". A playlist made from only folder, load mode, modes and id is
     * first put in the manager's static slot, so the expanded result keeps this activity's id. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.quavanor.rita.Audio486277.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio486277_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio486277/playlist_1";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio486277_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486277_track_files);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486277_track_titles);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486277_track_descriptions);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486277_track_types);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486277_playlist.json");
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The service is started before the spinner is requested. If the menu does not exist yet,
        // showRefreshAction only sets progressPending.
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then restores the
     * saved scroll row. Pending autoplay runs only when the service is stopped, or paused on a
     * different playlist. A service already playing or paused on this list is not interrupted. The
     * autoplay fields are cleared either way once service and playlist both exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context, the track-click listener and the context-menu
            // creator.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio486277);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(final int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Starts playing the track at the specified position
     * and resets the current playlist in the service.
     */
    private void playTrack(int position)
    {
        // The index is moved first, even when there is no service and nothing will play, so the
        // list still marks the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at that position and the service is
        // connected. The playlist is handed over, the saved position and auto-resume are cleared,
        // and the service is started with the track index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces updateControls to write the new track's title instead of keeping the old
            // status text.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService (intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Separate preference file holding the shuffle and repeat modes, shared by every activity that
     * uses the same file name.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences("com.quavanor.rita.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preference file,
     * in that order. commit writes synchronously. A null or empty message shows no toast; the menu
     * paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and shuffles it when switching to SHUFFLE, then does the
     * same for the service's list. The service's list is not reshuffled when hasSameTrackOrder
     * says it already matches the freshly shuffled local list, so the two stay in step. Switching
     * to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist the service's list is always shuffled.
                if (playlist != null ? !currentPlaylist.hasSameTrackOrder(playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference value wins. The playlist, service and OFF fallbacks are reached only when
     * preferences() gives null, because the preference read substitutes OFF when nothing is
     * stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = repeatModeFromPrefs();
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
     * Same order as getRepeatMode: preference first, then the playlist, the service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = playlistModeFromPrefs();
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

    private Playlist.RepeatMode repeatModeFromPrefs() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            String name = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode playlistModeFromPrefs() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            String name = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Like the repeat read, an unrecognised stored name throws from valueOf.
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the stored first row, or to row 0 when none was saved. It uses the activity's
     * private getPreferences file, not the modes file.
     */
    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int listIndex;
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {

        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example in an empty list.
            // It is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            // Besides the row, the playlist's player state name and current index are stored when
            // a playlist exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls only when the service holds this playlist and has a current track.
                // Otherwise a toast says there is none.
                if (isServicePlayingThisPlaylist() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes are ignored while no playlist has been loaded. The item then
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before expansion, so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Builds the share text. The service's now-playing text comes first, unless empty or
            // "no track", followed by the URI of a remote item. Without a current service track,
            // the playlist's current item is described instead. If both give nothing, the text
            // falls back to "listening to" the app name.
            case R.id.share: {
                String message = "";
                AudioItem audioItem;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    message = describeItem (audioItem);
                }
                if (message.length() == 0) {
                    String brandingText = AppUtils.getAppName(this, appNameResId);
                    message = getString(R.string.listening_to, brandingText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop goes to whichever service class is bound, through its own action string.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist accepts, whatever the
     * playback state; also false while playlist or the service is null.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles a long-click on a row to create a context menu for the row.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The item id is the row position. onContextItemSelected reads the row back
                    // from getItemId and picks the action from the group id.
                    menu.add(CONTEXT_MENU_GROUPID_SHOW_TRACK_INFO, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony (see isPhoneCapable).
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(CONTEXT_MENU_GROUPID_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUPID_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUPID_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUPID_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch(menuItem.getGroupId()) {

            // Records the item and opens the progress dialog. onPrepareDialog starts the fetch for
            // pendingAudioItem.
            case CONTEXT_MENU_GROUPID_SHOW_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_RINGTONE: {
                if (ringtoneEnabled) {
                    // Setting a system sound needs two grants. When write-settings is missing, the
                    // settings screen is opened first and onActivityResult resumes with the
                    // storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUPID_RINGTONE, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_GROUPID_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUPID_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_GROUPID_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_GROUPID_ALARM, position);
                    } else {
                        requestSettingsPermission(CONTEXT_MENU_GROUPID_ALARM, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = describeItem (audioItem);
                            if (message.length() == 0) {
                                String brandingText = AppUtils.getAppName(this, appNameResId);
                                message = getString(R.string.listening_to, brandingText);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_START: {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Start and play both go through playTrack, which hands this playlist to the service.
            case CONTEXT_MENU_GROUPID_PLAY: {
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_GROUPID_PAUSE: {
                if (audioService != null) {
                    // Pause, stop and restart act only when the service holds this playlist and
                    // the row is its current track. Other rows are left alone.
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass()));

                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_STOP: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()));

                        }
                    }

                }
                break;
            }
            case CONTEXT_MENU_GROUPID_RESTART: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            // The current track seeks to 0 and its cached progress is reset. For
                            // any other row only the cached progress is cleared, and only while
                            // the cache service is bound. Rows are redrawn either way so progress
                            // marks update.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Downloads only downloadable items that are not live streams. It calls the
                    // bound cache service directly, or otherwise starts it with a DOWNLOAD intent
                    // that does not autoplay.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.quavanor.rita.extra.FROM_URI", item.uri);
                            intent.putExtra(
                                    "com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_AUTOPLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0 a matching PendingIntent would be reused with its old
                            // extras, and distinct codes keep each download's play intent
                            // separate.
                            int requestCode = IdGenerator.nextId();
                            // Local copy read when filling the play intent's playlist id.
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent(
                                    "com.quavanor.rita.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.quavanor.rita.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio486277_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.quavanor.rita.extra.TITLE", title);
                            }
                            // A nested PendingIntent lets the service ask the manager to load the
                            // saved playlist before it plays the downloaded track.
                            Intent loadIntent = Audio486277_PlaylistManager.createLoadIntent(
                                    this, "Audio486277_playlist.json");
                            playIntent.putExtra(
                                    "com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);
                            // The download is told to autoplay through the given PendingIntent,
                            // either by direct call or by intent when the cache service is not
                            // bound.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.quavanor.rita.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra(
                                            "com.quavanor.rita.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.quavanor.rita.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_CANCEL: {
                if (playlist != null) {
                    // Cancel needs the bound cache service. Delete falls back to a DELETE intent
                    // when it is not bound.
                    if (audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_DELETE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.quavanor.rita.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Stores the pending group and row, then asks for WRITE_EXTERNAL_STORAGE. The group id is the
     * request code. When the permission is already granted, the matching system sound is set at
     * once and the pending state is cleared. When Android wants a rationale, a dialog explains
     * first: OK makes the system request, and cancel or dismiss clears the pending state.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio486277.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Groups other than ringtone, notification and alarm set nothing. The pending state is
            // still cleared.
            switch (requestCode) {
                case CONTEXT_MENU_GROUPID_RINGTONE: {
                    applySystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUPID_NOTIFICATION: {
                    applySystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUPID_ALARM: {
                    applySystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons, and each listener switches on the button id. The
     * cancel listener covers back presses and outside taps, which pass neither button.
     */
    private void showPermissionDialog(
            String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUPID_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUPID_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // other requests go to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset the pending permission
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the permission is needed, then opens the system "modify system settings" screen
     * for this package. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // This package URI points the system screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.quavanor.rita"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below Android M the check passes without asking. From M on, Settings.System.canWrite reports
     * the special grant.
     */
    private boolean canWriteSettings() {
        boolean writeEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeEnabled = android.provider.Settings.System.canWrite(this);
        }
        return writeEnabled;
    }

    /**
     * Shows the track info and dismisses the progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // The pending task and item are cleared at once, so onSaveInstanceState and onDestroy no
        // longer treat the fetch as running. The dialog work is posted to the UI thread.
        pendingInfoTask = null;
        pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Station details are added only when real info arrived. Otherwise the title
                    // is the track title and the station section is left empty so it hides.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty current song title goes under the track title after a blank
                        // line, e.g. "Station" + newline + newline + "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online when serverStatus is non-zero, otherwise offline;
                        // current and unique listeners; peak listeners; maximum listeners;
                        // bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.serverStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners) + newline
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners) + newline
                                + getString(
                                R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those dialog sections are hidden. The
                    // description comes from the item, and scrolling restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /** Returns true if the URI differs from the last one whose info could not be read. */
    private boolean isNewTrackInfo(final String trackInfoUri)
    {
        // A null URI counts as not new. While lastBadHtml is null, any non-null URI counts as new.
        return trackInfoUri != null && !trackInfoUri.equals(lastBadHtml);
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending item.
    static void clearTrackInfoTask(Audio486277 activity)
    {
        activity.pendingInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio486277 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio486277 activity)
    {
        activity.pendingAudioItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);

                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling with a task running cancels it and clears the item.
                        // removeDialog drops the cached progress dialog, so the next showDialog
                        // builds it afresh.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /** Prepares the dialog for it to be shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title shows the "no title" string instead of hiding the
                            // section.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog has laid
                                    // out its content. A scrollTo before layout would have nothing
                                    // to scroll.
                                    scrollView.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Live streams fetch station info from the stream URI, unless that URI already
                // failed before, which goes straight to an empty result. Assets read tags from a
                // file descriptor, and other tracks read them from the URI. Each task reports
                // through a callback holding this activity and the item.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live Stream.
                        if (isNewTrackInfo(item.uri)) {
                            pendingAudioItem = item;
                            ShoutcastListener callback = new ShoutcastListener(this, item);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Not a Live Stream. Get the track metadata.
                        pendingAudioItem = item;

                        TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            // Asset mode. Get the metadata from the file.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingInfoTask = task;
                            try {
                                String audioUri = item.uri;
                                // Asset paths are prefixed with the playlist folder, or the
                                // default folder when there is no playlist. An empty folder leaves
                                // the path as it is. Example: "song.mp3" becomes
                                // "Audio486277/playlist_1/song.mp3".
                                String audioFolder = playlist != null ? playlist.folder : "Audio486277/playlist_1";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioUri = audioFolder + "/" + audioUri;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch clears the pending state and posts the clear-info
                                // runnable, so the progress dialog does not stay up.
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(audioUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new ClearTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // pendingAudioItem is null so there is nothing to show.
                    if (handler != null) {
                        handler.post(new UnableToLoadTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable. Only a reported PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, the device has telephony. Each failing check
     * shows its own toast. If all pass, SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void applySystemSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound); break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Returns true if external storage is mounted.
     * @return true if we can write to external storage.
     */
    private static boolean isExternalStorageMounted() {
        // Compares against MEDIA_MOUNTED only, so read-only media counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Describes the item to the user for sharing.
     */
    private String describeItem(final AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Event handler for the click on the player controls.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.next: {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.prev: {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case R.id.play: {
                if (audioService != null) {
                    // Play hands over the playlist and resets the saved position before the play
                    // intent.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:  {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    } case ONE_TRACK:  {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    } case ALL_TRACKS:  {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }

            case R.id.indicator_shuffle:  {
                // Shuffle toggles. Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL: setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); break;
                    default:
                    case SHUFFLE: setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));break;
                }
                break;
            }
        }
    }

    //
    // UI updaters
    //

    /** Shows the spinner in the options bar. */
    private void showRefreshAction()
    {
        // Without a menu item yet, progressPending is set so onCreateOptionsMenu can show the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /** Hides the spinner in the options bar. */
    private void hideRefreshAction()
    {
        // Clears the pending flag too, so a rebuilt menu does not bring the spinner back.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar, times and title for the track that is playing, if this playlist is
     * associated with the service. Otherwise clears them to "No Track".
     */
    private void updateControls()
    {
        // Looked up on each call, because onStop clears it and the control bar may lack it.
        // Nothing is updated when the seek bar is missing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service that is absent or holds another playlist leaves the bar idle: disabled
            // seek bar, times at "0:00", "no track" title, blinking stopped and rows redrawn.
            if (audioService == null || !isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The seek bar's range is the track duration in milliseconds, the same unit as the
                // positions given to setProgress and seekTo.
                seekBar.setMax(audioService.getDuration());
                // don't reset the status text if the service is currently playing
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progressMillisecs = audioService.getCurrentPosition();
                if (progressMillisecs != -1) {
                    seekBar.setProgress(progressMillisecs);
                    setCurrentTimeText(TimeFormatter.format(progressMillisecs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int durationMillisecs = audioService.getDuration();
                if (durationMillisecs != -1) {
                    setTotalTimeText(TimeFormatter.format(durationMillisecs));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater while playing. The updater stops itself
                    // once playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaced on each call. Only user drags seek the service, and only while it holds
            // this playlist. The time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onStartTrackingTouch(SeekBar seekbar)
                {}

                public void onStopTrackingTouch(SeekBar seekbar)
                {}

                public void onProgressChanged(SeekBar seekbar, int progressMillisecs, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progressMillisecs);
                        }
                        setCurrentTimeText(TimeFormatter.format(progressMillisecs));
                    }
                }
            });
            // A connected service that holds this playlist gets its play/pause buttons matched to
            // whether it is playing.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load "Audio486277_playlist.json" if it is no older than maxAgeMillis.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.quavanor.rita.Audio486277.PlaylistManager.action.LOAD", null, this,
                Audio486277_PlaylistManager.class);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486277_playlist.json");
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the playlist in the manager's static slot before starting the SAVE action for
     * "Audio486277_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.quavanor.rita.Audio486277.PlaylistManager.action.SAVE", null, this,
                Audio486277_PlaylistManager.class);
        intent.putExtra(
                "com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486277_playlist.json");
        Audio486277_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisible(final boolean playing) {
        // The pause button shows only while playing this activity's playlist. In every other case
        // the play button shows.
        boolean serviceInUse = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceInUse) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceInUse) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the shuffle mode on the shuffle indicator.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current icon and uses the primary tint. SEQUENTIAL and any other mode
        // reset the icon and use the secondary tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(mode) {
                case SEQUENTIAL: button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Shows the repeat mode on the repeat indicator.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
        // and only an active mode gets the primary tint.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch(mode) {
                case OFF: button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK: button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttributeColor(
                            this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * The first call creates the toast with empty text. Later calls change its text and show it
     * again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(
                        message);
                toast.show();
            }
        }
    }

    /**
     * Both time labels are looked up lazily and skipped when the layout lacks them.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Move the input text to the title area.
     */
    private void setTrackTitle(final String text) {
        // statusText is kept even when the title view is missing, because it is saved with the
        // instance state and checked by updateControls and the receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Does nothing while the time label has not been looked up yet. Otherwise it stops the
        // ticks and leaves the label visible, whatever phase the blink was in.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the cached file with the given name exists. */
    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or with a null or empty name. Otherwise it checks
        // the file path the service gives for the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track
     * and player state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Needs both a service and a list. Without them nothing is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playbackPlaylist = audioService.getPlaylist();
            if (playbackPlaylist != null) {
                Playlist.checkState();
                // When the service's list is not the activity's current list, it must at least be
                // the same playlist, or nothing is changed. The current track is then carried over
                // to the loaded list.
                if (!playbackPlaylist.equals(playlist)) {
                    if (!playbackPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // copy the current track from the playback playlist
                    // to the new playlist
                    int playbackIndex = playbackPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the loaded list,
                    // first as the same item and then by URI, with -1 when it cannot be found.
                    if (playbackIndex == -1 ||
                            !AudioItem.areSame(playbackPlaylist.getItem(playbackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playbackIndex = loadedPlaylist.indexOfItem(item);
                            if (playbackIndex == -1) {
                                playbackIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playbackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index.
                    if (loadedPlaylist.isValidIndex(playbackIndex)) {
                        loadedPlaylist.setCurrentIndex(playbackIndex);
                    }
                }
                // The loaded list takes the service's playback state, so the rows mark the playing
                // or paused track correctly.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.savedPosition = 0;
        }
    }

    /** Handles status updates from the background audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
            // TRACK_CHANGED and ERROR from the audio service.
            String eventAction = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return; // ignore broadcasts while the service plays another playlist
            }
            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(eventAction)) {
                String stateChangeCode = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not an AudioService.PlaybackState
                // name.
                switch(AudioService.PlaybackState.valueOf(stateChangeCode)) {
                    case Paused: {
                        // Paused hides the pause button and starts the time-label blink.
                        setPlayPauseVisible(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the new track's title and the pause button, so the user
                        // can stop it before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing refreshes everything through updateControls, which also starts
                        // the progress updater.
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }
                }
                // tell the adapter to refresh all of its list rows, and draw or erase
                // the "now playing" indicator as appropriate
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(eventAction)) {
                if (seekBar != null) {
                    // Position updates are applied only while the seek bar is cached. A missing
                    // extra moves it to 0.
                    int position = intent.getIntExtra(
                            "com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventAction)) {
                String nowPlayingText = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". When the service has stopped and the title shows
                // a real status, the new text is replaced by "" so it does not come back after the
                // stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(eventAction)) {
                // nothing to do
            } else if ("com.quavanor.rita.broadcast.ERROR".equals(eventAction)) {
                String errorMessage = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String eventAction = intent.getAction();
            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(eventAction)) {

            } else if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(eventAction)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and
            // ERROR actions for this playlist.
            String eventAction = intent.getAction();

            if ("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(eventAction)) {

            } else if ("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(eventAction)) {
                // the service keeps using our playlist if it has none or already has this one
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and put on the loaded list, so preference values
                // win over whatever the file held.
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio486277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    // Syncs with the service, redraws the list, indicators and controls, and saves
                    // the list back through the manager. A service that was using the old list
                    // gets the new one directly.
                    syncServicePlaylist(playlist);
                    // refresh list even if it matches
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The save runs here and not on the expanded path, which asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                    updateControls();

                    // if the service is paused, we need to restore the blink state
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(eventAction)) {
                // if the load failed, initiate the expansion
                expandPlaylist();
            } else if ("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(eventAction)) {
                // Same hand-over as the loaded case, without the save or control refresh. The
                // spinner is hidden even when no list came back.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio486277_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    syncServicePlaylist(playlist);
                    // refresh list even if it matches
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.quavanor.rita.Audio486277.PlaylistManager.broadcast.ERROR".equals(eventAction)) {
                String status = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING changes the screen, by hiding the
                    // spinner.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING: // turn off the spinner
                            hideRefreshAction();
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Cache operations
    //

    final class CacheSyncTask extends AsyncTask {

        Audio486277 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged = false;
            // Bring the cache states of the playlist's items up to date.

            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache decides whether downloaded files count. autoDownload lets queued
                // entries start downloading in this pass.
                boolean keepCache = CacheSettings.isOfflineCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, no item matches the empty item, so
                    // no row is treated as the playing one.
                    AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel stops it
                    // between items.
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameItem(playingItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only with the offline cache on
                                    // and the file present. A DOWNLOADED state without the flag
                                    // gets the flag back if the file exists, and is otherwise
                                    // reset to NONE.
                                    if (!(keepCache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                // State is read from the CacheItem fetched before the updates
                                // above, so those updates do not affect this check.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, for
                                // downloadable non-live items. A PLAYING or STREAMING mark on any
                                // item other than the one the service is playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Check for playback state changes (playing, paused)
                            if (playlistIsPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and DOWNLOADED state are
                    // reconciled, by the same file and setting rules. Unchanged entries continue
                    // so they do not count as changes.
                    int size = activity.playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object data)
        {
            // Rows are redrawn only for a run that was not cancelled, changed something, and still
            // has a list view.
            Boolean listChanged = (Boolean)data;
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    //
    // Globals
    //

    private static final int REQUEST_WRITE_SETTINGS             = 50;

    /**
     * Context-menu group ids. Ringtone, notification and alarm (1 to 3) also serve as runtime
     * permission request codes and as pendingPermissionRequest values.
     */
    private static final int CONTEXT_MENU_GROUPID_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUPID_RINGTONE      = 1;
    private static final int CONTEXT_MENU_GROUPID_NOTIFICATION  = 2;
    private static final int CONTEXT_MENU_GROUPID_ALARM         = 3;
    private static final int CONTEXT_MENU_GROUPID_SHARE         = 4;

    static final int CONTEXT_MENU_GROUPID_AUTOPLAY = 11;
    static final int CONTEXT_MENU_GROUPID_DOWNLOAD = 12;
    static final int CONTEXT_MENU_GROUPID_CANCEL   = 13;
    static final int CONTEXT_MENU_GROUPID_START    = 14;
    static final int CONTEXT_MENU_GROUPID_PLAY     = 15;
    static final int CONTEXT_MENU_GROUPID_PAUSE    = 16;
    static final int CONTEXT_MENU_GROUPID_STOP     = 17;
    static final int CONTEXT_MENU_GROUPID_RESTART  = 18;
    static final int CONTEXT_MENU_GROUPID_DELETE   = 19;

    /**
     * Managed-dialog ids. They live apart from the menu group ids, so sharing a value with a group
     * id does not clash.
     */
    static final int DIALOG_TRACK_INFO          = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
}
