/*
 * Runs in four stages. onCreate restores views and saved track-info state, then builds the
 * playlist from resources or asks the manager for it. onStart binds AudioService and registers
 * three local receivers. onServiceConnected reconciles the local and service lists and runs any
 * pending auto-play. onStop saves an expandable list, cancels the sync task, unbinds and
 * unregisters. The playlist, audioService and statusText fields are shared by the receivers, click
 * handlers and updatePlayerState. Sound actions pass through permission steps held in
 * pendingRequestCode and pendingTrackIndex, and the track-info fields feed dialogs 2 and 3.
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
 * Audio playlist screen: a RecyclerView of tracks with a bottom control bar, bound to AudioService
 * for playback. The playlist is either built from resource arrays in onCreate or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio486279_PlaylistManager and delivered
 * by local broadcast. Most bar updates apply only while the service holds this same playlist.
 */
public class Audio486279 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean initialized = true;

    /**
     * One checker is shared by every instance; it has no fields, so sharing it carries no state
     * between screens.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // True only when some class named in activity_000_classes resolves to an activity of this
        // package. That answer also decides whether the toolbar shows an Up arrow.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names are tried in array order by ParentChecker.findParent, so the first resolvable
        // class becomes the Up target.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio486279_activity_title);
    }

    /**
     * Last toolbar colour that was not -1, stored by onToolbarSwatchReady when it paints the
     * bottom bar's background.
     */
    private int toolbarColor;

    /**
     * Service, ringtone and playlist-manager results all reach this screen as local broadcasts
     * through this manager. Its receivers are registered in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saved and restored under the StatusText key. updatePlayerState and the Stopped handling
     * compare it with no_track to decide whether the title must be rewritten.
     */
    private String statusText;

    /**
     * Null until onServiceConnected assigns it, and null again after onDestroy. The playback paths
     * check it directly or through isPlaylistLoaded before use.
     */
    private AudioService audioService;
    /**
     * While this is null, the download and delete actions fall back to starting AudioCacheService
     * with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body means the superclass's onUserLeaveHint is not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private CacheSyncTask syncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the info dialog's scroll view. Each new result resets it to 0, and
     * onPrepareDialog reapplies it after layout so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, set by applyTrackInfo or the track-info callbacks and saved across
     * recreation. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Non-null means dialog 3 is loading it, and onPrepareDialog
     * starts or restarts the fetch from this item after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, if any. It is cancelled from dialog 3's cancel listener and in onDestroy,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri for which live metadata is not fetched again; kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need the playlist manager to build the list. It decides whether
     * onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, onServiceConnected or refreshPlaylistAdapter starts the list from row 0 and then
     * clears it; onCreate resets it on every creation.
     */
    private boolean startPlaybackPending;

    private boolean retainingConfig;

    /**
     * The layout must provide R.id.recycler. onCreate calls into it without a null check, and most
     * handlers reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu. It is null until onCreateOptionsMenu finds it, and null
     * again when the menu drops that entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a spin was requested before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh menu item is shown only when this is true; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * The shared cache file is selected in the cache service on connect. APP_CACHE_FILENAME, this
     * screen's own file, is merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String APP_CACHE_FILENAME = "Audio486279_cache.dat";
    /**
     * Every load, save and expand request sends this same name, so all three manager actions work
     * on one stored file.
     */
    private static final String PLAYLIST_FILENAME = "Audio486279_playlist.json";
    /**
     * Asset folder of the tracks. The builders set it as the playlist folder, and it is prefixed
     * to asset uris when tags are read.
     */
    private static final String PLAYLIST_FOLDER = "Audio486279/playlist_3";

    /**
     * The list on screen. Once the service connects this may be the very object the service holds;
     * index and mode changes made here then act on the service's list too.
     */
    private Playlist playlist;

    private TrackInfoLoader infoLoader;
    private boolean cacheServiceBound;

    /**
     * Looked up again in each updatePlayerState and nulled in onStop. progressUpdater stops
     * posting itself once it finds the field null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled on purpose in onStop and playTrackAt, so that the next updatePlayerState rewrites the
     * title from the service.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves it.
     */
    private int appNameResId = -1;

    /**
     * -1 means no sound request is pending; otherwise these hold the type 1–3 and the track row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Colour of active controls. Its start value stays in use whenever the toolbar_theme attribute
     * resolves to 0 and no explicit colour was given.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Colour of the inactive shuffle and repeat indicators. applyColors first copies primaryColor
     * here and then lets the theme override it.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * covers the gap between bindService and the callback.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call and cleared only in onStop, so onStart does not start a
     * second bind while one is outstanding.
     */
    private boolean serviceBinding = false;
    /**
     * These five flags gate the three sound entries, the share entry and the share menu item. Each
     * is offered or acted on only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareContextAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * Blink phase: true means the next tick shows the current time, false that it hides it.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the main thread, so track-info work posted from task callbacks
     * runs where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * -1 means no auto-play is pending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrackAt. The service's playlist wins when it
        // is the same playlist, so both sides share one object and one current index. A service
        // with an empty playlist is given this activity's list. A pending auto-play index has
        // priority over a pending playback start, and both are cleared once acted on.
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {

            // audioService may still be null here; every step below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Runs before the playlists are reconciled, so it compares against the local list as
            // it was before this callback.
            updatePlayerState();

            // After a reconnect or a fresh start, a paused track on this playlist makes the time
            // display blink again, as the PLAYLIST_LOADED path also does.
            if (audioService != null && isPlaylistLoaded()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service list is replaced with the local one. The saved
                // position is zeroed and auto-resume is turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // A different playlist in the service is left playing untouched; only a
                    // matching one is adopted here.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is rebound to the service's object so rows show the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The shuffle and repeat indicators are redrawn last, after any adoption of the
            // service's list.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            // Only serviceBound is cleared here; the audioService reference is kept as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the shared cache file and this activity's own cache file are both
        // loaded.
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            // The shared file is selected before the merge, so this screen's entries are added
            // into it.
            audioCacheService.selectCache(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(APP_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            // infoLoader is dropped together with the connection.
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Each tick toggles the current-time text: shown while blinkState is true, hidden otherwise,
     * then the flag flips. stopBlinking stops it and leaves the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself when playback pauses or stops. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A position of -1 is handed to the seek bar as is; SeekBar clamps it to 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar view. After onStop nulls the field, the next run does
                    // nothing and the loop ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set audio_main, installed the toolbar and queued the
        // delayed ad hook, so views can be looked up from here on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486279_activity_title);

        // Add bottom-bar and bind views
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout; onToolbarSwatchReady
            // later looks the bar up under R.id.music_controls.
            stub.setInflatedId(View.NO_ID);

            // A null inflate result hides the stub rather than leaving an empty slot in the
            // layout.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found lazily here and in setPlayButtonsVisible; whichever runs first caches
        // them.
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

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id;
        // a button missing from the layout is skipped.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full re-measure. Rows still refresh through notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance. The share fallbacks read it through AppUtils.getAppName,
        // where 0 means the loaded label is used.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when the track info dialog was showing or being loaded before the restart
        boolean trackInfoPending = false;
        // trackInfoPending becomes true if the info dialog was open or a fetch was still running.
        // It later changes the age limit of the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown straight away, before any service state is known.
            // updatePlayerState may replace it once the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spin that was requested before the menu existed, so onCreateOptionsMenu
            // can start it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here because, while a manager job is running, the value is not recomputed
            // below.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An absent or -1 AutoPlayTrack means no auto-play; any other index is played once the
        // service connects or the playlist is ready.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so a pending start never carries over into a recreated
        // screen.
        startPlaybackPending = false;

        // Check whether the playlist manager is already loading or expanding the playlist

        if (!Audio486279_PlaylistManager.isLoadingOrExpanding(this)) {
            // With no manager job running, an expandable playlist is requested from the manager
            // and arrives later by broadcast. Otherwise it is built here from the resource arrays
            // and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio486279_track_types, R.array.Audio486279_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // DAY_IN_MILLIS is 86,400,000 ms; it is sent to the manager as MAX_AGE_MILLISECS.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    // While the info dialog is involved, a maximum age of 0 ms is passed instead
                    // of one day.
                    maxAgeMillis = 0L;
                }
                // The list arrives later as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
                // triggers an expansion. Until then playlist stays null and no adapter exists.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio486279_track_files, R.array.Audio486279_track_titles,
                        R.array.Audio486279_track_descriptions, R.array.Audio486279_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
                // user's last choice.
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The id is the class name, as in expandPlaylist, so both routes produce lists
                // with the same id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter and scrolls to the saved row. audioService is still null in
                // a new instance, so any auto-play index waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // A manager job is already running, so no second request is sent. With no saved state
            // the expandable flag is recomputed; otherwise the restored value stands. The local
            // playlist stays null until the manager's broadcast arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio486279_track_types, R.array.Audio486279_track_files);
                // With saved state the restored flag stands. Here it is recomputed, and the
                // refresh entry follows it.
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion still running; before the menu exists this only
            // sets startProgressWhenReady.
            if (Audio486279_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad once now; onDelayedAdLoad loads it again about two seconds later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once at creation and kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 means take the colours from the theme.
        applyColors(-1);
    }

    /**
     * Colours the bottom-bar controls. A color of -1 means primaryColor is resolved from the
     * toolbar_theme attribute; any other value is used as given. An opaque white colour
     * (0xFFFFFFFF) equals -1 and so counts as the theme request. If the attribute resolves to 0,
     * primaryColor keeps its previous value.
     */
    private void applyColors(int color) {
        // Initialize theme colors
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The primary text colour is read from a context themed with toolbar_theme, so it
                // matches text drawn on the toolbar.
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor, used for inactive shuffle and repeat indicators, equals primaryColor
        // unless the theme supplies one.
        secondaryColor = primaryColor;

        // The attribute is resolved again outside the branch above, so even an explicit colour
        // still gets the theme's secondary shade for the indicators.
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, prev, next, the title and both times use primaryColor; only the two mode
        // indicators use secondaryColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * A toolbarColor of -1 leaves the bar background unchanged. textColor goes to applyColors,
     * where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // The cast requires the bar's root, found under music_controls, to be a LinearLayout.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // AndromoActivity always passes -1 as textColor, so the controls take theme colours here
        // every time.
        applyColors(textColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once; serviceBinding blocks a second bind before onServiceConnected.
     * Also registers the three local receivers. Each receiver field is nulled in onStop, so every
     * onStart registers a fresh one.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 travel on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.quavanor.rita.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver takes all five service actions and tells them apart by action string.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone results reach this screen only between onStart and onStop, because the
            // receiver is removed in onStop.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results for load, save, expand and error share one receiver; PLAYLIST_SAVED
            // is received but leads to no action.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Uses whatever audioService reference is held; onServiceConnected refreshes again when
        // the bind completes.
        updatePlayerState();
    }

    /**
     * Applies only to expandable playlists: an EXPANDED status starts a new expansion, SAVED
     * requests a load with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio486279_PlaylistManager.getStatus(this);
            // EXPANDED rebuilds the list from the resource arrays again instead of reading the
            // saved file; SAVED reads the file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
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

    /**
     * The list position is saved on every pause and read back by restoreListPosition.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saved at every pause. refreshPlaylistAdapter reads the same listIndex key back through
        // restoreListPosition.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio486279_PlaylistManager.isSavingOrExpanding(this)) {
            // Publishes the current list and asks the manager to write it to PLAYLIST_FILENAME.
            savePlaylist();
        }

        // The sync task reads activity fields from a background thread, so it is cancelled before
        // the bindings are released.
        if (syncTask != null) {
            // cancel(true) may interrupt the worker. The loop also stops at its next isCancelled
            // check, and onPostExecute then skips the redraw.
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceBinding is cleared too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Also called when only a bind was started, which withdraws a connection that has not
            // called back yet.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With titleView null, the next updatePlayerState rewrites the title from the service;
        // both views are found again on demand.
        titleView = null;
        seekBar = null;

        // Stopping the spinner also clears startProgressWhenReady, so a spin requested before the
        // menu existed is dropped.
        stopRefreshSpin();
    }

    /**
     * The info task is cancelled so its callback posts no dialog for this instance. The binding
     * itself was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropped so that no later prepare of dialog 3 in this instance restarts the fetch.
        pendingTrackInfoItem = null;

        if (audioService != null) {
            audioService = null;
        }

        super.onDestroy();
    }

    /**
     * retainingConfig is set here and cleared on the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate, including the spelling "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // Written only while a fetch is pending. When the key is absent, onCreate reads null
            // and nothing is pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Looked up inside the dialog's own view, because the scroll view belongs to dialog 2,
            // not to the activity layout.
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The skeleton list (folder, modes, id) is published through the static setCurrentPlaylist
     * before startService, so the manager finds it when the intent runs. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavanor.rita.Audio486279.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486279_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_FOLDER;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio486279_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only the resource ids of the four arrays travel in the intent, together with the file
        // name and the save flag.
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486279_track_files);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486279_track_titles);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486279_track_descriptions);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486279_track_types);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and rebinds it afterwards, then scrolls to the saved
     * row. A pending auto-play index is played only when the service is stopped, or paused on a
     * different playlist. A playlist already playing or paused there is left alone. Without a
     * service, autoPlayTrack is kept for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed for three constructor parameters, since it implements both
            // adapter listener interfaces; rows use audio_list_row_audio486279.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486279));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so a reload returns to the last saved row rather than to the top.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, with the service stopped, autoPlayTrack 3 plays row 3. With the
                // service paused on this same list, row 3 is not played, yet the request is still
                // dropped below.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyPlaying)) {
                    playTrackAt(autoPlayTrack);
                }

                // Cleared even when the service state made playback skip, so each request is used
                // at most once.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playlistAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }

            // Reached only after an auto-play or start check, so startPlaybackPending is cleared
            // in both cases once a service exists.
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local current index moves even with no service connected. Playback starts only when the
     * adapter has an item at that position and the service exists. The play intent doubles as the
     * bind intent when the service is not bound yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is always set by onCreate. A null adapter, before the playlist arrives,
        // leaves item null and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // The service is handed this list before the play intent, so TRACK_INDEX refers to
            // this list's rows.
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);

            // Action and class come from the live service object, so the intent targets that same
            // service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);

            this.startService(intent);

            // Dropping titleView makes updatePlayerState rewrite the title for the new track.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // serviceBinding stops onStart from starting a second bind before the callback
                // arrives.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // When already bound, the bar refreshes now instead of waiting for a callback.
                updatePlayerState();
            }
        }
    }

    /**
     * Holds the shuffle and repeat modes; the list position uses the activity's own getPreferences
     * file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and persists the mode
     * synchronously with commit. A null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffling them for SHUFFLE.
     * It then redraws the icon, stores the mode under PLAYLIST_MODE with commit, and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // SEQUENTIAL only sets the mode field; no reordering call is made here.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is reshuffled only when hasSameTrackOrder says it differs from the local
        // one. After onServiceConnected adopted the service's list, both fields refer to the
        // object just shuffled above, so it is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTrackOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to OFF for a missing key, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * As with repeat, a missing key yields SEQUENTIAL, so the fallbacks apply only without
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name; values are only written from name().
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule: the stored value must be a ShuffleMode name.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0
     * when none was saved. A saved index is passed on unchanged even if the list is now shorter.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, when nothing is fully visible or the list is
     * empty, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = 0;

            // For example, with row 2 cut off at the top and row 3 the first row fully on screen,
            // 3 is stored.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // playerState and currentTrack are written only when a playlist exists;
                    // without one, the previous values stay stored.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated afresh on each call, so entries removed last time come back before
        // the checks below run.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When allowed, share is pinned to the action bar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuAllowed) {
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

        // The refresh item is kept only when needRefreshAction is set. A spin requested before the
        // menu existed starts here through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResid = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        menuResid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuResid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResid = R.id.repeat_mode_all;
                        break;
                }

                item = submenu.findItem(menuResid);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries, and repeat entries while there is no playlist, leave handled false, so
     * those items also reach AndromoActivity's handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlaylistLoaded guarantees audioService is non-null before hasCurrentTrack is
                // called. The row scrolled to is the local current index.
                if (isPlaylistLoaded() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent; the bar changes when the
                    // STATE_CHANGED broadcast comes back.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(intent);
                }
                handled = true;
                break;
            // Share text order: first the service's now-playing text (unless it equals no_track)
            // plus the uri of a remote current item; else the local current item; else
            // listening_to with the app name.
            case R.id.share:
                String shareText = "";

                // For example, a remote current item with now-playing text "Morning Show" gives
                // the listening_to text for "Morning Show", then a space and the item's uri.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                // ACTION_SEND with text/plain lets the system offer apps that accept shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist here, while the bar button changes the mode
                // without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The position is saved first, so the rebuilt list scrolls back to the same row
                // when it arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state. False
     * without a service or a local playlist.
     */
    private boolean isPlaylistLoaded() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList)) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * Each entry's item id is the track position and its group id picks the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. Invalid
     * positions add nothing, and the ringtone entry needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Info is offered only for a real item, while the other entries appear even when
                // getItem returns null.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextAllowed) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track position and the group id the action, as encoded in
     * populateContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        if (position != -1) {
            Intent intent;

            switch (menuItem.getGroupId()) {
                // Sound actions need WRITE_SETTINGS first (API 23+) and then storage permission.
                // The group number 1–3 travels on as pendingRequestCode and as the permission
                // request code.
                case 1:
                    if (ringtoneAllowed) {
                        // With WRITE_SETTINGS already granted the flow goes straight to storage.
                        // Otherwise the settings screen comes first, and onActivityResult resumes
                        // with the same type and row.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareContextAllowed) {
                        // Share uses the tapped row, not the current track, and falls back to the
                        // app name when the row yields no text.
                        intent = null;

                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareText = buildShareText(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The item is stored before showDialog(3), whose prepare step starts
                            // the fetch from it.
                            this.pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track and plays it when the download is
                // done. The play intent is wrapped in a PendingIntent with a fresh request code
                // each time. PendingIntents that differ only in extras would otherwise resolve to
                // one existing entry, which with flags 0 is returned unchanged and keeps the first
                // track's extras.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int playRequestCode = IdGenerator.nextId();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent autoPlayIntent = new Intent("com.quavanor.rita.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio486279_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.quavanor.rita.extra.TITLE", title);
                            }
                            // Also carries a PendingIntent for a manager load of
                            // PLAYLIST_FILENAME, again under its own request code.
                            Intent loadIntent = Audio486279_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent downloadAndPlay = PendingIntent.getService(this, playRequestCode, autoPlayIntent, 0);
                            if (downloadAndPlay != null) {
                                // A connected cache service receives the PendingIntent directly;
                                // otherwise the same request goes out as a DOWNLOAD intent that
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, downloadAndPlay);
                                } else {
                                    intent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quavanor.rita.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                    intent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", downloadAndPlay);

                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads only, with no autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download-only follows the same split: a direct call when
                                // connected, otherwise a DOWNLOAD intent with AUTOPLAY false.
                                audioCacheService.download(item.uri);
                            } else {
                                intent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quavanor.rita.extra.FROM_URI", item.uri);
                                intent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);

                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; without one the entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row, the same as tapping it.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the row is the service's current track
                // on this same playlist; otherwise they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Group 18 restarts a track from 0. If it is the service's current track the
                // service seeks; in either case the cache's stored position is cleared. Rows
                // redraw only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean needsUpdate = false;

                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.savedPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            needsUpdate = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Deletion goes to the connected service or, without one, as a
                                // DELETE intent that starts it.
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                intent = new Intent("com.quavanor.rita.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quavanor.rita.extra.FROM_URI", item.uri);

                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result instead of true.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Records type and position as pending, then either asks for WRITE_EXTERNAL_STORAGE (through a
     * rationale dialog when the system wants one) or applies the sound at once if already granted.
     */
    private void requestStoragePermission(int type, int position) {
        // Stored first, because the rationale dialog and onRequestPermissionsResult read these
        // fields later rather than the arguments.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again", so the explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Positive requests the permission with the pending type as request code; any
                // other button clears the pending request.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode at click time, which still holds the
                                // type unless another request replaced it.
                                ActivityCompat.requestPermissions(Audio486279.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult knows which
                // sound to set.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared at once, since no permission round trip follows.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; a back press or
     * a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * requestCode is the sound type 1–3. The track index comes from pendingTrackIndex as set in
     * this same instance. Pending state is cleared whatever the result, including for codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as when the request is interrupted, counts as denied and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Activity-result code for the WRITE_SETTINGS screen, kept apart from the permission codes
     * 1–3.
     */
    private final static int REQUEST_CODE = 50;

    /**
     * Opens the system WRITE_SETTINGS screen for this app's package after a prompt. The result
     * returns to onActivityResult under REQUEST_CODE.
     */
    private void requestSettingsPermission(final int type, final int position) {
        // Saved here because the settings screen returns through onActivityResult with no type or
        // row of its own.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names this package literally, so the settings page opens
                        // on this app's own entry.
                        intent.setData(Uri.parse("package:com.quavanor.rita"));
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime WRITE_SETTINGS grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean settingsPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsPermissionGranted = Settings.System.canWrite(this);
        }

        return settingsPermissionGranted;
    }

    /**
     * Called from an info task's callback. The dialog work is posted to the handler created with
     * the activity, so it runs on the main thread. Both fields are cleared first, so cancelling
     * the progress dialog no longer acts on a finished task.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before dialog 2 is shown, so only the result
                    // remains on screen.
                    removeDialog(3);

                    applyTrackInfo(item, info);

                    // Each new result opens at the top of the text.
                    trackInfoScrollY = 0;

                    // Set before showDialog(2), because onPrepareDialog fills the views only while
                    // it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri held in lastBadHtml.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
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
        pendingTrackInfoItem = null;
    }

    /**
     * Dialog 2 shows track info and dialog 3 the indeterminate progress while it loads. Dismissing
     * dialog 2 by button or cancel clears showingTrackInfo; cancelling dialog 3 stops the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated with a null parent, since the dialog supplies its own frame. The view
                // is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // A ProgressDialog can be cancelled by a back press by default, which is what the
                // listener below handles.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // creates and prepares it afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called every time a dialog is shown, including when the framework restores a managed dialog
     * after recreation. For dialog 3 this restarts the fetch from pendingTrackInfoItem, which
     * onSaveInstanceState keeps.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // When showingTrackInfo is false, nothing is filled and the views keep their last
            // text.
            if (showingTrackInfo && trackInfoView != null) {
                View line;
                TextView textView;

                // The title is always shown, with track_has_no_title standing in for a null or
                // empty title.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (heading, divider, text) shows only when its text is
                // non-empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description branch restores the scroll offset, so the offset is
                        // reapplied only when a description shows.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the saved scroll offset is applied after the dialog has
                            // laid out its text.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams skip the network fetch when their uri equals lastBadHtml and show
                // empty info directly.
                if (item.type.isLiveStream()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingTrackInfoItem = item;

                        // The listener carries the item, so the result is tied to the row this
                        // fetch belongs to.
                        Audio486279_ShoutcastListener callback = new Audio486279_ShoutcastListener(this, item);

                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        // Stored before execute, so dialog 3's cancel listener can stop it at
                        // once.
                        this.trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        // A known-bad uri goes straight to the empty result. onTrackInfoLoaded
                        // posts the dialog work, so it runs after this prepare returns.
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    Audio486279_TrackInfoLoadedCallback callback = new Audio486279_TrackInfoLoadedCallback(this, item);

                    // Assets are read locally from the package; any other item is read from its
                    // uri by StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;

                        try {
                            // The playlist's own folder wins; PLAYLIST_FOLDER covers the case
                            // where no playlist exists yet.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
                            String file = item.uri;

                            // Assets are looked up under the playlist folder. For example, folder
                            // "Audio486279/playlist_3" with uri "a.mp3" opens
                            // "Audio486279/playlist_3/a.mp3"; an empty folder uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }

                            // openFd works only for assets stored uncompressed. A compressed or
                            // missing file throws here and takes the fallback path.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(file);
                            // The descriptor goes to the task, which closes it when done.
                            task.execute(fileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the dialog still appears, showing
                            // empty info.
                            this.trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio486279_TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Non-asset items are read by uri on a worker thread, and the result comes
                        // back through the same callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;

                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item there is nothing to load, so the error runnable is
                    // posted instead.
                    handler.post(new Audio486279_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The settings screen's result code is ignored and canWriteSettings is checked again. On
     * success, the storage step continues with the saved type and position.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a dismissed prompt has already
                    // cleared them.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is the RingtoneManager ringtone, notification or alarm type, which getSoundTypeName
     * accepts. External storage must be mounted, live streams are refused, and a ringtone is
     * refused without telephony. The work goes to SetRingtoneService.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range position leaves item null and ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused with a toast naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        final String folder = playlist.folder;
                        final boolean hasTelephony = hasTelephony();

                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type travel as
                            // extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than these three RingtoneManager types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quavanor.rita.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Example: title "Song", album "Hits", no artist, year "1999" gives "Song (Hits, 1999)". A
     * remote item then appends a space and its uri. Without a title the uri alone is used, with no
     * extras. A non-empty result is wrapped in listening_to.
     */
    private String buildShareText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of album, artist and year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";

                    // Album, artist and year are joined in that order with commas. For example, no
                    // album, artist "Ann" and year "2001" give "Song (Ann, 2001)".
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist) {
                            extra += ", " + artist;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }

                    extra += ")";
                    title = extra;
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this playlist first, then starts at the local current index,
            // or 0 without a playlist.
            if (id == R.id.play) {
                // Play needs a connected service; before onServiceConnected the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);

                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop need a service; without one the tap does nothing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this playlist. Otherwise only
                // the local current index moves and rows redraw; nothing plays.
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistLoaded()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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

    /**
     * Broadcasts are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked for each broadcast, so one that arrives before the service connects, or that
            // concerns another playlist, is dropped.
            if (!isPlaylistLoaded()) {
                return;
            }

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string: NullPointerException or
                // IllegalArgumentException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's text at once and zeroes the seek bar
                            // and the time, since the new track has no position yet.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also posts the one-second progress
                        // loop.
                        updatePlayerState();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time blinking; the other states stop the blinking through
                    // stopBlinking.
                    case Paused:
                        // setPlayButtonsVisible(false) shows play and hides pause.
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped zeroes the bar and the current time but keeps the total time.
                        resetSeekBar();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw after every state broadcast, including states the switch ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position is shown directly; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is Stopped, a real title is
                // replaced by empty text unless no_track is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);

            } else if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if ("com.quavanor.rita.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both replace the
     * local playlist with the manager's static one. Only LOADED saves it again, because expand
     * requests already ask the manager to save afterwards (SAVE_AFTER_EXPANDING). NOT_LOADED
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceUsesPlaylist is taken before playlist is replaced below. It is true when
                // the service has no playlist or holds the one this activity showed until now.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap and forced onto the new list, so a reload never
                // changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list is taken from the manager's static field, not from the broadcast. A
                // null leaves the screen as it was.
                Playlist newPlaylist = Audio486279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist runs before the adapter refresh, so the list's current index
                    // and state already match the service when rows are bound.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshModeIcons();

                    // savePlaylist publishes the list through the static setCurrentPlaylist before
                    // starting the save.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        // The service gets the new object only if it was using the old one or had
                        // none; another playlist in the service stays untouched.
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    // The bar refreshes after the service holds the new list, so isPlaylistLoaded
                    // can match it.
                    updatePlayerState();

                    // A paused track restarts the blinking time display, as in onServiceConnected.
                    if (audioService != null && isPlaylistLoaded()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist

                expandPlaylist();
            } else if ("com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike LOADED, this path does not save, does not refresh the bar and does not
                // restart the blinking.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio486279_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();

                    refreshModeIcons();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpin();
            } else if (!"com.quavanor.rita.Audio486279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quavanor.rita.Audio486279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; a missing extra is skipped above.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only an expansion error needs handling here, because only expansion starts
                    // the refresh spinner.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * If the refresh item exists it spins now. Otherwise startProgressWhenReady records the
     * request for onCreateOptionsMenu, and the flag survives recreation through the saved state.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            // The action view swaps the item's icon for the refresh_progress layout.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            // A null action view restores the item's plain icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the bottom bar from the service. The bar is enabled only while the service holds
     * this playlist. The seek maximum is the duration, and a position or duration of -1 shows as
     * 0:00. The progress loop starts only while playing. The title is rewritten when titleView was
     * dropped, no title is known, or no_track is showing.
     */
    private void updatePlayerState() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistLoaded()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // Max is set before progress, so a position up to the new duration is not
                    // clamped by an older max.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set seek position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the service only when it plays this playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistLoaded()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // audioService is non-null here because isPlaylistLoaded checked it.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // When the service does not hold this playlist, the whole bar returns to a
                // no-track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonsVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the cache
     * path.
     */
    private static boolean isCachedFile(Audio486279 activity, String filename) {
        return activity.audioCacheService != null && filename != null && filename.length() > 0
                && (new File(activity.audioCacheService.getFilePath(filename)).exists());
    }

    /**
     * Reconciles the cache records of the playlist's tracks with the files on disk and with the
     * service's playback state, off the main thread. The activity field must be set before
     * execute(). The Boolean result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio486279 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            // Nothing is reconciled until both a playlist and a connected cache service exist; in
            // that case the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the run applies on the
                // next one.
                boolean cacheEnabled = CacheSettings.isOfflineCacheEnabled();
                boolean autodownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Computed once per run, against the service's list at that moment.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isSamePlaylist is false and
                    // serviceItem is AudioItem.empty(), so no row is treated as current.
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    // isCancelled is checked before each row, so a cancel from onStop stops the
                    // loop at the next track.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean matches = item.isSameItem(serviceItem);

                            // Rows with no cache entry skip the reconciling steps and reach only
                            // the current-item check below.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // If the downloaded flag is set but caching is off or the file is
                                // gone, the flag is cleared. If the state is DOWNLOADED without
                                // the flag, the flag is set when the file exists and caching is
                                // on; otherwise the state becomes NONE.
                                if (cacheItem.downloaded) {
                                    // For example, an entry flagged downloaded whose file was
                                    // deleted is unflagged, and the run reports a change.
                                    if (!cacheEnabled
                                            || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only with auto-download on, and
                                // only if they are cacheable and not live.
                                if (autodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !matches) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // other service states leave it as it is.
                            if (isSamePlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download flags are reconciled.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!cacheEnabled
                                            || !isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Cache service not started
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast and the unboxing never
            // meet null.
            Boolean changed = (Boolean)result;

            // Rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the info dialog text. Metadata other than ShoutcastInfo.empty() (compared by
     * reference) adds the song title below the title after a blank line, e.g. "Station", blank
     * line, "My Song". It also adds a status block with one line each for online state,
     * current/unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * cleared.
     */
    private void applyTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        String newline = System.getProperty("line.separator");

        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A serverStatus of 0 counts as offline and any other value as online.
            trackInfoShoutcast = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.quavanor.rita.Audio486279.PlaylistManager.action.LOAD", null, this,
                Audio486279_PlaylistManager.class);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * The static setPlaylist must run before startService so the manager saves this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavanor.rita.Audio486279.PlaylistManager.action.SAVE", null, this,
                Audio486279_PlaylistManager.class);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio486279_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean playlistPlaying = playing && isPlaylistLoaded();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the current image with primaryColor; SEQUENTIAL and any other mode reset it to
     * the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in secondaryColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused so rapid toggles replace the text instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both time setters find their view on first use and cache it for later calls.
     */
    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText keeps the last title for the checks in updatePlayerState and for the saved state,
     * even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // Found again here after onStop or playTrackAt nulled it.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the blinking and leaves the time visible, since the blinker may stop on a hidden
     * frame.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and the current-time text; the total time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinker's ticks, which toggle the current time until stopBlinking is called.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reconciles a freshly loaded or expanded playlist with what the service is playing, then
     * hands the loaded list to the service. When the service holds a different object for the same
     * playlist, the current index is carried over so the highlighted row follows the track that is
     * actually playing.
     */
    private void syncPlaylist(Playlist loadedList) {
        if (this.audioService != null && loadedList != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list equals the local one, the index step is skipped, and
                // only the state copy and the hand-over below run.
                if (!servicePlaylist.equals(this.playlist)) {
                    // If another playlist is playing, leave it alone
                    if (!servicePlaylist.isSamePlaylist(loadedList)) {
                        // Returning here also skips the setPlaylist call at the end, so the
                        // service keeps its own list untouched.
                        return;
                    }

                    // The service's own index is kept while it still points at the item the
                    // service reports as current. Otherwise that item is searched in the loaded
                    // list, first as an item and then by uri, because a reload can produce new
                    // item objects for the same track.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Look up the service's current item in the loaded playlist
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // For example, with the service's index at -1 and its current item at
                            // position 2 of the loaded list, index becomes 2 and the loaded list's
                            // current index is set to 2.
                            index = loadedList.indexOfItem(item);
                            if (index == -1) {
                                index = loadedList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects, such as -1 when the track was not found,
                    // leaves the loaded list's index unchanged.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }

                // Update playlist state from the audio service
                loadedList.playerState = audioService.getPlaybackState();
            }

            // Attach the updated local playlist
            this.audioService.setPlaylist(loadedList);
            this.audioService.savedPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
}
