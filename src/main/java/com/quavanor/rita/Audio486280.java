/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with cache actions sent to AudioCacheService and playlist loading, expanding and saving
 * delegated to Audio486280_PlaylistManager. onCreate either builds the list from resource arrays
 * or asks the manager to load it. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver then takes the list from the manager's shared slot, hands it to the
 * service and refreshes the adapter. onStart binds the service and registers three local
 * receivers, and onStop saves the list, unbinds and unregisters them, so service and receiver
 * state follows the visible lifetime. Shuffle and repeat modes are stored in a named preferences
 * file and read back ahead of any playlist or service value, while context-menu groups route to
 * playback, caching, sharing, a permission flow for setting sounds and a two-dialog track-info
 * lookup.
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

public class Audio486280 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.ContextMenuCreator
{
    private static boolean playbackAllowed = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable
     * passes it the activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list the activity shows and plays from. It is replaced by the service's own instance
     * when both describe the same playlist, and by the manager's shared playlist on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. It stays null while the manager is still busy, so
     * callers check it for null first.
     */
    private Playlist               playlist;
    private LocalBroadcastManager  localBroadcastManager;

    /**
     * Its adapter is a PlaylistAdapter, which playTrack and the service callbacks read back by
     * casting getAdapter().
     */
    protected RecyclerView         recyclerView;
    /**
     * Used to save and restore the first fully visible row and to scroll to the current track from
     * the options menu.
     */
    protected LinearLayoutManager  layoutManager;

    private SeekBar                seekBar;
    private ImageButton            playButton;
    private ImageButton            pauseButton;
    private TextView               trackTitleView;
    private TextView               currentTimeView;
    private TextView               totalTimeView;

    /**
     * Tint for the playback controls and for shuffle or repeat when switched on. Both colors start
     * equal and are replaced by applyToolbarColors at the end of onCreate and again when the
     * toolbar swatch arrives.
     */
    private int                    activeColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when switched off. applyToolbarColors derives it from the
     * toolbar theme's secondary text color, with activeColor as the fallback.
     */
    private int                    inactiveColor = 0xDFFFFFFF;
    /**
     * Last swatch from onToolbarSwatchReady, painted as the background of the music controls.
     */
    private int                    swatchColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * with the instance state and compared with the no_track string to decide whether a newer
     * now-playing text may replace it.
     */
    private String                 statusText;

    /**
     * -1 means not looked up yet. onCreate resolves it once, and the share paths pass it to
     * AppUtils.getAppName for the fallback message.
     */
    int                            appNameResId = -1;
    private boolean                configChanging;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel. It is saved across
     * recreation and, like a pending lookup, makes onCreate ask the manager with a zero max age.
     */
    boolean                        showingTrackInfo;
    /**
     * Whether the track arrays need the playlist manager. When true, onStop saves the list and
     * onRestart reloads or re-expands it according to the manager's status.
     */
    private boolean                playlistExpandable;
    /**
     * Context-menu group of the sound being set (1 ringtone, 2 notification, 3 alarm) while a
     * permission dialog or the settings screen is open, and -1 when nothing is pending. It also
     * serves as the runtime permission request code.
     */
    private int                    pendingPermissionCode = -1;
    /**
     * Track index that goes with pendingPermissionCode. Both are reset to -1 together after every
     * outcome.
     */
    private int                    pendingTrackIndex = -1;
    /**
     * Whether the refresh item stays in the options menu. It is saved and restored with the
     * instance state.
     */
    private boolean                needRefresh;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can
     * attach the spinner once refreshItem is known.
     */
    private boolean                startProgressPending;
    /**
     * When true, the first track is played once the service is available. onServiceConnected and
     * refreshAdapter clear it after acting on it.
     */
    private boolean                autoPlayPending;

    /**
     * Refresh menu item whose action view becomes a progress spinner. It is null when the menu has
     * not been built or the item was removed.
     */
    private MenuItem               refreshItem;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType         playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast, so each new message swaps the text of the same toast
     * instead of creating another.
     */
    private Toast                  toast = null;

    /**
     * Null until the binding connects and again after onDestroy. Many callers copy it to a local
     * first and check that copy for null.
     */
    private AudioService                audioService;
    /**
     * Set when the cache connection reports. Several context-menu actions call it directly when
     * present and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService           audioCacheService;
    private TrackInfoLoader             cacheListener;
    /**
     * The three receivers are registered on LocalBroadcastManager in onStart only while null, and
     * they are unregistered and nulled in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver        audioServiceReceiver;
    private PlaylistManagerReceiver     playlistManagerReceiver;
    private SetRingtoneReceiver         ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop. Its background pass reads this activity's playlist and both
     * services.
     */
    private CacheStateTask              cacheTask;

    /**
     * serviceBinding marks a bindService call whose connection has not reported yet, so onStart
     * does not bind twice. onStop unbinds when either flag is set and clears both.
     */
    private boolean                serviceBound = false;
    private boolean                serviceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection.
     */
    private boolean                cacheBound;

    private boolean                allowRingtone = false;
    private boolean                allowNotificationSound = false;
    private boolean                allowAlarmSound = false;
    private boolean                allowShare = false;
    private boolean                allowShareAction = false;

    /**
     * Phase of the time blink: the next tick shows the current time when true and hides it when
     * false, then flips the flag.
     */
    private boolean                timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run there and may touch views and managed dialogs.
     */
    private final Handler          handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int                    rotation = -1;

