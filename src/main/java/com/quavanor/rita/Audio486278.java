/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and drives playback through a bound AudioService and a playlist manager service. onCreate either
 * builds the playlist straight from resource arrays or asks the manager to load or expand it from
 * a JSON file. onStart binds the audio service and registers local receivers, whose broadcasts
 * then swap in loaded playlists and repaint the controls. The playlist and audioService fields are
 * shared by every handler and are null-checked throughout. onStop saves an expandable playlist,
 * unbinds and unregisters, so each visible period repeats the bind and register steps.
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
 * The activity is its own click listener for the transport buttons, its own track-click listener
 * for playlist rows, and its own context-menu builder for those rows. The PlaylistAdapter gets it
 * in all three roles when refreshPlaylistView creates the adapter. Row clicks and context-menu
 * choices therefore come back into this class as row positions, and those positions are used to
 * index the local playlist.
 */
public class Audio486278
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuCreator {
    // ------------+-----------------
    // Constants   : |
    // ------------+-----------------
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both IDs are keys for the Activity's managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS
     * starts the info fetch from onPrepareDialog. When the fetch finishes, onTrackInfoLoaded
     * removes the progress dialog and shows DIALOG_TRACK_INFO, whose sections are filled from the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // ------------+-----------------
    // Variables   : |
    // ------------+-----------------
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Created once per instance in the initializer and passed to every bindService and
     * unbindService call, so unbinding in onStop releases the same connection that onStart or
     * playTrack bound.
     */
    private ServiceConnection audioConnection;
    /**
     * Set only in MediaServiceConnection.onServiceConnected and cleared in onDestroy. It is null
     * before the first connection, so almost every method checks it before use and falls back to
     * local-only behaviour or does nothing.
     */
    private AudioService audioService;

    private ServiceConnection cacheConnection;
    /**
     * Filled by CacheServiceConnection. When it is null, the download and delete menu actions send
     * intents to AudioCacheService instead of calling it directly, and cancel and progress reset
     * are skipped.
     */
    private AudioCacheService cacheService;

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and they are unregistered and nulled in onStop. A non-null field therefore means the
     * receiver is currently registered with localBroadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop, so an unfinished cache check does not outlive the visible
     * period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in CacheServiceConnection when it connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    /**
     * serviceBound turns true when the connection arrives, while bindingInProgress turns true as
     * soon as bindService is called. onStart binds only when both are false, so a repeated onStart
     * before the connection arrives does not bind twice, and onStop unbinds when either flag is
     * set.
     */
    private boolean serviceBound;
    private boolean bindingInProgress;

    private boolean shareMenuVisible;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion by the manager.
     * It decides whether the list comes from the manager's JSON file, whether onStop saves it, and
     * whether onRestart reloads it. It is kept in the saved state under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track index is waiting, the first point where both the playlist
     * and the service exist starts track 0. That happens in refreshPlaylistView or in
     * onServiceConnected, and both reset the flag afterwards.
     */
    private boolean autoPlayPending;

    /**
     * Raised when the framework asks for a non-configuration instance and lowered again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh item of the options menu, or null when the menu has not been created yet or the
     * refresh item was removed. showRefreshAction uses a null value to defer the spinner through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Starting tints for the controls. applyColorTheme replaces both whenever the toolbar theme
     * attribute resolves, with the secondary one derived from the primary one.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * -1 means the resource id has not been looked up yet. onCreate resolves it once, and the
     * share actions use it to name the app when no track text is available.
     */
    int appNameResId = -1;

    /**
     * Read from the "AutoPlayTrack" extra on a fresh launch only. -1 means no request. It is
     * consumed once, either in refreshPlaylistView or in onServiceConnected, and reset to -1 there
     * even when playback was not started.
     */
    private int autoPlayTrackIndex;

    /**
     * startProgressWhenReady records a spinner request made before the refresh item existed, and
     * onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the menu at all.
     * Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Created during construction, so on the thread that builds the activity. Runnables posted to
     * it from onTrackInfoLoaded and onPrepareDialog therefore run on that thread, which is where
     * dialogs and views may be touched.
     */
    final Handler handler;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the row context
     * menu. onContextItemSelected checks them again before acting, so a menu entry alone is not
     * enough to trigger the action.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    /**
     * Refreshed from PodcastPreferences in each onStart. It starts as STREAM until then.
     */
    private PlayerType playerType;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queueing another toast.
     */
    private Toast toast;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded list, or when the service already holds the same list. Click handlers,
     * menus and background tasks all read this field.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private BlinkController blinkHelper;
    /**
     * Flipped on every blink tick by the Runnable given to blinkHelper.
     */
    private boolean blinkVisible;
    /**
     * Display rotation captured at the end of onCreate, or -1 when no display was available.
     */
    private int lastRotation;

    /**
     * A pending ringtone request: the type code 1, 2 or 3 for ringtone, notification or alarm, and
     * the row position. Both survive the confirm dialog, the system settings screen and the
     * permission result. Every exit path, whether granted, denied or cancelled, puts both back to
     * -1.
     */
    private int pendingRequestType;
    private int pendingRequestItem;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. It is null until that dialog has been
     * created once, and onPrepareDialog and onSaveInstanceState both check for that.
     */
    private View trackInfoView;
    /**
     * These fields hold what the info dialog shows. onTrackInfoLoaded fills them, onPrepareDialog
     * reads them, and they are saved and restored around recreation so the dialog can be rebuilt
     * with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until OK or cancel. While true, onCreate asks
     * for a fresh playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The row whose info is being fetched. It is saved as "GettingTrackInfo", so a recreate during
     * a fetch finds it again, and it is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URLs in isNewTrackInfo and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
     * no_track string to tell whether a real title is on screen.
     */
    private String statusText;

    // ------------+-----------------
    // Initializers: |
    // ------------+-----------------
    {
        // Instance initializer: runs before onCreate, so every field used by the lifecycle
        // callbacks already has a defined start value, including fresh connection objects for this
        // instance.
        appNameResId = -1;

        audioConnection = new MediaServiceConnection();
        cacheConnection = new CacheServiceConnection();

        serviceBound = false;
        bindingInProgress = false;

        lastRotation = -1;
        autoPlayTrackIndex = -1;

        shareMenuVisible = false;

        pendingRequestType = -1;
        pendingRequestItem = -1;

        startProgressWhenReady = false;
        needRefreshAction = false;

        handler = new Handler();

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;

        playerType = PlayerType.STREAM;
        toast = null;

        blinkVisible = false;

        // Each tick shows or hides the current-time view and flips blinkVisible, so successive
        // ticks alternate. Nothing happens until setCurrentTimeText has cached the view.
        blinkHelper = new BlinkController(
            new Runnable() {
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
            }
        );
    }

    // ------------+-----------------
    // Methods     : |
    // ------------+-----------------
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker, with
        // "material" as the style key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource, so navigation targets can
        // change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the main layout. onCreate later looks up the
        // recycler, the control stub and the ad layout in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the layout from setContentView and the toolbar exist
        // before any findViewById call below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486278_activity_title);

        // The control bar is inflated lazily from a ViewStub. With NO_ID as the inflated id, the
        // inflated view keeps the id of its layout root. If inflation returns null, the stub is
        // hidden so it takes no space.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View controlsInflatedView = musicControlsStub.inflate();
            if (controlsInflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need a listener once.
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

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler is expected in every layout variant. Rows do not change its size, which
        // lets it skip a relayout when the adapter updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when the info dialog was showing or a fetch was still running when state was saved.
        // Either case forces the manager to reload the playlist file at once instead of reusing a
        // recent one.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back right away avoids a flash of the default text before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so a recreation after rotation does not replay
        // the autoplay request a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // isExpandable returns whether the playlist must be expanded. An expandable list is
        // loaded from the manager's file; any other list is built directly from the resource
        // arrays.
        if (!Audio486278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486278_track_types,
                    R.array.Audio486278_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh action in the menu. The load below uses
                // 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
                needRefreshAction = true;

                // Force a fresh load while track info is being shown or fetched
                loadPlaylistFromFile((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes, with the class name as the playlist
                // id that isSamePlaylist later compares.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio486278/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio486278_track_files,
                        R.array.Audio486278_track_titles, R.array.Audio486278_track_descriptions,
                        R.array.Audio486278_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so no second request is sent and the
            // result arrives by broadcast. Only a fresh launch recomputes playlistExpandable;
            // after recreation the restored value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486278_track_types,
                        R.array.Audio486278_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio486278_PlaylistManager.isExpanding(this)) {
                // Display progress bar on refresh action
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady calls this again
        // later with a swatch color.
        this.applyColorTheme(-1);
    }

    // A value of -1 takes the primary color from the toolbar theme
    private void applyColorTheme(final int newPrimary) {
        if (newPrimary == -1) {
            int themeRef = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRef));
            }
        } else {
            primaryColor = newPrimary;
        }

        // The secondary color starts equal to the primary one and is replaced only when the
        // toolbar theme attribute resolves. It tints the shuffle and repeat indicators in their
        // off state, so an active mode shows in the stronger primary color.
        secondaryColor = primaryColor;
        int themeRef = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRef), primaryColor);
        }

        // Each control is looked up and tinted on its own, so a layout variant that lacks one of
        // them is simply skipped.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // A backgroundColor of -1 means no swatch color, so the controls background is left alone.
        // textColor is passed through, so -1 there also falls back to the theme.
        if (backgroundColor != -1) {
            // The swatch color is remembered and also painted behind the control bar, which is
            // looked up by the id that the stub inflation left on the layout root.
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyColorTheme(textColor);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a player-type change made elsewhere applies the next time the
        // screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindingInProgress) {
            // The flag goes up before bindService so that a second onStart that runs before
            // onServiceConnected does not bind again. The START action carries player type 0, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindingInProgress = true;
            Intent bindIntent = new Intent(
                "com.quavanor.rita.audio.action.START",
                null,
                this,
                AudioService.class
            );
            bindIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver covers the five playback broadcasts. AudioServiceReceiver ignores them
            // while the service plays a different playlist.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Results of load, save and expand requests sent to the manager service arrive here.
            // PlaylistManagerReceiver swaps in the resulting playlist.
            IntentFilter playlistFilter =
                    new IntentFilter("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the connection exists on a first start, so it usually paints the idle state;
        // onServiceConnected calls it again once the service is known.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart. An EXPANDED status expands again, and a
        // SAVED status reloads the file with a one-day limit: 1000 × 60 × 60 × 24 = 86400000 ms.
        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio486278_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload from the PlaylistManager's file
                loadPlaylistFromFile(1000 * 60 * 60 * 24);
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

        // The first fully visible row is stored so restoreListPosition can scroll back to it
        // later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is requested again once the base class signals that a delayed ad load is
        // due.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onStop() {
        // Saving comes before unbinding because savePlaylist hands the current playlist object to
        // the manager, and the receivers that would hear the result are dropped only afterwards.
        super.onStop();

        // The playlist is saved before the service is unbound, unless the manager is saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio486278_PlaylistManager.isSavingOrExpanding(this)) {
                // Asynchronously save playlist data to file
                savePlaylist();
            }
        }

        // Cancelling with true interrupts a running background pass. The loop in doInBackground
        // also checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag triggers an unbind, so a bind that was requested but has not connected yet
        // is released too. Both flags are reset so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next refreshPlayerUi looks them
        // up again. A null title view also makes refreshPlayerUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Make sure we no longer have a show progress request hanging
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The base class still decides what to retain. This only records that a configuration
        // change is in progress until the next onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate, so a key renamed on one side must be
        // renamed on the other.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only while the info dialog is open and its scroll view
        // exists. Otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                trackInfoScrollY = scrollLayout.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The builder is handed to the manager through setCurrentPlaylist before the service starts.
     * The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and both hide the progress
     * started here.
     */
    private void expandPlaylist() {
        // The action is addressed explicitly to the manager class through the application context,
        // so the request does not depend on this activity staying alive.
        Intent refreshIntent = new Intent(
            "com.quavanor.rita.Audio486278.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio486278_PlaylistManager.class
        );

        // The builder carries only folder, modes and id. The track arrays go to the manager as
        // resource ids in the extras below, and it fills the list itself.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio486278/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio486278_PlaylistManager.setCurrentPlaylist(builder.build());
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486278_track_files);
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486278_track_titles);
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486278_track_descriptions);
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486278_track_types);
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486278_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that
        // loadPlaylistFromFile and savePlaylist use.
        refreshIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);

        // Display progress bar on refresh action
        showRefreshAction();
    }

    /**
     * The adapter is created on first use and only given the new playlist afterwards, so the
     * RecyclerView keeps one adapter for its lifetime.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio486278));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay waits until both the playlist and the service exist. An explicit index takes
        // precedence over autoPlayPending. It starts only when the service is stopped, or paused
        // on another list. Example: the service is playing another list, so isStopped and isPaused
        // are false, nothing starts, and the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request the method ends here and leaves autoPlayPending
                // untouched.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index first, so the row highlight follows even when no service is
     * bound yet.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist, so the recycler must already
        // exist and hold an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(position) : null;

        // The service gets this playlist object. savedPosition 0 and disabled auto-resume start
        // the track from its beginning.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // savedPosition 0 and auto-resume off leave the choice of track to the TRACK_INDEX extra
            // of the play intent.
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);

            startService(playIntent);

            // Dropping the cached title view makes refreshPlayerUi fetch the new now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then repaints the controls. Otherwise the repaint happens now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The repeat and shuffle modes live in this named file. The list position uses getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, the local list, the indicator and storage in that order,
     * so all four agree before the toast appears.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String toastMessage) {
        // Save repeat mode so next time app starts up we will still have the user's setting
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so getRepeatMode reads the new value even when it
                // is called right after.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local list is shuffled first. The service's list is shuffled too, unless
     * hasSameTrackOrder reports that it already holds the local one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String toastMessage) {
        // Save shuffle mode so next time app starts up we will still have the user's setting
        if (playlist != null) {
            // Only SHUFFLE reorders. Choosing SEQUENTIAL changes the mode field and leaves the
            // current order as it is.
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist loadedPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffledAlready = false;
                if (playlist != null) {
                    shuffledAlready = (loadedPlaylist.hasSameTrackOrder(playlist));
                }

                if (!shuffledAlready) {
                    loadedPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. Because loadRepeatModePref defaults to OFF, the fallbacks to the
     * playlist, then the service, then OFF are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatModePref();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadShuffleModePref();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedMode);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // With nothing stored, the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION appears when no row is completely visible, for example with an empty
            // list, and it is stored as 0 so that restoreListPosition never gets -1.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // The player state and current index are written in the same commit as the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // ----------------+-------------------
    // Options Menu    : |
    // ----------------+-------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item stays in the menu only when shareMenuVisible is set; otherwise it is
        // removed before the menu is shown.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only when the list can be refreshed. A spinner request
        // that arrived before the menu existed is replayed now.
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
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the radio entry that matches the stored mode each time the menu opens. Example: a
        // stored SHUFFLE mode gives playlistMode SHUFFLE, so selected is false and shuffle_mode_on
        // is checked.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                boolean selected = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL);
                int itemId = (selected ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeMenuItem = shuffleMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                // OFF and any other value keep the default repeat_mode_off entry.
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeMenuItem = repeatMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist is checked first, so the service is known to be
                // non-null when hasCurrentTrack is called. Scrolling uses the local list's index,
                // which matches because both refer to the same playlist.
                if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.refresh: {
                // The position is stored before the expand, so refreshPlaylistView can return to
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat changes need a loaded playlist. Without one, result stays false and the
                // base class sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(stopIntent);
                }

                result = true;
                break;
            }

            case R.id.share: {
                String playingText = "";

                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder. For a remote item its URI is appended. Example: title "Song" at a
                // remote URI gives the listening_to text for "Song", a space, then the URI.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText = playingText + " ";
                        }
                        playingText = playingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing else gave text, the share says the user is listening to the app
                // itself.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(shareIntent);

                result = true;
                break;
            }
        }

        if (result) {
            return result;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Same playlist by id means the service is playing, pausing or holding the list that this
        // screen shows. Many controls act on the service only in that case.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        // Positions outside the playlist produce no menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);

            // The group id carries the action code and the item id carries the row position.
            // onContextItemSelected reads both back. That method also handles groups 11 to 19,
            // which this method does not add.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a phone. Notification, alarm and share depend only on their flags.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 cannot be a row position, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int position = itemId;

        switch (item.getGroupId()) {
            // Groups 1 to 3 share a two-step check: system settings write access first, then
            // storage permission. Without settings access the user is sent to the system settings
            // screen, and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetRingtone(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // The share text is built from the selected row. If it is empty, the app name
                    // stands in. A missing row or playlist shows an error toast instead of
                    // sharing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String playingText = buildNowPlayingText(selectedItem);

                            if (playingText.length() == 0) {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                playingText = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrack to decide which fetch to start.
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Intent matching ignores
                        // extras, so reusing a code for a PLAY intent would return an earlier
                        // PendingIntent carrying the old track extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = this.playlist;
                        final String trackTitle = audioItem.title;

                        Intent playIntent = new Intent(
                            "com.quavanor.rita.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        // The play intent names the track, the playlist id and the manager's
                        // action prefix, and it carries a PendingIntent for loading the saved
                        // playlist file, so the service can start this track without this
                        // activity.
                        playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486278_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.quavanor.rita.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                                Audio486278_PlaylistManager.createLoadIntent(this, "Audio486278_playlist.json");
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlay = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoPlay != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent with the same URI and autoplay intent goes to the
                            // cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads are offered only for downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service. With none, the choice does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop are sent only when the service is playing this playlist and the
                // row is the current track, so another list's playback is never touched.
                boolean valid = ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position));

                if (valid) {
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                boolean valid = ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position));

                if (valid) {
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                if (audioService != null && playlist != null) {
                    // For the row that the service is currently playing from this list, playback
                    // also seeks to 0 and auto-resume is switched off. Any other row only has its
                    // stored progress reset, which needs the cache service.
                    final boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));

                    boolean progressReset = false;
                    if (currentTrack) {
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(position), 0);
                        progressReset = true;
                    }

                    // The list is redrawn only when some progress was actually reset.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service when there is one, or else
                        // through a DELETE intent with the item URI.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.quavanor.rita.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The request is stored first because the permission result arrives later in a separate
     * callback. The type code 1, 2 or 3 doubles as the request code, so onRequestPermissionsResult
     * knows which sound to set.
     */
    private void ensureStorageThenSetRingtone(final int type, final int itemPosition) {
        pendingRequestType = type;
        pendingRequestItem = itemPosition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user declined earlier, explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code because
                                        // the dialog callback runs after this method has returned.
                                        ActivityCompat.requestPermissions(
                                                Audio486278.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the sound is applied at once and the pending
            // request is cleared.
            switch (type) {
                case 1: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Cancelling
        // through back or outside taps goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which comes back when the request was interrupted,
                // sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared on every result, including unknown request codes, so a
        // later unrelated result cannot apply an old request.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    private void requestSettingsPermission(final int type, final int itemPosition) {
        pendingRequestType = type;
        pendingRequestItem = itemPosition;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.quavanor.rita"));
                                // Request code 50 ties the settings screen result to
                                // onActivityResult, which checks access again and resumes the
                                // stored request.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before API 23 the write-settings permission is granted at install, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * The task and pending item are cleared at once, but all UI work is posted to the handler so
     * dialogs are only touched on the handler's thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                // No info, or the empty marker, shows only the item title. Otherwise the song
                // title is appended below the title, and status, listener counts and bitrate fill
                // the Shoutcast section.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String newLine = System.getProperty("line.separator");

                    String name = info.getSongTitle();
                    if (name.length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + name;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Example: serverStatus 1 with 10 current and 7 unique listeners gives the
                    // online line, then the listener line with 10 and 7, then the peak, max and
                    // bitrate lines, each separated by the platform line separator.
                    trackInfoShoutcast = "" +
                            getString(
                                    ((info.serverStatus != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                            ) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                    info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Artist, album and year are always blanked, so onPrepareDialog hides those three
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // A new result starts at the top instead of at any scroll offset left from an
                // earlier dialog.
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewTrackInfo(item.uri);
            }
        });
    }

    /**
     * Returns true when the URL differs from the stored lastBadHtml. For example, with
     * nothing stored, any non-null URL counts as new; a null URL is never new.
     */
    private boolean isNewTrackInfo(final String url) {
        if (url == null) {
            return false;
        }

        return !url.equals(lastBadHtml);
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending track.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrack = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and cached by the Activity, while
        // onPrepareDialog runs on each show. That is why the info text is filled in there rather
        // than here.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Either way of closing clears the flag, so onSaveInstanceState stops
                            // recording the scroll offset and onCreate no longer forces a fresh
                            // load.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling matters only while a fetch runs. It stops the task, forgets
                        // the item and removes the dialog, so the next show creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not meant to be open or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or missing title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section below follows one rule: null or empty text hides its heading, divider
            // and text, and otherwise all three show with the text set.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistDividerView != null) {
                    artistDividerView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumDividerView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumDividerView != null) {
                    albumDividerView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearDividerView= trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearDividerView != null) {
                    yearDividerView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastDividerView != null) {
                    shoutcastDividerView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out. Scrolling
                        // before layout would have no content height and leave the view at the
                        // top.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionDividerView != null) {
                    descriptionDividerView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem item = pendingTrack;
            // With no item to look up, an error runnable is posted instead of starting a fetch.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio486278_TrackInfoErrorRunnable(this));
                }
                return;
            }

            // For live streams, a fetch happens only when isNewTrackInfo reports a new URL.
            // Otherwise the empty-info result is shown straight away.
            if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.uri)) {
                    pendingTrack = item;
                    Audio486278_ShoutcastListener callback = new Audio486278_ShoutcastListener(this, item);
                    LiveStreamInfoTask loader = new LiveStreamInfoTask(callback);
                    trackInfoTask = loader;
                    loader.execute(new String[]{item.uri});
                } else {
                    onTrackInfoLoaded(item, ShoutcastInfo.empty());
                }
            } else {
                // Assets and remote files each get their own task, and both report through the
                // same loaded callback with the item.
                pendingTrack = item;
                Audio486278_TrackInfoLoadedCallback callback = new Audio486278_TrackInfoLoadedCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(callback);
                    this.trackInfoTask = loader;

                    try {
                        String path = item.uri;
                        // Asset paths are relative to the playlist folder. Example: uri "a.mp3"
                        // with folder "Audio486278/playlist_2" opens
                        // "Audio486278/playlist_2/a.mp3". An empty or null folder leaves the uri
                        // as is.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio486278/playlist_2";
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws for assets it cannot map, such as compressed ones. The
                        // catch clears the pending lookup and shows the item's own title and
                        // description.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        loader.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Audio486278_TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    StreamInfoTask loader = new StreamInfoTask(callback);
                    this.trackInfoTask = loader;
                    loader.execute(new String[]{item.uri});
                }
            }
        }
    }

    // ------------+-----------------
    // Callbacks   : |
    // ------------+-----------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen uses request code 50. If access was granted and a request
        // is pending, the storage check continues; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    ensureStorageThenSetRingtone(pendingRequestType, pendingRequestItem);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // When the telephony manager is unavailable, the device is counted as able to place calls.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int position, final int type) {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream. Each failure shows a toast naming the sound type and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (selectedItem.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                return;
            }

            // Ringtones need telephony, but notification and alarm sounds do not. The item, its
            // folder and the RingtoneManager type go to SetRingtoneService.
            if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", selectedItem);
                ringtoneIntent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts only in the MEDIA_MOUNTED state; read-only and other states fail
        // the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * For example, title "Song" with artist "A" and year "Y" but no album gives "Song (A, Y)",
     * with the URL appended when isRemote is true. With no title, only the URL is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String playingText = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (!hasArtist && !hasAlbum && !hasYear) {
                    playingText = title;
                } else {
                    // With no artist, the album leads. Example: title "Song", album "B" and year
                    // "Y" give "Song (B, Y)". A year alone gives "Song (Y)".
                    playingText = title + " (";
                    if (hasArtist) {
                        playingText = playingText + artist;
                        if (hasAlbum) {
                            playingText = playingText + ", " + album;
                        }
                        if (hasYear) {
                            playingText = playingText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        playingText = playingText + album;
                        if (hasYear) {
                            playingText = playingText + ", " + year;
                        }
                    } else if (hasYear) {
                        playingText = playingText + year;
                    }
                    playingText = playingText + ")";
                }

                if (selectedItem.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText = playingText + " ";
                    }
                    playingText = playingText + selectedItem.uri;
                }
            } else {
                // A title-less item is described by its URI alone, and a URI-less one gives "".
                String displayUrl = selectedItem.uri;
                if (displayUrl != null && displayUrl.length() > 0) {
                    playingText = selectedItem.uri;
                }
            }
        }

        // An empty result stays "", so callers can test its length and pick their own fallback.
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : "";
    }

    @Override
    public void onClick(View v) {
        // The button ids share one handler, and a null view is ignored.
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        if (buttonId == R.id.play) {
            // Play hands the local list to the service and starts its current index, or 0 when
            // there is no list, from the beginning.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );

                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // Previous and next go to the service only while it plays this list. Otherwise only
            // the local index moves, and the list is redrawn so the highlight follows.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Switch the indicator's state
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // The indicator toggles between the two modes and announces the new one in a toast.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Switch the indicator's state
            Playlist.RepeatMode repeat = getRepeatMode();
            // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeat) {
                // Send a toast message describing what will happen
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // With a menu item, the spinner layout replaces its icon. Without one, the request is
        // recorded so that onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // A null action view restores the normal refresh icon. The pending flag is cleared in
            // both cases.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only the list that the service is playing shows live progress. Any other state
            // disables the bar, shows 0:00 twice, shows the no_track title, stops blinking and
            // redraws the rows.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten from the service when no title view is cached,
                    // nothing was shown yet, or the placeholder is showing.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00 instead of being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progress loop. progressUpdater reposts itself
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        // Position bar is not updated by the service, so manually update every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                                  final boolean fromTouch) {
                        // Only user drags seek, and only on the list that the service plays. The
                        // time label follows the thumb in both cases.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                // Called after the listener is set, so the play and pause buttons match the
                // service state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylistFromFile(long maxAge) {
        // The manager reads the shared JSON file. maxAge is passed as MAX_AGE_MILLISECS; callers
        // here pass 0 or one day.
        Intent loadIntent = new Intent(
                "com.quavanor.rita.Audio486278.PlaylistManager.action.LOAD",
                null,
                this,
                Audio486278_PlaylistManager.class
        );
        loadIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486278_playlist.json");
        loadIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.quavanor.rita.Audio486278.PlaylistManager.action.SAVE",
            null,
            this,
            Audio486278_PlaylistManager.class
        );
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486278_playlist.json");
        // setCurrentPlaylist must run before startService so the manager finds this playlist when
        // it handles SAVE.
        Audio486278_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause shows only while the service is playing this list. Exactly one of the two buttons
        // is visible whenever both exist.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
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

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
        // SHUFFLE changes only the tint to the primary color, keeping the current drawable. Other
        // modes reset the icon and use the muted secondary tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon but uses the
        // primary tint to show it is active.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(
                        ThemeUtils.getAttributeColor(this, R.attr.colorPrimary)
                    );

                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused, so only one toast from this
            // screen is queued at a time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up only while the cache is null, so a layout without it costs one
        // lookup per call.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it is still saved in the
        // instance state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Once stopped, the view is forced visible so blinking cannot leave it hidden. Nothing
        // happens before the time view has been cached.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void resetSeekBar() {
        // Unlike refreshPlayerUi, this keeps an already cached bar and looks one up only when it
        // is missing.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean hasCachedFile(String path) {
        // True only when the cache service is bound, the path is non-empty and the cache service's
        // file for that path exists on disk.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds a different list object, that list must share the new
                // list's id; otherwise the method returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first by item and then
                    // by URI. Example: the service item sits at index 4 of the new list, so 4
                    // becomes the new current index.
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
                            audioService.getCurrentItem())) {
                        // Search the new playlist for the same track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            servicePosition = newPlaylist.indexOfItem(currentTrack);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    // An unmatched track (-1) leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // The new list takes the service's playback state, so row state reflects what is
                // actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service gets the new list with savedPosition 0. When the service held no list,
            // this is the only step taken.
            audioService.setPlaylist(newPlaylist);
            audioService.savedPosition = 0;
        }
    }

    // ------------+-----------------
    // Helpers     : |
    // ------------+-----------------

    class MediaServiceConnection implements ServiceConnection {
        // ----------------+-------------------
        // Callbacks       : |
        // ----------------+-------------------
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are repainted at once, before the playlist is reconciled below.
            refreshPlayerUi();

            // A paused track on this list resumes the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // An empty service takes the local list without autoplay. A service already
                // holding this list makes the activity adopt the service's object, so both share
                // one current index and state.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    // Stop automatic playback on configuration changes
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                // The autoplay that refreshPlaylistView could not start without a service is
                // applied here, with an explicit index taking precedence over track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Sync up UI
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference, and onStart binds again
            // when the flag is false.
            serviceBound = false;
        }
    }

    class CacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The cache service is used directly once connected; cacheBound records that.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio486278_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    }

    // -------------------+----------------------
    // Runnable           : |
    // -------------------+----------------------

    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms while the service is playing and ends on its own once
        // playback stops. Callers in refreshPlayerUi can add more posts of the same Runnable.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // Update seekbar
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Repeat every second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // -------------------+----------------------
    // Receiver           : |
    // -------------------+----------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace the local list, NOT_LOADED
     * starts an expand, and ERROR stops the spinner for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // local list. A service with no list counts as the same list.
                final boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio486278_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes are put onto the list from the file, because the file may
                    // hold other modes than the user chose last.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist with any changes applied
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio486278_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Same steps as LOADED minus the save. The expand request already asked the
                    // manager to save, and this branch also stops the refresh spinner.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.quavanor.rita.Audio486278.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }

                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }

                    case ERROR_LOADING: {
                        break;
                    }

                    case ERROR_SAVING: {
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen shows playback only
            // for its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // rewinds the bar and label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, a real title is cleared to "". The no_track placeholder is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change also redraws the rows, so per-row play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The service reports position changes, such as seeks, with a position extra;
                    // a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows no_track. A real text that arrives while the service is
                // stopped and a real title is shown blanks the title instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quavanor.rita.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings cache entries for the playlist's tracks back in line with the files on disk and the
     * service's playback state, off the UI thread. onPostExecute redraws the list only when some
     * entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio486278 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notify = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isOfflineCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean isSamePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());

                    // When the service plays another list, the empty item stands in, so no row
                    // counts as the active track.
                    AudioItem currentItem = (isSamePlaylist) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        final String url = listItem.uri;

                        boolean activeTrack = listItem.isSameItem(currentItem);

                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);

                            // A track marked downloaded loses the mark when offline caching is off
                            // or its file is gone. Example: autoCache false with the file present
                            // still clears the flag.
                            if (cacheItem.downloaded) {
                                if (!(autoCache && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;
                            // Queued tracks start downloading only with auto-download on, and only
                            // when downloadable and not live.
                            if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    activity.cacheService.download(listItem.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !activeTrack)) {
                                activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }
                        }

                        // Enforce state
                        if (isSamePlaylist && activeTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            notify = true;
                        }
                    }
                } else {
                    // Check which playlist items are still downloaded
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem == null) {
                            continue;
                        }
                        final String url = listItem.uri;

                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (autoCache && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }

                            notify = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return Boolean.valueOf(notify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result says whether anything changed. A cancelled task or no change
            // leaves the list untouched.
            boolean needsRefresh = (Boolean)result;

            if (isCancelled() || !needsRefresh) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
