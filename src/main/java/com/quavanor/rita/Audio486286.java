/*
 * Shows one audio playlist as a RecyclerView list with a play, pause and seek control bar, and
 * keeps that bar in step with a bound AudioService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by Audio486286_PlaylistManager. The
 * manager's local broadcasts replace the playlist field, which is then pushed to the service
 * through syncServicePlaylist. Clicks, options items and context menu items are mostly turned into
 * intents for AudioService or AudioCacheService, and AudioServiceReceiver turns the service's
 * state, position and title broadcasts back into UI changes. The service binding and the three
 * receivers are set up in onStart and torn down in onStop, and the repeat mode, shuffle mode and
 * list position are kept in SharedPreferences across launches.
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
 * Acts as View.OnClickListener for the control bar buttons and as both PlaylistAdapter callbacks,
 * for row clicks and for row context menus; refreshAdapter hands this activity to the adapter for
 * those roles.
 */
public class Audio486286 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop with
     * the other receivers; setAsSound is what starts that service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    /**
     * LocalBroadcastManager delivers to its receivers on the main thread, so this receiver can
     * touch views directly. Each recognised action is handled in its own block that ends in
     * return, so one broadcast drives at most one block.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless we're playing THIS playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing, so the service must always send a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // A new track is starting: the title comes straight from the service, and the
                    // bar is reset to zero before any position broadcast arrives.
                    // setPlayButtonsVisible(true) shows pause here, because the
                    // isPlayingThisPlaylist check above has already passed.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackUi re-reads duration and position from the service and
                    // restarts the one-second progressUpdater loop, which had stopped rescheduling
                    // itself while playback was not running.
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button again and makes the elapsed time blink through
                    // the blinker until a later state stops it.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;

                    // On stop the title is blanked, except when it already shows the no_track
                    // string, which is left visible. For example, a title of "Song A" becomes "",
                    // while no_track stays as it is.
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;

                }   // end switch()

                // Every row is rebound after any state change, so per-track indicators in the
                // adapter follow the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }

                return;
            }
            // The seek bar and the elapsed-time label both take the broadcast position, in the
            // same units as the getDuration value that updatePlaybackUi uses as the bar's max.
            if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }
            // A missing or empty text becomes no_track. A non-empty text that arrives while the
            // service is stopped is replaced by "" when the current title is something other than
            // no_track. Trace: stopped, title "Song A", broadcast "Song B" gives an empty title;
            // stopped, title no_track, broadcast "Song B" shows "Song B".
            if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.quavanor.rita.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            // A null message leaves the title unchanged; any other message replaces the track
            // title and is kept in statusText like any title.
            if ("com.quavanor.rita.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.quavanor.rita.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
                return;
            }

        }   // end onReceive()

    }   // end class AudioServiceReceiver

    /**
     * Applies results from Audio486286_PlaylistManager. The new playlist is read from the
     * manager's static current playlist, not from the intent, so the manager must set it before it
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true only when the service is bound and either has
                // no playlist or holds the same playlist per isSamePlaylist. When audioService is
                // null it is false, so the isSame block below never dereferences a null service.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap, and getRepeatMode and getShuffleMode prefer the stored
                // preferences, so the modes saved with the loaded list are overwritten by the
                // user's current choice.
                Playlist.RepeatMode lastRepeat = getRepeatMode();
                Playlist.ShuffleMode lastShuffle = getShuffleMode();

                Playlist newPlaylist = Audio486286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore user-selected repeat and shuffle modes.
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    // Runs before refreshAdapter so that the current index and playerState that
                    // syncServicePlaylist copies from the service are already on the new list when
                    // the rows are bound.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    // Only the load path saves here; expandPlaylist asks the manager to save after
                    // expanding, so the EXPANDED branch below does not repeat the save.
                    savePlaylistState();

                    // When the service was on this playlist or had none, it is handed the new
                    // object and its savedPosition is reset to 0, so the service and the activity
                    // hold the same instance.
                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    // updatePlaybackUi never starts the blink, so a service paused on this list
                    // gets it restarted in the next step.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

                return;
            }
            // The manager did not load the saved file for the LOAD request, which carried a max
            // age, so the playlist is rebuilt by expanding instead; expandPlaylist also starts the
            // refresh spinner.
            if ("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same hand-over as PLAYLIST_LOADED, minus the save, which the manager performs itself
            // because of SAVE_AFTER_EXPANDING, and minus the blink restart.
            if ("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode lastRepeat = getRepeatMode();
                Playlist.ShuffleMode lastShuffle = getShuffleMode();

                Playlist newPlaylist = Audio486286_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore user-selected repeat and shuffle modes.
                    playlist.repeatMode = lastRepeat;
                    playlist.shuffleMode = lastShuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (isSame)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }
                // Sits outside the null check, so the spinner started by expandPlaylist stops even
                // when the manager has no current playlist to hand over.
                stopRefreshAnimation();
                return;
            }

            if ("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText shadows the field of the same name; the title text kept in
                // the field is not touched by this branch.
                String statusText = intent.getStringExtra("com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist
                    // started; save and load errors change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }   // end class PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private static boolean firstLaunch = true;

    /**
     * The receivers are created and registered in onStart only while null, and onStop sets them
     * back to null after unregistering, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list of tracks. Several methods call getAdapter on it without a null check, so onCreate
     * must have assigned it before any of them runs.
     */
    protected RecyclerView recyclerView;

    /**
     * The view fields below are looked up lazily by their setters. onStop clears trackTitleView
     * and seekBar so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop unbinds it can
     * still refer to the last service instance; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStop unbinds when either is true, so a bind that never connected is still
     * released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only by cacheConnection. Each use checks it for null, and most download and delete
     * actions fall back to sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private CacheSyncTask cacheSyncTask;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isParentReachable(this, "material");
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio486286_activity_title);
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

    /**
     * Last toolbar swatch color, also applied as the control bar background.
     */
    private int swatchColor;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share actions use it for their fallback message.
     */
    int appNameResId = -1;

    /**
     * A color of -1 means no swatch, and the control bar keeps its layout background.
     * applyThemeColors still runs with textColor, and it treats -1 the same way, falling back to
     * the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            swatchColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // onCreate also loads the content ad into the same layout; this override repeats it when
        // the base class reports the delayed load.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName()
    {
        // "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Kept in a field so restoreListPosition, saveListPosition and the go-to-current-track menu
     * item can scroll or query it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until a playlist is built or loaded. For expandable playlists it stays null until the
     * manager's broadcast arrives, which is why most users of it check for null first.
     */
    private Playlist playlist;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The broadcast manager obtained next must exist before onStart registers the three
        // receivers, and onStop unregisters them through the same instance.
        super.onCreate(savedInstanceState);

        // Get LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio486286_activity_title);

        // Inflate the playback controls.
        ViewStub playbackControls = (ViewStub) findViewById(R.id.music_controls);
        // music_controls is a ViewStub in audio_main. After inflation the stub leaves the view
        // tree, so later lookups of R.id.music_controls find the inflated layout's view with that
        // id, if it has one, and not the stub.
        if (playbackControls != null)
        {
            playbackControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from the music_controls layout instead of
            // taking the stub's inflated id.
            playbackControls.setInflatedId(View.NO_ID);
            View inflatedView = playbackControls.inflate();
            if (inflatedView == null)
            {
                // Nothing was inflated, so hide the stub.
                playbackControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; setPlayButtonsVisible looks them up the
        // same way if they are still null.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat all send their clicks to onClick, which dispatches on the
        // view id.
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) b.setOnClickListener(this);

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) b.setOnClickListener(this);

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter contents, so changes to the
        // rows do not force a relayout of the whole view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; the field starts at -1.
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when a track info dialog was showing or a track info fetch was pending. It switches
        // the max age passed to loadPlaylistAsync below from one day to 0.
        boolean showTrackInfoPending = false;
        if (savedInstanceState != null)
        {
            // The chained assignment restores the showingTrackInfo field and seeds the local flag
            // in one step.
            showTrackInfoPending = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState. A renamed key
            // silently reads null, false or 0 instead.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Non-null only when a track info fetch was underway when the state was saved.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                showTrackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when the dialog was not showing, since onSaveInstanceState writes
            // this key only in that case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown before the service is bound, so the bar keeps its text
            // across a rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh menu item and its spinner, which
            // onCreateOptionsMenu reads later.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pre-process the intent.
        Intent intent = getIntent();
        // The intent is read only on a first creation, so a rotation does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no auto-play. The track is played by whichever runs first with both a bound
            // service and a playlist: refreshAdapter or onServiceConnected.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Get the playlist from the playlist manager class.
        needsPlaylistPlay = false;
        // When the manager is idle the playlist is built or loaded now; when it is busy, its
        // broadcast delivers the playlist once onStart has registered the receiver.
        if (!Audio486286_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability depends only on the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio486286_track_types, R.array.Audio486286_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu for expandable playlists.
                refreshPending = true;

                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms. With track info on screen or pending,
                // 0 is sent instead.
                long maxAge = showingTrackInfo || showTrackInfoPending ?
                        0 : DateUtils.DAY_IN_MILLIS;

                // playlist stays null until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to
                // PlaylistManagerReceiver.
                loadPlaylistAsync(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // Its folder string is the same one used for asset paths in onPrepareDialog and
                // passed on by setAsSound.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.folder = "Audio486286/playlist_7";
                Playlist.PlaylistBuilder builder = pb.fromResources(this,
                        R.array.Audio486286_track_files,
                        R.array.Audio486286_track_titles,
                        R.array.Audio486286_track_descriptions,
                        R.array.Audio486286_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // expandPlaylist uses the same id, the activity's class name, for its playlist.
                builder.id = getClass().getName();
                playlist = builder.build();

                // onStart binds only after onCreate and the binding is asynchronous, so on a first
                // creation audioService is normally still null here. In that case the auto-play in
                // refreshAdapter waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // A restored bundle already carries both flags, so they are recomputed only on a first
            // creation.
            if (savedInstanceState == null)
            {
                refreshPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio486286_track_types,
                                R.array.Audio486286_track_files);
            }

            // Anim the ActionItem if needed.
            if (Audio486286_PlaylistManager.isExpanding(this))
            {
                // On a new instance refreshItem is still null, so startRefreshAnimation only
                // records startProgressPending, which onCreateOptionsMenu acts on once the menu
                // exists.
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Get the rotation of the screen default display.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady calls it again later
        // with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Fallback tints used until applyThemeColors assigns theme or swatch colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int displayRotation = -1;

    /**
     * When swatchTextColor is -1 and the toolbar theme attribute resolves to 0, primaryColor keeps
     * its previous value. The secondary color is derived from the toolbar theme and the primary
     * color, or equals the primary color when there is no theme.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        // Use the text color from the Swatch if available, else the toolbar
        //  theme text color.
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = swatchTextColor;
        }

        secondaryColor = primaryColor;
        // A 0 result is treated as "no toolbar theme" here and above.
        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the secondary color; updateShuffleIcon and
        // updateRepeatIcon later switch the active mode to the primary color, reading these same
        // fields.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Order: the player type is refreshed, the service bind is started, the three receivers are
     * registered, then the bar is updated. This update uses whatever service reference is held;
     * onServiceConnected updates the bar again once the binding arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so onStop unbinds even if onServiceConnected never ran.
            serviceBinding = true;
            Intent intent = new Intent("com.quavanor.rita.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five AudioServiceReceiver actions, all in CATEGORY_DEFAULT.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavanor.rita.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // PLAYLIST_SAVED is in the filter, but PlaylistManagerReceiver has no branch for it,
            // so a save broadcast changes nothing.
            IntentFilter filter = new IntentFilter("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavanor.rita.Audio486286.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react to a restart. EXPANDED triggers a new expansion; SAVED
        // reloads the file with a one-day max age; any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.resetAdState();
            PlaylistStatus status = Audio486286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistAsync(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // The list position is written on each pause, so refreshAdapter can scroll back to it
        // after any rebuild or reload.
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Teardown order: save the playlist, cancel the cache sync task, unbind, unregister the
     * receivers, drop the cached views, stop the spinner. audioService itself is kept until
     * onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio486286_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistState();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing trackTitleView makes updatePlaybackUi rewrite the title from the service the
        // next time it runs with a current track, and clearing seekBar makes progressUpdater stop
        // rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressPending, so a recreated menu does not restart the spinner on
        // its own.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled before super.onDestroy so its result does not reach a
        // destroyed activity's dialogs.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is read from the live
     * dialog view only while the info dialog is showing; otherwise the key is absent and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so onCreate's null check tells whether one was
        // underway.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * State is restored in onCreate; this override adds nothing to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sequence: seed the manager's static current playlist with an empty list that has this
     * activity's folder, modes and id; send the resource array ids and file name in an EXPAND
     * intent; start the spinner. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quavanor.rita.Audio486286.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486286_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = "Audio486286/playlist_7";
        pb.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.id = getClass().getName();
        // The manager reads its current playlist rather than receiving one in the intent, so this
        // must be set before startService.
        Audio486286_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486286_track_files);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486286_track_titles);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486286_track_descriptions);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486286_track_types);

        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486286_playlist.json");
        // Makes the manager save the expanded list to Audio486286_playlist.json itself, which is
        // why the EXPANDED branch of the receiver does not save.
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Animate the refresh ActionItem.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only has its playlist replaced, so the list keeps
     * its adapter across reloads. The method then scrolls to the saved position and, with a bound
     * service and a playlist, carries out a pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null)
        {
            // The activity is passed three times; it implements both PlaylistAdapter callback
            // interfaces in addition to being the context.
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio486286);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has the new playlist, so the saved index refers to rows that now
        // exist.
        restoreListPosition();
        boolean shouldPlay = audioService != null && playlist != null;
        if (shouldPlay)
        {
            // The play condition reads as isStopped() || (isPaused() && !playlistMatches), since
            // && binds tighter. Trace: autoPlayTrack 3 with the service paused on this same
            // playlist does not play, yet the request is still cleared, so it fires at most once.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsPlaylistPlay = false;
            }
            else if (needsPlaylistPlay)
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistMatches)
                {
                    playTrack(0);
                }
                needsPlaylistPlay = false;
            }
        }
    }

    /**
     * Intent extra key holding the track index to play on launch.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    @Override
    public final void onTrackClicked(int trackIndex)
    {
        // Negative indices, such as a row without a position, are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is moved even when the adapter has no item for it or no service is set; in
     * those cases nothing else happens. Otherwise the service gets this playlist with
     * savedPosition 0 and auto-resume off, then a play intent carrying the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        PlaylistAdapter adapter = a != null ? (PlaylistAdapter) a : null;
        AudioItem newItem = adapter != null ? adapter.getItem(index) : null;
        if (newItem == null)
        {
            return;
        }
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);
            // The action string and target class both come from the service instance, so the
            // intent matches whatever service class is bound.
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.quavanor.rita.extra.TRACK_INDEX", index);
            startService(service);
            // Dropping the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            trackTitleView = null;
            // audioService can still be set after onStop has unbound, so serviceBound decides
            // whether to bind again. The play intent itself is reused for the bind.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private boolean needsPlaylistPlay;

    private SharedPreferences getAppPrefs()
    {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity's own getPreferences file, which holds the list position.
        return getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The service, the playlist and the icon are updated before the preference is saved. commit
     * writes synchronously on the calling thread, so the next getRepeatMode already sees the new
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        // Save the setting.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        // Show a toast to explain the change.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity playlist every time, even when it is already
     * shuffled. Choosing SEQUENTIAL only assigns the mode field and calls no method on either
     * playlist here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no activity playlist, or
                // when hasSameTrackOrder says it holds other tracks. A list with the same tracks is
                // not shuffled a second time for one change.
                if (playlist == null || !servicePlaylist.hasSameTrackOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);

        // Save the setting.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        // Show a toast to explain the change.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * loadRepeatMode falls back to OFF for a missing key and valueOf never returns null, so the
     * chain below runs only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat, a missing key gives SEQUENTIAL, so the playlist and service fallbacks run
     * only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name is not a current
            // RepeatMode constant, so renaming a constant breaks reading a value saved under the
            // old name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            // Shuffle mode is stored under the key PLAYLIST_MODE, not a shuffle-named key;
            // setShuffleMode writes the same key.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    // Restore the list position.
    private void restoreListPosition()
    {
        // Reads the index that saveListPosition wrote to this activity's own preferences file;
        // with no saved value it scrolls to 0, the top.
        int listIndex;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first completely visible row is saved. NO_POSITION, which is -1, is returned
            // when no row is fully visible, for example on an empty list, and is stored as 0.
            int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            listPos = listPos != RecyclerView.NO_POSITION ? listPos : 0;

            // Save the list position and player state.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", listPos);
                    // Also records the playlist's playerState name and current index alongside the
                    // list position.
                    if (playlist != null)
                    {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu from XML.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Which share item variant appears depends on shareActionEnabled; when it is false the
        // item is removed from the menu.
        if (shareActionEnabled)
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
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while refreshPending is set. A spinner requested before
        // the menu existed, recorded as startProgressPending, starts now that refreshItem is
        // known.
        if (refreshPending)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Clearing refreshItem makes later startRefreshAnimation calls only record the pending
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the radio item for Shuffle mode.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                item = shuffleMenu.findItem(shuffleItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Check the radio item for Repeat mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId;
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
        switch (repeatMode)
        {
            case ONE_TRACK:
                repeatItemId = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                repeatItemId = R.id.repeat_mode_all;
                break;
            default:
                repeatItemId = R.id.repeat_mode_off;
                break;
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                item = repeatMenu.findItem(repeatItemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled here, including both shuffle items, also reach
        // super.onOptionsItemSelected through the return below.
        boolean handled = false;

        // Handle item selection.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // isPlayingThisPlaylist guarantees a non-null audioService before hasCurrentTrack
                // is called, thanks to && short-circuiting.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // With no playlist, the repeat items change nothing and fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The list position is saved first, so refreshAdapter scrolls back to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
            {
                // Save the list position.
                saveListPosition();

                // Get a new playlist and save it.
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }

            break;

            case R.id.share:
            {
                // Get a description of the track, if possible.
                String shareMessage = "";
                // The service's track is preferred: "listening to" plus the now-playing text,
                // unless it is empty or no_track, then a space and the item's URI when the item is
                // remote. Without a current service track, the activity's current item is
                // described through describeTrack.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
                else
                {
                    // A current index of -1 means the activity playlist has no selected track.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareMessage = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Falls back to "listening to" the app's name when neither source produced text.
                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);

                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * populateContextMenu passes the track index as the menu item id and the action as the group
     * id, so which is the row's track index and group chooses the action. An id of -1 is left to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int which = item.getItemId();
        if (which == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent = null;
        boolean changed = false;
        switch (group)
        {
            // For the three sound groups, the system-settings write check comes first; the storage
            // permission step runs only once that is granted. Each path carries the group number
            // as request code 1, 2 or 3.
            case MENU_ITEM_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, which);
                    }
                    else
                    {
                        requestWriteSettings(1, which);
                    }
                }
                break;
            }
            case MENU_ITEM_GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, which);
                    }
                    else
                    {
                        requestWriteSettings(2, which);
                    }
                }
                break;
            }
            case MENU_ITEM_GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, which);
                    }
                    else
                    {
                        requestWriteSettings(3, which);
                    }
                }
                break;
            }
            // Shares one row's track; describeTrack supplies the text, with the same app-name
            // fallback as the share action.
            case MENU_ITEM_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(which);
                        if (track != null)
                        {
                            // Get a description of the track, if possible.
                            String shareMessage = describeTrack(track);
                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the track; showing the progress dialog makes onPrepareDialog start the
            // actual fetch for pendingTrack.
            case MENU_ITEM_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(which);
                    if (track != null)
                    {
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11:    // download and play
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(which);
                    // Live streams and tracks that are not downloadable are ignored without a
                    // message.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId().
                        // With flags 0, a matching existing PendingIntent would be reused with its
                        // old extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix, the title when it is non-empty, and a
                        // PendingIntent wrapping the manager's load intent for
                        // Audio486286_playlist.json.
                        Intent playIntent = new Intent("com.quavanor.rita.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486286_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.quavanor.rita.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio486286_PlaylistManager.createLoadIntent(this,
                                "Audio486286_playlist.json");
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // With the cache service bound, the download and its play
                            // PendingIntent go to it directly; otherwise the same request is sent
                            // as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(track.uri, false, true, pendingPlay);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }

                            // Analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12:    // download
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(which);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.quavanor.rita.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quavanor.rita.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case 13:    // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(which);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row's track through playTrack.
            case 14:
            {
                playTrack(which);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(which);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:    // pause
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; on any other row they do nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
                {
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:    // stop
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
                {
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18:    // rewind to the start
            {
                // If the row is current in the service, playback seeks to 0 and the cached
                // progress is reset. Otherwise only the cached progress for the row's URI is
                // reset, which needs a bound cache service. Trace: row 2 not current and cache
                // bound gives progress 0 and a redraw; cache unbound gives no change.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
                    {
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(which), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getTrackUri(which), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:    // delete the downloaded file
            {
                // Deletes the cached copy of the row's track through the bound cache service, or
                // by a DELETE intent when it is not bound.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(which);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(track.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.quavanor.rita.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quavanor.rita.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the item, even when its feature flag was off or
        // nothing was done.
        return true;
    }

    /**
     * Feature flags for the context menu entries and the share action item; all of them start
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Request codes 1, 2 and 3 (ringtone, notification, alarm) map to the RingtoneManager types for
     * setAsSound. The pending fields carry the choice across the asynchronous dialog and
     * permission request, and are reset to -1 when the flow ends. They are not kept in the saved
     * state bundle.
     */
    private void requestSoundPermission(final int requestCode, int trackIndex)
    {
        // The pending values are recorded before any dialog, so the asynchronous paths can find
        // the chosen request and track later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(Audio486286.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio486286.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                // Show dialog explaining why we need to write files.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Now show the actual OS request dialog.
                                ActivityCompat.requestPermissions(Audio486286.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale, clickListener, cancelListener);
            }
            else
            {
                // No explanation needed, so we can request the permission.
                ActivityCompat.requestPermissions(Audio486286.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission already granted: the sound is set at once and the pending values are
            // cleared, since no callback will follow.
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which switches on the button; the cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String permissionRationale,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionRationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * -1 in either field means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones requestSoundPermission sends. An empty result array, from
        // a cancelled request, does nothing.
        switch (requestCode)
        {
            case 1:
            {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // requestSoundPermission stored the track index in pendingTrackIndex.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // other permission requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, including codes handed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, then explains why the app needs to change system settings. OK
     * opens the system screen for that; onActivityResult picks up the pending values when the user
     * returns.
     */
    private void requestWriteSettings(int requestId, int trackIndex)
    {
        pendingRequestCode = requestId;
        pendingTrackIndex = trackIndex;

        // Use the permission dialog.  When the dialog is confirmed, send the user to the settings activity.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to Settings to change the WRITE_SETTINGS permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is written out here, so it must match the app's package
                        // for the settings screen to show this app.
                        intent.setData(Uri.parse("package:com.quavanor.rita"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                        // The RingtoneService will be started in onActivityResult().
                        break;
                    }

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
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRationale, clickListener, cancelListener);
    }

    /**
     * Request code for the write-settings screen, distinct from permission codes 1 to 3;
     * onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Settings.System.canWrite exists only from API 23; on older versions the check passes.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPlayingThisPlaylist()
    {
        // False while the service is unbound or no playlist exists; many receivers and UI updates
        // depend on this.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick flips the elapsed-time label. blinkState starts false, so the first tick hides it,
     * the next shows it, and so on. stopBlinking forces the label visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }

    });

    /**
     * Each entry uses the track index as its item id and the action as its group, which
     * onContextItemSelected decodes. Entries only appear for an index the playlist accepts as
     * valid.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem track = playlist.getItem(itemIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_ITEM_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Cannot make calls on non-phone devices.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_ITEM_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_ITEM_GROUP_NOTIFICATION, itemIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_ITEM_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_ITEM_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The sound group values 1, 2 and 3 equal the request codes that onContextItemSelected passes
     * to requestSoundPermission.
     */
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_NOTIFICATION = 2;
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Order on connect: store the service, update the bar and blink, reconcile playlists, then
     * perform any pending auto-play. If the service holds a different non-empty playlist, nothing
     * is handed over, so it keeps playing that list.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast the IBinder and get the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist oldList = audioService.getPlaylist();
                // A non-empty list that isSamePlaylist matches replaces this activity's own, so
                // both sides share one object with the service's current index.
                if (oldList != null && oldList.size() != 0)
                {
                    if (playlist.isSamePlaylist(oldList))
                    {
                        // Use the playlist the service is already playing.
                        playlist = oldList;

                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        PlaylistAdapter adapter = a != null ? (PlaylistAdapter) a : null;
                        if (adapter != null)
                        {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else
                {
                    // Tell the service about the new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The auto-play request is consumed here when refreshAdapter could not act on it
                // before the binding existed.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistPlay = false;
                }
                else if (needsPlaylistPlay)
                {
                    playTrack(0);
                    needsPlaylistPlay = false;
                }
            }

            // Run last, so the icons follow the stored modes once the service is connected.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cast the IBinder and get the AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Points the cache service at audio_cache.dat, then calls mergeAndDelete with this
            // activity's Audio486286_cache.dat.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio486286_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private TrackInfoLoader trackInfoLoader;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;
    private boolean blinkState = false;

    /**
     * Text for the track info dialog. applyTrackInfo fills these fields, onPrepareDialog shows
     * them, and they are saved in and restored from the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    boolean showingTrackInfo;
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * Pending task and track are cleared at once, but the dialog work is posted to the main-thread
     * handler, so it runs on the UI thread even if the caller is on another thread.
     */
    void applyTrackInfo(final AudioItem track, final ShoutcastInfo shoutcast)
    {
        // Fill in the metadata info we have.
        pendingInfoTask = null;
        pendingTrack = null;
        Runnable notifier = new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // The check compares by reference with ShoutcastInfo.empty(), not with equals.
                if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // With a song title the heading becomes the track title, a blank line, then
                    // the song. With "\n" as separator, track "Station" and song "Tune" give
                    // "Station\n\nTune".
                    if (shoutcast.getSongTitle().length() > 0)
                    {
                        // Gives the track title, a blank line, then the song title.
                        trackInfoTitle = track.title + lineSeparator + lineSeparator + shoutcast.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    // A serverStatus of 0 counts as offline; any other value counts as online.
                    String online = getString(shoutcast.serverStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    // Five lines: online status, current and unique listeners, peak, maximum, and
                    // bitrate.
                    trackInfoShoutcast = online + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                    shoutcast.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcast.bitrate);
                }
                else
                {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always empty on this path, so onPrepareDialog hides
                // their sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewNowPlaying(track.uri);
            }
        };
        if (handler != null)
        {
            handler.post(notifier);
        }
    }

    // Hooks of the track-info callbacks: drop the pending task, reset the scroll position, drop
    // the pending track.
    static void clearTrackInfoTask(Audio486286 activity)
    {
        activity.pendingInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio486286 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio486286 activity)
    {
        activity.pendingTrack = null;
    }

    /**
     * Non-null while a track info fetch is requested or running; saved under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * volatile, so a write from another thread is seen by isNewNowPlaying on the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean configRetained;

    /**
     * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewNowPlaying(String uriString)
    {
        return uriString != null &&
                !uriString.equals(lastBadHtml);
    }

    /**
     * Managed dialog ids for showDialog and removeDialog; other ids go to the base class.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Kept in a field so onPrepareDialog fills its views and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as showing.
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
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown for as long as the fetch runs.
                dialog = new ProgressDialog(this);
                ProgressDialog d = (ProgressDialog) dialog;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling drops the task and removes the dialog, so the next showDialog
                        // creates it afresh and onPrepareDialog starts a new fetch. With no task
                        // running, a cancel does nothing here.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider line and text only when its text is non-empty, and is otherwise
                // hidden; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View heading;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            tv.setText(trackInfoTitle);
                        }
                        else
                        {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the description.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling earlier would be limited by a scroll view that
                                // has not measured its content yet.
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
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // It just goes until cancelled.
                AudioItem track = pendingTrack;
                // The fetch is chosen by source: live stream, app asset, or any other URI. Without
                // a pending track, an error runnable is posted instead.
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // For a URI equal to lastBadHtml, no query is made and empty stream info
                        // is applied directly.
                        if (isNewNowPlaying(track.uri))
                        {
                            // Live stream.
                            pendingTrack = track;
                            AudioTrackInfoListener listener =
                                    new AudioTrackInfoListener(this, track);
                            LiveStreamInfoTask liveInfoTask = new LiveStreamInfoTask(listener);
                            pendingInfoTask = liveInfoTask;
                            liveInfoTask.execute(track.uri);
                        }
                        else
                        {
                            applyTrackInfo(track, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = track;
                        AudioInfoResultHandler resultHandler = new AudioInfoResultHandler(this, track);
                        if (track.isAsset())
                        {
                            // From the app's internal assets.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            pendingInfoTask = assetInfoTask;
                            try
                            {
                                String fileName = track.uri;
                                // Asset paths are built as folder + "/" + uri. Folder
                                // "Audio486286/playlist_7" and URI "a.mp3" give
                                // "Audio486286/playlist_7/a.mp3"; an empty folder leaves the bare
                                // URI.
                                String folder = playlist != null ? playlist.folder : "Audio486286/playlist_7";
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd works only for assets stored uncompressed; others throw
                                // FileNotFoundException, which as an IOException lands in the
                                // catch below.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    // After a failed open, AudioInfoReadyRunnable is posted to the
                                    // handler for this track.
                                    handler.post(new AudioInfoReadyRunnable(this, track));
                                }
                            }
                        }
                        else
                        {
                            // From either external storage (SD card) or a file on the
                            // Internet.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            pendingInfoTask = streamInfoTask;
                            streamInfoTask.execute(track.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new AudioInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Permission is re-checked with canWriteSettings rather than by the result code. When
        // granted with both pending values set, the storage permission step follows; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null ||
                phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. soundType must be one of the three RingtoneManager types used here,
     * or getSoundTypeLabel throws while building a toast.
     */
    private void setAsSound(int index, int soundType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                // An index rejected by isValidIndex, such as -1 after the pending values were
                // reset, yields the "could not get selected item" toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Item, folder and sound type go to SetRingtoneService; its RINGTONE_SET and
                    // ERROR actions are the ones SetRingtoneReceiver is registered for.
                    final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. 3 is the alarm request code,
     * not a sound type, and it throws.
     */
    private String getSoundTypeLabel(int soundType)
    {
        String result = null;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    private static boolean isStorageMounted()
    {
        // Only fully mounted storage counts; a read-only mount reports a different state and fails
        // this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, adds the URI when
     * sharable, and wraps the result in listening_to. For example, title "Intro", album "Live",
     * artist "Band" and no year gives "Intro (Live, Band)". With no title, only the URI is used;
     * with neither, the result is empty.
     */
    private String describeTrack(AudioItem track)
    {
        String trackTitle = "";
        String albumName = "";
        String artistName = "";
        String year = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                trackTitle = title;
                albumName = track.album;
                artistName = track.artist;
                year = track.year;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbumName || hasArtistName || hasYear)
                {
                    // Metadata keeps the order album, artist, year, comma-separated. For example,
                    // artist "Band" and year "2001" with no album give "Song (Band, 2001)".
                    String metadata = " (";
                    if (hasAlbumName)
                    {
                        metadata += albumName;
                        if (hasArtistName)
                        {
                            metadata += ", " + artistName;
                        }
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasArtistName)
                    {
                        metadata += artistName;
                        if (hasYear)
                        {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadata += year;
                    }
                    metadata += ")";
                    trackTitle += metadata;
                }
                if (track.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            }
            else
            {
                String name = track.uri;
                if (name != null && name.length() > 0)
                {
                    trackTitle = track.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, then
     * redraws the rows if anything changed. doInBackground dereferences owner at once, so owner
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio486286 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so the unboxing here gets a value.
            boolean didSomething = (Boolean) result;
            if (!isCancelled() && didSomething)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter a = owner.recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean didSomething = false;
            // Needs both a playlist and a bound cache service. With the audio service bound,
            // playing states are also synced; without it, only the downloaded flags are checked
            // against the files.
            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean cacheSongs = CacheSettings.isOfflineCacheEnabled();
                boolean autoLoad = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean thisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the item each
                    // track is compared with.
                    AudioItem currentTrack = thisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int max = owner.playlist.size();
                    for (int i = 0; i < max; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean playing = track.isSameItem(currentTrack);
                            if (owner.cacheService.hasEntry(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);
                                // An entry marked downloaded whose file is missing loses the flag.
                                // While offline caching is off, found is false for every entry, so
                                // every downloaded flag is cleared.
                                if (item.downloaded)
                                {
                                    boolean found = cacheSongs && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(item.fileName)).exists();
                                    if (!found)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        didSomething = true;
                                    }
                                }
                                else
                                {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // when its file exists, or drops to NONE when it does not;
                                    // both count as a change.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean found = cacheSongs && owner.cacheService != null &&
                                                item.fileName != null && item.fileName.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(item.fileName)).exists();
                                        if (found)
                                        {
                                            owner.cacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        didSomething = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading only with auto-download on.
                                // Entries still marked PLAYING or STREAMING become STOPPED unless
                                // they are the service's current track on this playlist.
                                if (autoLoad && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        owner.cacheService.download(track.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!thisPlaylist || !playing)
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, whether or not it had a cache entry. A
                            // stopped service leaves its state alone.
                            if (thisPlaylist && playing)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    didSomething = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run, the same ones as in the
                    // loop above.
                    int max = owner.playlist.size();
                    for (int i = 0; i < max; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (owner.cacheService.hasEntry(uri))
                            {
                                CacheItem item = owner.cacheService.getItem(uri);
                                if (item.downloaded)
                                {
                                    boolean found = cacheSongs && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(item.fileName)).exists();
                                    if (!found)
                                    {
                                        owner.cacheService.setDownloaded(uri, false);
                                        didSomething = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean found = cacheSongs && owner.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(item.fileName)).exists();
                                    if (found)
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cache = owner.cacheService;
            }
            return didSomething;
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // The play button hands this playlist to the service and starts its current index, or
            // 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.quavanor.rita.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    service.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                    startService(service);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev)
            {
                // Handle previous button click event
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    // The service isn't playing this list, so just select the previous track
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Handle next button click event
                if (isPlayingThisPlaylist())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    // The service isn't playing this list, so just select the next track
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode, and notify user with a Toast
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turning shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turning shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Handle repeat button click event
                // Toggle the repeat mode as follows: OFF->current song->all songs->OFF
                switch (getRepeatMode())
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The options menu's refresh item. It stays null before the menu exists and after the item is
     * removed, in which case spinner requests are only recorded.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu starts it
     * later.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
     * bundle.
     */
    private boolean refreshPending;

    /**
     * Replacing the item's action view with refresh_progress shows the spinner; without an item
     * the request is deferred.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // Clearing the action view brings the item's normal icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Track index to play once service and playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * The seek bar is looked up on every call because onStop drops it. With the service on this
     * playlist the bar is enabled and filled from the service; otherwise it is disabled, zeroed,
     * titled no_track and the rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Get the current track position and duration of the track
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached yet, there is no
                    // status text, or the status is no_track, so an error message shown in the
                    // title stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is treated as unknown and shown as 0:00 with the bar at 0.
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
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second refresh loop in progressUpdater while the service
                        // is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this list; the elapsed
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only set position if the user is changing the seekbar value manually
                        if (fromUser && audioService != null)
                        {
                            // Change music position
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the bar once a second and reschedules itself only while the service is playing and
     * seekBar is set, so it ends after a pause or after onStop. For a position of -1 the bar is
     * given -1, which ProgressBar clamps to its minimum of 0.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Get the current track position
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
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
                    if (audioService.isPlaying())
                    {
                        // Call this again after one second to refresh the progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylistAsync(long allowedMilliseconds)
    {
        Intent intent = new Intent("com.quavanor.rita.Audio486286.PlaylistManager.action.LOAD", null,
                this, Audio486286_PlaylistManager.class);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486286_playlist.json");
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedMilliseconds);
        // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        startService(intent);
    }

    private void savePlaylistState()
    {
        Intent intent = new Intent("com.quavanor.rita.Audio486286.PlaylistManager.action.SAVE", null,
                this, Audio486286_PlaylistManager.class);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME",
                "Audio486286_playlist.json");
        // The SAVE intent carries only the file name; the manager saves its static current
        // playlist, so it is set before the service starts.
        Audio486286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayButtonsVisible(boolean isPlaying)
    {
        // Pause is shown only when playback is on this playlist. For example, a service playing
        // another list with true passed still shows play.
        boolean visible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            // SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any
            // other mode set the shuffle drawable with the secondary tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    b.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable
            // and are told apart by the primary versus the secondary tint.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the stored modes through getShuffleMode and getRepeatMode.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Hands the new playlist to the service, keeping the current track when the service
    //  is already playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkState();
                // Both callers assign the playlist field before calling, so playlist and
                // newPlaylist are the same object here. When equals() fails, a list that is not
                // the same playlist is never handed to the service: the method returns before
                // setPlaylist.
                if (!oldPlaylist.equals(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The old list's current index is kept if it still points at the service's
                    // current item. Otherwise the service's item is looked up in the new list,
                    // first by item and then by URI. Trace: index 4 matching gives the new list
                    // index 4; a mismatch with the item at index 6 in the new list gives 6.
                    int lastIndex = oldPlaylist.getCurrentIndex();
                    if (lastIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(lastIndex), audioService.getCurrentItem()))
                    {
                        AudioItem trackFromService = audioService.getCurrentItem();
                        if (trackFromService != null)
                        {
                            lastIndex = newPlaylist.indexOfItem(trackFromService);
                            if (lastIndex == -1)
                            {
                                lastIndex = newPlaylist.indexOfUri(trackFromService.uri);
                            }
                        }
                        else
                        {
                            lastIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the item was not found, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(lastIndex))
                    {
                        newPlaylist.setCurrentIndex(lastIndex);
                    }
                }
                // The new list takes the service's playback state so the rows can show it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.savedPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the visible one instead of queueing
            // behind it; empty messages are ignored.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the text label of the total track time field.
     */
    private void setTotalTime(String text)
    {
        // The view is looked up lazily and cached; if it is not found, the text is dropped.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the text label of the current track position field.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void resetProgress()
    {
        // Zeroes both the bar and the elapsed label; used on the Stopped state.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Last text passed to setTrackTitle, kept even when the view was not found. It is saved in the
     * bundle and compared with no_track in several places.
     */
    private String statusText;
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // The blinker is stopped only once currentTimeView has been found; the label is then
        // forced visible, whatever the blink last left it as.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Toast toast = null;

    /**
     * Overridden without calling super, so no base class handling of the leave hint runs for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