    /**
     * Index from the AutoPlayTrack extra on first creation, -1 for none. It is consumed once, by
     * onServiceConnected or by refreshAdapter, whichever acts first.
     */
    private int                    autoPlayIndex = -1;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View                   trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is restored after recreation and reset to 0 when
     * new info arrives.
     */
    int                            trackInfoScrollY;
    /**
     * Texts shown in dialog 2. An empty or null value hides that section's heading, divider line
     * and text.
     */
    String                         trackInfoTitle;
    String                         trackInfoAlbum;
    String                         trackInfoArtist;
    String                         trackInfoYear;
    String                         trackInfoShoutcast;
    String                         trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a Parcelable so it survives
     * recreation.
     */
    AudioItem                      pendingItem;
    /**
     * Lookup now running. It is cancelled from dialog 3's cancel listener and from onDestroy.
     */
    TrackInfoTask                  trackInfoTask;
    /**
     * Address compared by isDifferentFromLastHtml. volatile makes a write on one thread visible to
     * reads on another. It is saved under the LastBad7Html key.
     */
    volatile String                lastBadHtml;

    /**
     * Receives the AudioService once bound, reconciles the playlists of activity and service, and
     * then carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is taken from the binder's serviceReference. Later steps check
            // audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed right away, before any playlist change, using whatever list
            // the service already holds.
            updatePlayerControls();
            // A service already paused on this activity's list starts the time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's list, with
                // the saved position zeroed and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service holds the same playlist, the activity adopts the service's
                    // instance, so index, shuffle and repeat changes made through either reference
                    // act on one object, and the adapter is switched to it as well. A service
                    // holding some other non-empty list is left untouched.
                    playlist = servicePlaylist;
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }

                // An explicit index wins over autoPlayPending, and both are cleared after use.
                // Unlike refreshAdapter, this path plays whatever state the service is in.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are painted from getShuffleMode and getRepeatMode, which read the saved
            // preferences before the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Picks the audio_cache.dat file first and then calls mergeAndDelete with this activity's own
     * cache file name, so the merge runs with the shared file already selected.
     */
    private ServiceConnection cacheServiceConnection =
    new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio486280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Blinks the current-time text while playback is paused, with each run toggling its
     * visibility. It is started on Paused and stopped by stopTimeBlink, which leaves the text
     * visible.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;

            }
        }});

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself after 1000 ms
     * while the service is playing. The loop therefore ends by itself on pause or stop, and
     * updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            AudioService svc = audioService;
            if (svc == null)
                return;

            if (seekBar != null)
            {
                int position = svc.getCurrentPosition();
                // -1 means the service has no position, and the label then reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (svc.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio486280_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486280_activity_title);

        // The music controls are inflated before the buttons below are looked up, since they live
        // in that layout. With View.NO_ID the inflated view keeps its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The fields are still null on a fresh activity, so these lookups run.
        // setPlayButtonsVisible performs the same lazy lookup later.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        // prev, next, shuffle and repeat share the activity as click listener, and onClick tells
        // them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Used without a null check here and later, so audio_main must contain a RecyclerView with
        // the id recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is looked up only once, while it is still -1.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // True when the track-info dialog was up or a lookup was in flight before recreation.
        // Either case makes the manager load below use a zero max age.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores what onSaveInstanceState wrote. The keys must match that method's exactly,
            // LastBad7Html included.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written back to the title view right away, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent currentIntent = getIntent();
        // Extras are read only on first creation, so a recreated activity does not replay
        // auto-play.
        if (currentIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = currentIntent.getIntExtra("AutoPlayTrack", -1);
            currentIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is loading or expanding, an expandable list is requested from the
        // playlist manager, and anything else is built from resources here.
        if (!Audio486280_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio486280_track_types,
                                                       R.array.Audio486280_track_files);

            if (playlistExpandable)
            {
                // Ask the playlist manager to load the expandable playlist...
                needRefresh = true;
                // One day is 1000 x 60 x 60 x 24 = 86,400,000 ms, the same value onRestart passes.
                // 0 is sent while track info is showing or being fetched.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAgeMillis = 1000L*60L*60L*24L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Load statically defined playlist from resource...
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This folder must match the one used in expandPlaylist, so both paths build
                // the same playlist identity.
                builder.folder = "Audio486280/playlist_4";
                builder = builder.fromResources(this,
                             R.array.Audio486280_track_files,
                             R.array.Audio486280_track_titles,
                             R.array.Audio486280_track_descriptions,
                             R.array.Audio486280_track_types);
                // These settings mirror expandPlaylist: same folder, automatic load mode, current
                // shuffle and repeat, and the class name as id.
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // Installs the adapter and restores the scroll position. Any auto-play waits in
                // refreshAdapter until the service is bound.
                refreshAdapter();
            }
        }
        else
        {
            // Playlist manager service can load cached playlist from storage...

            if (savedInstanceState == null)
            {
                // First run...
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio486280_track_types,
                                                           R.array.Audio486280_track_files);
                // On recreation needRefresh keeps its restored value, and only a first run
                // recomputes it.
                needRefresh = playlistExpandable;
            }

            // If the manager is still expanding, the spinner is shown, or remembered until the menu
            // exists.
            if (Audio486280_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdHelper fills the content ad slot, and onDelayedAdLoad repeats this call later.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarColors to take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means take the toolbar theme's primary text color, and any other value is used
     * as is, so opaque white (0xFFFFFFFF, which is -1) can never be passed through. Without a
     * toolbar theme activeColor keeps its previous value and inactiveColor equals it.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int theme_id = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (theme_id != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme_id));
        }
        else
            activeColor = color;

        inactiveColor = activeColor;
        int theme_id = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (theme_id != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme_id), activeColor);

        // Playback buttons, title and times get activeColor. Shuffle and repeat get inactiveColor
        // here and are repainted per mode by updateShuffleIcon and updateRepeatIcon.
        ImageView btnImage = (ImageView)findViewById(R.id.play);
        if (btnImage != null)
            btnImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnImage = (ImageView)findViewById(R.id.pause);
        if (btnImage != null)
            btnImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);
        btnImage = (ImageView)findViewById(R.id.prev);
        if (btnImage != null)
            btnImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnImage = (ImageView)findViewById(R.id.next);
        if (btnImage != null)
            btnImage.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btnImage != null)
            btnImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        btnImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnImage != null)
            btnImage.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color)
    {
        // swatch -1 means no swatch, so only the text and icon colors are updated.
        if (swatch != -1)
        {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(color);
    }

    /**
     * Returns "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Skipped while a bind is already connected or in flight. BIND_AUTO_CREATE creates the
        // service if needed, and the START action and player type 0 travel in the bind intent.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.quavanor.rita.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // These receivers are local to this process through LocalBroadcastManager and are only
        // registered while their field is null.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.quavanor.rita.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistLoadedFilter = new IntentFilter("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
        }

        // On a first start audioService is still null here, so the controls show their idle state
        // until onServiceConnected calls this again.
        updatePlayerControls();

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. An EXPANDED status re-runs the expansion, a SAVED
        // status reloads the saved file with a one-day max age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio486280_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving the top row here lets the next refreshAdapter scroll back to it.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        // Order of steps: save the list, cancel the cache task, unbind, unregister the receivers,
        // then drop cached views and the spinner.
        super.onStop();

        // The list is not saved again while the manager is still saving or expanding it.
        if (playlistExpandable && !Audio486280_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background pass, and the task also checks isCancelled
            // between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, since bindService has already registered
        // the connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister for receiving broadcasts...
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start by setTrackTitle and
        // updatePlayerControls. progressUpdater stops rescheduling itself while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressPending, so no spinner request survives the stop.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled and the service reference dropped before the base class
        // tears the activity down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change, and cleared in onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only when present, which requires AudioItem to be Parcelable.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while it is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The status text lets onCreate restore the title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The shared playlist carries the builder settings, with the same folder as onCreate,
     * before the manager is started. The manager saves the expanded list itself, so the spinner is
     * shown until PLAYLIST_EXPANDED or an error.
     */
    private void expandPlaylist()
    {
        Intent svcIntent = new Intent("com.quavanor.rita.Audio486280.PlaylistManager.action.EXPAND", null,
                                      getApplicationContext(), Audio486280_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio486280/playlist_4";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio486280_PlaylistManager.setSharedPlaylist(builder.build());

        // The resource ids are sent instead of the arrays, so the manager reads the arrays itself.
        // The file name matches loadPlaylist, savePlaylist and the download-and-play load intent.
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                           R.array.Audio486280_track_files);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                           R.array.Audio486280_track_titles);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           R.array.Audio486280_track_descriptions);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                           R.array.Audio486280_track_types);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486280_playlist.json");
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        showRefreshAction();
    }

    private void refreshAdapter()
    {
        // Returns early when onCreate has not set up the list yet.
        if (recyclerView == null)
            return;

        // do not use setAdapter if an adapter is already set. Instead, display the data already
        // in the adapter...
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                      this,
                                                      this,
                                                      playlist,
                                                      R.layout.audio_list_row_audio486280));
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        // The saved top row is applied after the adapter has its data.
        restoreListPosition();

        // If requested to play a specific track do it now and return...
        if (playlist != null)
        {
            // Without a service the auto-play request is kept, and onServiceConnected handles it
            // later.
            AudioService svc = audioService;
            if (svc == null)
                return;

            // Auto play starts only if the service is stopped, or is paused on another playlist.
            // The request is consumed either way.
            if (autoPlayIndex >= 0)
            {
                // For example, with the service paused on this same list nothing plays and
                // autoPlayIndex still returns to -1, while with the service stopped the requested
                // track starts.
                boolean sameList = playlist.isSamePlaylist(svc.getPlaylist());
                if (svc.isStopped() || (svc.isPaused() && !sameList))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(svc.getPlaylist());
                if (svc.isStopped() || (svc.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }

    }

    @Override
    public final void onTrackClicked(int currentIndex)
    {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (currentIndex < 0)
            return;

        playTrack(currentIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity's list to the index, then, when a service exists and the adapter has an
     * item there, hands the list to the service and sends a PLAY intent. Without a service only
     * the index changes.
     */
    private void playTrack(int currentIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(currentIndex);

        // The item is read through the adapter, which shares the activity's list after
        // refreshAdapter or onServiceConnected.
        PlaylistAdapter playlistAdapter =
                                   (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(currentIndex) :
                                                   null;
        if (item != null)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                // The service gets this list with auto-resume off, then a PLAY intent with the
                // track index. If not yet bound, the same intent is used to bind.
                svc.setPlaylist(playlist);
                svc.savedPosition = 0;
                svc.setAutoResume(false);
                Intent intent = new Intent(svc.getPlayAction(),
                                           null, Audio486280.this,
                                           svc.getClass());
                intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", currentIndex);
                startService(intent);

                // The title view is looked up again on the next setTrackTitle.
                trackTitleView = null;
                // Binding with the play intent marks serviceBinding so onStart does not bind
                // again. When already bound, the controls refresh at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerControls();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Private named file holding REPEAT_MODE and PLAYLIST_MODE as enum constant names.
        return getSharedPreferences("com.quavanor.rita.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity's list, repaints the icon, then stores it
     * so the next getRepeatMode returns it. The menu paths pass a null message and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        AudioService svc = audioService;
        if (svc != null)
            svc.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The activity's list is reshuffled when SHUFFLE is chosen. The service's list is shuffled as
     * well unless hasSameTrackOrder reports that it already matches the activity's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ?
                                 audioService.getPlaylist()
                               : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !svcPlaylist.hasSameTrackOrder(playlist)))
                svcPlaylist.shuffle();
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference comes first, and the playlist or service is consulted only if no
        // preferences object is returned. A missing key already reads as OFF, so a list built with
        // another mode does not override it.
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode, with a missing key reading as SEQUENTIAL.
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // constant. setRepeatMode writes mode.name(), which round-trips.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String listMode = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule for PLAYLIST_MODE: setShuffleMode stores mode.name(), and any other text
            // makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(listMode);
        }
        return mode;
    }

    /**
     * The list position lives in the activity's own preferences, while the modes live in the
     * shared "com.quavanor.rita.AudioActivity" file.
     */
    private void restoreListPosition()
    {
        // 0 is the default when nothing was saved, so a first visit starts at the top.
        int topIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(topIndex);
        }
    }

    private void saveListPosition()
    {
        // Stores the first fully visible row, plus the list's player state and current index.
        LinearLayoutManager lm = layoutManager;
        if (lm != null)
        {
            int first = lm.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) appears when no row is fully visible, for instance with an empty
            // list, and 0 is stored instead. Example: row 3 half shown and row 4 shown whole gives
            // 4.
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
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

        // The share item becomes an always-shown action with its own icon when allowShareAction is
        // set, and is removed otherwise.
        if (allowShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is captured so showRefreshAction can attach the spinner, and a spinner
        // requested before the menu existed is shown now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens, checking the submenu entries that match the current
        // modes. Example: repeat ONE_TRACK checks repeat_mode_single, while OFF and any other
        // value check repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem subItem = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    submenuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    submenuId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem submenuItem = subMenu.findItem(submenuId);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
        case R.id.goto_current_track:
            // isPlayingCurrentPlaylist is true only with a non-null service, so hasCurrentTrack is
            // only called on a non-null reference.
            if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack())
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share:
            {
                // Message order: listening_to with the now-playing text (skipped when it is empty
                // or the no_track placeholder), then a space and the uri for a remote item.
                // Example: text T and remote uri U give listening_to(T), a space, then U. With no
                // track in the service the activity's current item is used, and an empty result
                // falls back to the app name.
                AudioService svc = audioService;
                StringBuilder shareMessageBuilder = new StringBuilder();
                if (svc != null && svc.hasCurrentTrack())
                {
                    String statusText = svc.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                        !statusText.equals(getString(R.string.no_track)))
                        shareMessageBuilder.append(getString(R.string.listening_to,
                                                             statusText));
                    AudioItem nowPlaying = svc.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote())
                    {
                        if (shareMessageBuilder.length() > 0)
                            shareMessageBuilder.append(" ");
                        shareMessageBuilder.append(nowPlaying.uri);
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    shareMessageBuilder.append(getShareText(playlist.getCurrentItem()));
                }

                String shareMessage = shareMessageBuilder.length() == 0 ?
                                                           getString(R.string.listening_to,
                                                                     AppUtils.getAppName(this,
                                                                                          appNameResId)) :
                                                           shareMessageBuilder.toString();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
            }
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        // Shuffle entries leave handled false, so the base class also receives the item after the
        // mode changes.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:
        {
            // Without a playlist a repeat entry changes nothing and falls through to the base
            // class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }

        case R.id.repeat_mode_off:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, Audio486280.this,
                                           audioService.getClass());
                startService(intent);
            }
            // Stop counts as handled even when no service is bound.
            handled = true;
            break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares playlists only: a stopped or paused service that still holds this list yields
        // true, and a missing service or list yields false.
        boolean playing = false;
        AudioService svc = audioService;
        if (svc != null && playlist != null)
            playing = playlist.isSamePlaylist(svc.getPlaylist());

        return playing;
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // Each entry's item id is the track index, and its group id is the action
        // onContextItemSelected dispatches on: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio as well as its flag.
        if (allowRingtone && hasPhoneRadio())
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (allowNotificationSound)
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound)
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (allowShare)
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index, and -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch(item.getGroupId())
        {
        case 6:
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null)
                {
                    // The item is kept in pendingItem and dialog 3 is shown, whose onPrepareDialog
                    // starts the lookup.
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            break;
        }

        case 1:
        {
            // Groups 1 to 3 share one flow. With settings write access the storage permission is
            // requested next. Without it the write-settings screen is offered first, and
            // onActivityResult resumes with the same group and index.
            if (allowRingtone)
            {
                if (canWriteSettings())
                    requestWriteStoragePermission(1, index);
                else
                    requestWriteSettingsPermission(1, index);
            }
            break;
        }

        case 2:
        {
            if (allowNotificationSound)
            {
                if (canWriteSettings())
                    requestWriteStoragePermission(2, index);
                else
                    requestWriteSettingsPermission(2, index);
            }
            break;
        }

        case 3:
        {
            if (allowAlarmSound)
            {
                if (canWriteSettings())
                    requestWriteStoragePermission(3, index);
                else
                    requestWriteSettingsPermission(3, index);
            }
            break;
        }

        case 4:
        {
            if (allowShare)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem itemToShare = playlist.getItem(index);
                    if (itemToShare != null)
                    {
                        // getShareText returns "" when the item has neither title nor uri, and the
                        // app-name message replaces it.
                        String shareText = getShareText(itemToShare);
                        String shareMessage = shareText.length() == 0 ?
                                           getString(R.string.listening_to,
                                                     AppUtils.getAppName(this,
                                                                          appNameResId)) :
                                           shareText;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
            }
            break;
        }

        case 11: // Download and play...
            {
                // The PLAY intent for the service is wrapped in a PendingIntent and handed to the
                // cache service with the download request. It carries the playlist id, the
                // manager's action prefix and a second PendingIntent that loads the saved playlist
                // file. Live streams and items that cannot be downloaded are skipped.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null &&
                        trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents for different downloads are not matched to each other and their
                        // extras stay apart.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent serviceIntent = new Intent("com.quavanor.rita.audio.action.PLAY", null,
                                                          this,
                                                          AudioService.class);
                        serviceIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID", currentPlaylist.id);
                        serviceIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                               Audio486280_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            serviceIntent.putExtra("com.quavanor.rita.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio486280_PlaylistManager.createLoadIntent(this,
                                                                                          "Audio486280_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                                                                   IdGenerator.nextId(),
                                                                                   loadIntent,
                                                                                   0);
                        serviceIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT",
                                               pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                                                                   serviceIntent, 0);
                        if (pendingPlayIntent!= null)
                        {
                            // With the cache service bound the call is direct. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService with the
                            // same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                Intent svcIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                                              null, getApplicationContext(),
                                                              AudioCacheService.class);
                                svcIntent.putExtra("com.quavanor.rita.extra.FROM_URI", trackItem.uri);
                                svcIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(svcIntent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12: // Cache on disk...
            {
                // Same checks as download-and-play, but the download is started without autoplay.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null &&
                        trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.uri);
                        }
                        else
                        {
                            Intent svcIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                                          null, getApplicationContext(),
                                                          AudioCacheService.class);
                            svcIntent.putExtra("com.quavanor.rita.extra.FROM_URI", trackItem.uri);
                            svcIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
            }
            break;

        case 13: // Cancel download...
            {
                // Acts only when the cache service is bound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
            }
            break;

        case 14: // Play...
            {
                // Groups 14 and 15 both start the chosen track through playTrack.
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;
        case 15:
            {
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

        case 16: // Pause...
            {
                AudioService svc = audioService;
                // Pause and stop act only on the track the service is currently on in this list.
                // savedPosition 0 and auto-resume off are set before the intent.
                if (svc != null && playlist != null &&
                    playlist.isSamePlaylist(svc.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    svc.savedPosition = 0;
                    svc.setAutoResume(false);
                    Intent intent = new Intent(svc.getPauseAction(),
                                               null, Audio486280.this,
                                               svc.getClass());
                    startService(intent);
                }
            }
            break;

        case 17: // Stop...
            {
                AudioService svc = audioService;
                if (svc != null && playlist != null &&
                    playlist.isSamePlaylist(svc.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    svc.savedPosition = 0;
                    svc.setAutoResume(false);
                    Intent intent = new Intent(svc.getStopAction(),
                                               null, Audio486280.this,
                                               svc.getClass());
                    startService(intent);
                }
            }
            break;

        case 18: // Restart...
            {
                AudioService svc = audioService;
                boolean repaint = false;
                // The current track seeks to 0 and has its cache progress reset. Another track
                // only has its cache progress reset, which needs the cache service. Rows repaint
                // only when something changed.
                if (svc != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(svc.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        svc.savedPosition = 0;
                        svc.setAutoResume(false);
                        svc.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        repaint = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        repaint = true;
                    }

                    if (repaint)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete...
            {
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        // Deletes the cached copy directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(trackItem.uri);
                        }
                        else
                        {
                            Intent svcIntent = new Intent("com.quavanor.rita.AudioCache.action.DELETE",
                                                          null, getApplicationContext(),
                                                          AudioCacheService.class);
                            svcIntent.putExtra("com.quavanor.rita.extra.FROM_URI", trackItem.uri);
                            startService(svcIntent);
                        }
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }

    private void requestWriteStoragePermission(int code, int trackIndex)
    {
        // Stores group and index first so the rationale dialog and onRequestPermissionsResult can
        // reach them. With the permission already held the sound is set at once and the pending
        // pair cleared. Example: group 2 and index 5 with the permission held call
        // setAsRingtone(5, TYPE_NOTIFICATION).
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        // Both dialog buttons share this handler, which tells them apart by which.
                        // Anything but the positive button clears the pending pair.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The group is used as the request code, so the result comes back to
                            // onRequestPermissionsResult as 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio486280.this,
                                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                              pendingPermissionCode);
                            break;

                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Back or a touch outside clears the pending pair, just like the negative
                        // button.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     buttonHandler, cancelHandler);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  code);
            }
        }
        else
        {
            switch (code)
            {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener buttonHandler,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and the cancel listener covers a dismissal without a
        // button.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, buttonHandler)
            .setNegativeButton(android.R.string.cancel, buttonHandler)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 map to ringtone, notification and alarm, and the track comes from
        // pendingTrackIndex stored before the request. The pending pair is cleared afterwards for
        // every code, including those passed to the base class.
        switch (requestCode)
        {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        }

        case 2:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        }

        case 3:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int code, int trackIndex)
    {
        // Unlike the storage path, this always shows the explanation dialog first. Its positive
        // button opens the system write-settings screen for this package with request code 50.
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI must name this app's package so the screen shows this app's
                    // setting.
                    intent.setData(Uri.parse("package:com.quavanor.rita"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             buttonHandler, cancelHandler);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) the settings write permission is granted at install time, so true is
        // returned.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                                                    Settings.System.canWrite(this) :
                                                    true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clears the task and pending item at once, then posts the UI work to the main-thread
        // handler: dialog 3 is removed, the info fields are filled and dialog 2 is shown.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // The empty instance is compared by reference, so only that exact object
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes item title, two separators,
                        // then song title. For example "Radio" and "Tune" with a newline separator
                        // give "Radio\n\nTune".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator +
                            info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder builder = new StringBuilder();

                        // Five lines joined by the line separator: server status (online when
                        // serverStatus is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        builder.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online :
                                                                      R.string.metadata_status_offline));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_current_listeners,
                                                  info.currentListeners, info.uniqueListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                                  info.peakListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_max_listeners,
                                                  info.maxListeners));
                        builder.append(separator);
                        builder.append(getString(R.string.metadata_bitrate,
                                                  info.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These fields get no value here and are cleared, so their sections are
                    // hidden. The description comes from the item, and the scroll restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    private boolean isDifferentFromLastHtml(String uri)
    {
        // True only for a non-null uri that differs from lastBadHtml. A null lastBadHtml makes
        // every non-null uri differ, and a null uri gives false.
        boolean differentFromLast = false;
        if (uri != null && !uri.equals(lastBadHtml))
            differentFromLast = true;
        return differentFromLast;
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending item.
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        pendingItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog, while
        // onPrepareDialog fills them each time showDialog runs.
        Dialog dialog = null;
        switch (id)
        {
        case 2:
            // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the dialog either way clears the flag, so it is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
            .create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // a fresh one. With no task running, the cancel only dismisses the dialog.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Each section is shown when its text is non-empty and fully hidden otherwise, heading
            // and divider included. The title alone falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView cannot reach the saved
                        // offset before its new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;

        case 3:
            // Live streams are looked up unless the address equals lastBadHtml, in which case
            // dialog 2 opens at once with empty info. With no pending item an error notifier is
            // posted instead of a lookup.
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                final String contentAddress = item.uri;
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(contentAddress))
                    {
                        pendingItem = item;

                        TrackInfoLookupListener infoCallback = new TrackInfoLookupListener(this, item);

                        LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(infoCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(contentAddress);
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    pendingItem = item;

                    TrackInfoLoadCallback infoCallback = new TrackInfoLoadCallback(this, item);
                    // Asset items are opened from the app's assets under the playlist folder, and
                    // other items are fetched by address in a StreamInfoTask.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String infoAddress = contentAddress;
                            // Without a playlist the fixed folder is used. Example: folder
                            // Audio486280/playlist_4 and address a.mp3 give
                            // Audio486280/playlist_4/a.mp3, while an empty folder leaves the
                            // address as is.
                            String folder = playlist != null ? playlist.folder : "Audio486280/playlist_4";
                            if (folder != null && !"".equals(folder))
                                infoAddress = folder + "/" + contentAddress;
                            // openFd throws, for example, for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor assetDescription = getAssets().openFd(infoAddress);
                            assetTask.execute(assetDescription);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned. The dialog is
                            // replaced in a posted step, after the current prepare has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new TrackInfoFallback(this, item));
                            return;
                        }
                    }
                    else
                    {
                        StreamInfoTask httpTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = httpTask;
                        httpTask.execute(contentAddress);
                    }
                }
            }
            else if (handler != null)
                handler.post(new TrackInfoErrorNotifier(this));
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen. With access now granted the storage step
        // continues with the stored group and index, and otherwise the pending pair is cleared.
        // The base class always sees the result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    requestWriteStoragePermission(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneRadio()
    {
        // Defaults to true when no TelephonyManager is returned, and only PHONE_TYPE_NONE counts
        // as no radio.
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhone;
    }

    private void setAsRingtone(int index, int ringtoneType)
    {
        // Checks in order: mounted storage, a playlist, a valid item, not a live stream, and a
        // phone radio for the ringtone type, with a toast for each failure. SetRingtoneService
        // then receives the item, the playlist folder and the type, and onStart registers for its
        // RINGTONE_SET and ERROR broadcasts.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                   getRingtoneTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM",  item);
                intent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        // Every caller in this class passes one of the three RingtoneManager types, and any other
        // value throws.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only media, reported as MEDIA_MOUNTED_READ_ONLY, is
        // treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Metadata is added after the title, for example title "T", artist "A" and year "Y" give "T
     * (A, Y)". A URL follows after a space, and a non-empty result is wrapped in listening_to.
     */
    private String getShareText(AudioItem itemToShare)
    {
        // Without a title only the uri is used, and an item with neither gives "", which callers
        // replace with the app-name message. Example: title T with album B and year Y but no
        // artist gives T (B, Y), and a remote item then appends a space and its uri.
        String shareText = "";
        if (itemToShare != null)
        {
            String itemTitle = itemToShare.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = itemToShare.artist;
                String album = itemToShare.album;
                String year = itemToShare.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(itemTitle).append(" (");
                    if (hasArtist)
                    {
                        builder.append(artist);

                        if (hasAlbum)
                            builder.append(", ").append(album);

                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasAlbum)
                    {
                        builder.append(album);
                        if (hasYear)
                            builder.append(", ").append(year);
                    }
                    else if (hasYear)
                        builder.append(year);
                    builder.append(")");
                    itemTitle = builder.toString();
                }
                shareText = itemToShare.isRemote() ?
                                   (itemTitle.length() > 0 ?
                                        itemTitle + " " :
                                        itemTitle) + itemToShare.uri :
                                   itemTitle;
            }
            else
            {
                String url = null;
                if (itemToShare.uri != null && itemToShare.uri.length() > 0)
                    url = itemToShare.uri;
                shareText = url != null ? url : "";
            }
        }
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play gives the service the activity's list and its current index, or 0 with no list.
        // Unlike playTrack, it leaves auto-resume as it is.
        if (id == R.id.play)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                svc.setPlaylist(playlist);
                svc.savedPosition = 0;
                Intent intent = new Intent(svc.getPlayAction(),
                                            null, Audio486280.this,
                                            svc.getClass());
                intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                Intent intent = new Intent(svc.getPauseAction(),
                                           null, Audio486280.this,
                                           svc.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                Intent intent = new Intent(svc.getStopAction(),
                                           null, Audio486280.this,
                                           svc.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // With the service on this list the move is sent to it. Otherwise only the activity's
            // cursor moves and the rows repaint, without playing anything.
            if (isPlayingCurrentPlaylist())
            {
                AudioService svc = audioService;
                Intent intent = new Intent(svc.getPreviousAction(),
                                           null, Audio486280.this,
                                           svc.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                AudioService svc = audioService;
                Intent intent = new Intent(svc.getNextAction(),
                                           null, Audio486280.this,
                                           svc.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE and any other mode back to SEQUENTIAL, with a toast
            // naming the new state.
            Playlist.ShuffleMode listMode = getShuffleMode();
            if (listMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycle through repeat modes: OFF - > ONE_TRACK - > ALL_TRACKS - > OFF - ...
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    private void showRefreshAction()
    {
        // Puts the refresh_progress spinner on the refresh item when the menu exists. Otherwise
        // the request is remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    private void hideRefreshAction()
    {
        // Removes the spinner and drops any remembered request.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressPending = false;
    }

    private void updatePlayerControls()
    {
        // Looks the seek bar up again on every call and returns early without it, leaving every
        // other control as it was. Full controls appear only when the service plays this list, and
        // otherwise everything resets to the idle state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Enable seekbar if this activity was used to start playing...
        AudioService svc = audioService;
        if (svc != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (svc.hasCurrentTrack())
            {
                // The duration becomes the seek bar maximum, so progress uses the same units the
                // service reports positions in.
                seekBar.setMax(svc.getDuration());

                // The title is replaced only when no view is cached yet, no status exists or the
                // status is the no_track placeholder, so an error or other text stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(svc.getNowPlayingText());

                int position = svc.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = svc.getDuration();
                if (totalTime != -1)
                    setTotalTime(TimeFormatter.format(totalTime));
                else
                    setTotalTime("0:00");

                // Each call while playing posts another progressUpdater run.
                if (svc.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // A fresh listener is installed on each call. It seeks only for user moves and only
            // while this list is playing, but always updates the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            setPlayButtonsVisible(svc.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // The blink is stopped and the rows repaint, so they redraw with the idle state.
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private boolean isCachedFile(String path)
    {
        // Also called from the cache task's worker thread. False for a null or empty name or
        // without the cache service, and otherwise checks the file on disk.
        return audioCacheService != null && path != null && path.length() > 0 &&
               new File(audioCacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the service, keeping the current track in step
    // with the one the service is playing...
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Acts only with a service and a list, and a service without a list simply receives the
        // new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.checkState();
                // Callers assign the new list to playlist first, so this compares the service's
                // list with the new one. An unrelated list stays in the service and the method
                // returns without handing anything over.
                if (!svcPlaylist.equals(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's current index is kept when its item still matches the playing
                    // item. Otherwise the new list is searched by item, then by uri. Example:
                    // index 3 whose item differs from the playing one, found at 7 in the new list,
                    // makes 7 current.
                    int sameIndex = svcPlaylist.getCurrentIndex();
                    if (sameIndex == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(sameIndex),
                                              audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            sameIndex = newPlaylist.indexOfItem(currentAudioItem);
                            if (sameIndex == -1)
                                sameIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                        else
                            sameIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(sameIndex))
                        newPlaylist.setCurrentIndex(sameIndex);
                }
                // The new list takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.savedPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not on this list.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                AudioService svc = audioService;
                // The STATE extra must hold the exact name of an AudioService.PlaybackState constant. Any
                // other value, or a missing one, makes valueOf throw.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
                switch (serviceState)
                {
                // Preparing shows the pause button and resets progress, Playing refreshes all
                // controls, Paused shows play and starts the blink, and Stopped resets progress
                // and clears a real title to empty text. The list rows repaint after each state.
                case Preparing:
                    if (svc != null)
                        setTrackTitle(svc.getNowPlayingText());
                    setPlayButtonsVisible(true);
                    stopTimeBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlayerControls();
                    setPlayButtonsVisible(true);
                    stopTimeBlink();
                    break;
                case Paused:
                    setPlayButtonsVisible(false);
                    if (timeBlinker != null)
                        timeBlinker.start();
                    break;
                case Stopped:
                    // The seek bar may have been dropped in onStop, so it is looked up again.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    setPlayButtonsVisible(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position reads as 0.
                    int seekPosition = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A stopped service
                // with a real title showing gets empty text instead.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                {
                    AudioService svc = audioService;
                    if (svc != null && svc.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quavanor.rita.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                AudioService svc = audioService;
                // isAlreadyPlaying is computed against the old list before the swap. It is true
                // when the service has no list or holds the same one.
                boolean isAlreadyPlaying = false;
                if (svc != null)
                {
                    Playlist svcPlaylist = svc.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))
                        isAlreadyPlaying = true;
                }
                // Modes are read before the swap and put onto the loaded list, so the list read
                // from storage cannot change them.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist thePlaylist = Audio486280_PlaylistManager.getSharedPlaylist();
                if (thePlaylist != null)
                {
                    playlist = thePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    // The service is handed the list again only when it had no list or held the
                    // same one.
                    if (isAlreadyPlaying && svc != null)
                    {
                        svc.setPlaylist(playlist);
                        svc.savedPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }
            else if ("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                AudioService svc = audioService;
                // Same steps as PLAYLIST_LOADED except the save, since EXPAND was sent with
                // SAVE_AFTER_EXPANDING. The spinner is hidden even when no shared list is
                // available.
                boolean isAlreadyPlaying = false;
                if (svc != null)
                {
                    Playlist svcPlaylist = svc.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))
                        isAlreadyPlaying = true;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                final Playlist thePlaylist = Audio486280_PlaylistManager.getSharedPlaylist();
                if (thePlaylist != null)
                {
                    playlist = thePlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAlreadyPlaying && svc != null)
                    {
                        svc.setPlaylist(playlist);
                        svc.savedPosition = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.quavanor.rita.Audio486280.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        // Fall through...
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action))
            {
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

    private void showToast(String msg)
    {
        // Creates the toast lazily with empty text and short duration, then only swaps its text.
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setPlayButtonsVisible(boolean playerPlaying)
    {
        // Play and pause are mutually exclusive. Pause shows only when the caller says playing and
        // the service is on this list, so a service playing another list leaves play visible.
        playerPlaying = playerPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playerPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playerPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SHUFFLE only retints the current drawable, while SEQUENTIAL and any other value
            // reset the drawable and use inactiveColor.
            switch (mode)
            {
            case SEQUENTIAL:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // ONE_TRACK swaps in the repeat-one drawable, while ALL_TRACKS keeps the plain
            // drawable and differs from OFF only by its tint. An ImageView holds one color filter,
            // so ALL_TRACKS ends up with activeColor in SRC_IN mode.
            switch (mode)
            {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setTotalTime(String value)
    {
        // The time and title setters look their view up once and then reuse it, and onStop clears
        // trackTitleView so it is found again.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    private void setCurrentTime(String value)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTrackTitle(String value)
    {
        // statusText is updated even when no title view exists, so it is still saved and compared.
        statusText = value;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    private void stopTimeBlink()
    {
        // Needs both objects. The text is forced visible, so stopping during the hidden phase does
        // not leave it blank.
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved file no older than maxAgeMillis.
        // PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the shared list and
        // PLAYLIST_NOT_LOADED by calling expandPlaylist.
        Intent svcIntent = new Intent("com.quavanor.rita.Audio486280.PlaylistManager.action.LOAD", null,
                                      this, Audio486280_PlaylistManager.class);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486280_playlist.json");
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    private void savePlaylist()
    {
        Intent svcIntent = new Intent("com.quavanor.rita.Audio486280.PlaylistManager.action.SAVE", null,
                                      this, Audio486280_PlaylistManager.class);
        svcIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486280_playlist.json");
        // The shared slot is filled before startService, so the manager has the current list when
        // the SAVE intent arrives.
        Audio486280_PlaylistManager.setSharedPlaylist(playlist);
        startService(svcIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * doInBackground runs on a worker thread and reads owner's playlist and services, so owner
     * must be set before execute. onPostExecute repaints rows on the main thread only when
     * something changed and the task was not cancelled.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio486280 owner;

        @Override
        protected final void onPostExecute(Object res)
        {
            // The result is always the Boolean returned by doInBackground.
            Boolean dataChanged = (Boolean)res;
            if (!isCancelled() && dataChanged)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataChanged = false;
            AudioCacheService cacheSvc = null;
            if (owner.playlist != null &&
                (cacheSvc = owner.audioCacheService) != null)
            {
                boolean isCacheEnabled = CacheSettings.isOfflineCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, playing states are reconciled too, while without one only the
                // download flags are checked.
                if (owner.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist =
                        owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service is on another
                    // list.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                                            ? owner.audioService.getCurrentItem()
                                            : AudioItem.empty();
                    boolean isCurrentItem = false;
                    String songUrl;
                    int count = owner.playlist.size();
                    // The update clause resets isCurrentItem for each item, and the loop stops
                    // early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i, isCurrentItem = false)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        songUrl = item.uri;
                        isCurrentItem = item.isSameItem(currentItem);
                        // An item without a cache entry only gets a state when it is the current
                        // one and the service is playing or paused. Otherwise it is skipped.
                        if (!cacheSvc.hasEntry(songUrl))
                        {
                            if (isPlayingCurrentPlaylist && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        cacheSvc.setState(songUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheSvc.setState(songUrl, CacheItem.CacheState.PLAYING);
                                }
                                else if (owner.audioService.isPaused())
                                    cacheSvc.setState(songUrl, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                dataChanged = true;
                            }
                            continue;
                        }
                        CacheItem info = cacheSvc.getItem(songUrl);
                        // A downloaded flag is dropped when caching is disabled or the file is
                        // gone. Example: caching disabled with the flag set gives setDownloaded
                        // false and a repaint.
                        if (info.downloaded)
                        {
                            boolean expectedNewState = isCacheEnabled && owner.isCachedFile(info.fileName);
                            if (!expectedNewState)
                            {
                                cacheSvc.setDownloaded(songUrl, false);
                                dataChanged = true;
                            }
                        }
                        else if (info.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean expectedNewState = isCacheEnabled && owner.isCachedFile(info.fileName);
                            if (expectedNewState)
                                cacheSvc.setDownloaded(songUrl, true);
                            else
                            	cacheSvc.setState(songUrl, CacheItem.CacheState.NONE);
                            dataChanged = true;
                        }
                        CacheItem.CacheState state = info.state;
                        // Queued items are downloaded when auto-download is on, skipping live
                        // streams and items that cannot be downloaded.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                cacheSvc.download(item.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            if (!isPlayingCurrentPlaylist || !isCurrentItem)
                            {
                                cacheSvc.setState(songUrl, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }


                        // The current item's state is set again from the service. When the service
                        // is neither playing nor paused, the item is skipped without setting the
                        // change flag.
                        if (isPlayingCurrentPlaylist && isCurrentItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                    cacheSvc.setState(songUrl, CacheItem.CacheState.STREAMING);
                                else
                                    cacheSvc.setState(songUrl, CacheItem.CacheState.PLAYING);
                            }
                            else if (owner.audioService.isPaused())
                                cacheSvc.setState(songUrl, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            dataChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the download flags are reconciled, by the same rules
                    // as above.
                    String songUrl;
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        songUrl = item.uri;
                        if (!cacheSvc.hasEntry(songUrl))
                            continue;
                        CacheItem info = cacheSvc.getItem(songUrl);
                        if (info.downloaded)
                        {
                            boolean expectedNewState = isCacheEnabled && owner.isCachedFile(info.fileName);
                            if (!expectedNewState)
                            {
                                cacheSvc.setDownloaded(songUrl, false);
                                dataChanged = true;
                            }
                        }
                        else if (info.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean expectedNewState = isCacheEnabled && owner.isCachedFile(info.fileName);
                            if (expectedNewState)
                                cacheSvc.setDownloaded(songUrl, true);
                            else
                            	cacheSvc.setState(songUrl, CacheItem.CacheState.NONE);
                            dataChanged = true;
                        }
                    }
                }
            }
            return dataChanged;
        }
    }
}
