/*
 * Runs one audio playlist screen: it lists the playlist's tracks in a RecyclerView, drives the
 * bound AudioService through intents and direct calls, and mirrors the service's state on the
 * play, pause, seek, shuffle and repeat controls. When Playlist.isExpandable is false, the
 * playlist is built at once from string-array resources. Otherwise Audio486275_PlaylistManager
 * loads or expands it in the background, and its local broadcasts replace the playlist field and
 * sync it with the service. onCreate restores saved dialog and menu state and picks one of those
 * two paths, onStart binds the service and registers the receivers, and onStop saves an expandable
 * playlist and releases the service and receivers, so broadcasts reach this screen only between
 * onStart and onStop. Shuffle and repeat choices are stored in a private preferences file whose
 * value is read ahead of the playlist's own modes.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's track-click
 * listener and context-menu builder, so the adapter calls back into onTrackClicked and
 * populateContextMenu for the rows it shows.
 */
public class Audio486275 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuCreator
{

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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body means this class does no work of its own when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio486275_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Last text passed to setStatusText. It is saved and restored across recreation, and it is
     * compared with the no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set only from onToolbarSwatchReady when a background color arrives, and then painted on the
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Resource id of the app name used in share text; -1 until it is looked up in onCreate.
     */
    int appNameResId = -1;

    /**
     * Builds the screen in a fixed order: views first, then saved state, then the playlist,
     * because the playlist code reads the restored flags and showPlaylist needs trackList and
     * layoutManager to exist. No service is bound yet at this point (onStart does that), so any
     * automatic playback waits for onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers on this manager and onStop
        // unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio486275_activity_title);

        // The stub is replaced by the music_controls layout here, so the play, pause, prev, next,
        // shuffle and repeat buttons looked up below only exist after this inflation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; a field already set is reused instead of being searched again.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // prev, next and the two indicators need only their click listener, so they stay local;
        // every one routes to onClick, which tells them apart by view id.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // trackList is dereferenced without null checks in playTrack, the receivers and several
        // menu actions, so the layout must contain this recycler view.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, which lets it
        // skip a relayout when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the id as not looked up yet, so it is looked up only once per instance.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        Intent intent;

        // Stays true when the track info dialog was open or a track info fetch was pending, which
        // later makes the playlist load pass a max age of 0 instead of a day.
        boolean savedStateIsShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            savedStateIsShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedStateIsShowingTrackInfo;
            // Holds the URI of the last live stream whose info lookup failed with a bad address or
            // a non-Shoutcast reply, so the lookup is not repeated after recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Needed because the managed progress dialog is rebuilt after recreation and
            // onPrepareDialog starts its fetch from this field; a restored item also counts as
            // showing track info for the load age below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                savedStateIsShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is put back on the title view at once, before the service
            // can report anything new.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            // These three flags come back here, but the playlist branch below may still overwrite
            // playlistExpandable and needRefreshAction.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra is read only on a first creation, so a rotation does not start
        // the requested track again; -1 means no track was requested.
        intent = this.getIntent();
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // showPlaylist and onServiceConnected start track 0 only while this flag is true, so it is
        // cleared before either can run.
        startPlaybackPending = false;

        // When the manager is idle, the playlist is set up now. When it is already loading or
        // expanding, that work is left to finish and its broadcast delivers the playlist.
        if (!Audio486275_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and track files arrays; an expandable playlist is
            // loaded from the saved JSON file, or expanded, instead of being built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio486275_track_types, R.array.Audio486275_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The cached list may be up to a day old. While track info is
                // showing or being fetched, the age passed is 0.
                loadPlaylist((!showingTrackInfo && !savedStateIsShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // The mode fields come from the stored preferences. id is the class name,
                // which the download play intent later passes on as PLAYLIST_ID.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder string is used to open asset tracks for track info and is passed
                // to SetRingtoneService, so the three places must agree.
                builder.folder = "Audio486275/playlist_0";
                builder = builder.fromResources(this, R.array.Audio486275_track_files,
                        R.array.Audio486275_track_titles, R.array.Audio486275_track_descriptions,
                        R.array.Audio486275_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // showPlaylist installs the adapter and restores the scroll position. audioService
                // is still null in onCreate, so it returns before any autoplay decision.
                showPlaylist();
            }
        }
        else
        {
            // A recreated activity keeps the restored flags; only a first creation recomputes
            // whether the playlist is expandable while the manager is busy.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio486275_track_types, R.array.Audio486275_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so startRefreshProgress only records
            // startProgressPending, and onCreateOptionsMenu shows the spinner when it builds the
            // refresh item.
            if (Audio486275_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ll);

        // The rotation is recorded into lastRotation when a default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyControlColors to take the colors from the toolbar theme instead of a given
        // text color.
        applyControlColors(-1);
    }

    /**
     * Fallback tint kept when the toolbar_theme attribute resolves to 0, and the tint used for
     * active shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * -1 is the sentinel for "take the color from the theme", so a caller passing the int -1 as a
     * real color also gets the theme lookup. Play, pause, prev, next, title and both time labels
     * get the primary color; the shuffle and repeat indicators get the secondary color, which
     * updateShuffleIndicator and updateRepeatIndicator later swap for the primary one when a mode
     * is on.
     */
    private void applyControlColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = color;
        }

        // Secondary starts equal to primary and changes only when the toolbar theme resolves, so
        // with no theme both tints are the same.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttributeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators use secondaryColor here because both start in their off look; later mode
        // changes repaint them.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }

    }

    /**
     * backgroundColor -1 means no swatch color, so the controls bar keeps its background; the text
     * color is passed on as is, so a -1 text color falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyControlColors(textColor);
    }

    /**
     * Builds "audio" from "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds the audio service, registers the receivers and refreshes the
     * controls. Every step here is undone in onStop, so they pair one to one across start and
     * stop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that a start arriving while a bind is still pending does not
        // request a second binding. serviceBinding is raised before bindService, and onStop clears
        // both flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.quavanor.rita.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries the START action and a player type of 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so a start and stop pair registers and removes one instance.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavanor.rita.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavanor.rita.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Uses whatever audioService holds. On a first start it is still null, so the controls
        // show the idle state until onServiceConnected calls this again.
        updatePlaybackControls();
    }

    /**
     * True when the track types need expansion. It decides whether onStop saves the playlist and
     * onRestart refreshes it, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * An expandable playlist is refreshed on return. EXPANDED status starts a new expansion, and
     * SAVED starts a load that accepts a list up to a day old. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resetAdState();

            PlaylistStatus status = Audio486275_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the scroll position on every pause, not only on stop, so restoreListPosition has a
     * recent value even if the process is killed later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Also stores the playlist's player state and current index in the same preferences.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Loads the content ad again into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, ll);
    }

    /**
     * Releases in reverse of onStart: saves, cancels the cache task, unbinds and unregisters, then
     * drops the view references and the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, because an expansion
        // started here saves its result itself (SAVE_AFTER_EXPANDING) and a second save would run
        // alongside it.
        if (playlistExpandable)
        {
            if (!Audio486275_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling with interruption stops the reconciliation loop at its next isCancelled
        // check, and onPostExecute is then not called for it.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is checked too, because a bind that was requested but not yet connected
        // must still be unbound. audioService itself is kept, so it can still be non-null after a
        // restart before reconnection.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregistering here means state, position and playlist broadcasts sent while stopped are
        // not seen; onStart's updatePlaybackControls reads the service state directly instead.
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

        //Remove references to dynamic views.
        titleView = null;
        seekBar = null;

        // Also clears startProgressPending, so a spinner requested before the stop does not
        // reappear when the menu is rebuilt.
        stopRefreshProgress();
    }

    /**
     * The track info task is cancelled before super.onDestroy so its callback does not fill fields
     * of a finished activity, and audioService is dropped so this instance does not keep the
     * service object.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Set only by onRetainCustomNonConfigurationInstance, which runs when the activity is torn
     * down for a configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys onCreate reads, including the odd "LastBad7Html" name, so a key renamed
     * in one place must be renamed in the other.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while track info is showing; otherwise
        // TrackInfoScrollY is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Nothing extra is restored here; onCreate already read every saved key from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //===============================================================
    private void expandPlaylist()
    {
        // Hands the manager a playlist built without tracks, carrying only folder, load mode,
        // modes and id, through setCurrentPlaylist, then sends the four resource array ids and the
        // JSON file name in the intent. The result is read back from getCurrentPlaylist when
        // PLAYLIST_EXPANDED arrives. The intent uses the application context.
        Intent intent = new Intent("com.quavanor.rita.Audio486275.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio486275_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio486275/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio486275_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio486275_track_files);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio486275_track_titles);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio486275_track_descriptions);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio486275_track_types);
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486275_playlist.json");
        // With this extra set to true, onStop does not need to save again while the expansion
        // runs.
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
        // ERROR_EXPANDING, and also in onStop.
        startRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as click listener and menu builder;
     * later calls swap in the new playlist. Autoplay then starts a track only when the service is
     * stopped, or is paused on a different playlist. Example: autoPlayTrack 3 with the service
     * paused on another playlist plays track 3; with the service playing, nothing starts.
     * autoPlayTrack is reset to -1 after one attempt either way.
     */
    private void showPlaylist()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio486275));
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Runs before the autoplay checks so the list scroll is restored even when the service is
        // not bound yet.
        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        boolean startNewTrack = false;

        if (autoPlayTrack >= 0)
        {
            boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

            if (!audioService.isStopped())
            {
                if (audioService.isPaused() && !playlistIsLoaded)
                {
                    startNewTrack = true;
                }
            }
            else
            {
                startNewTrack = true;
            }

            if (startNewTrack)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else if (startPlaybackPending)
        {
            // Same decision as for autoPlayTrack, but the pending start always plays the first
            // track, index 0.
            boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

            if (!audioService.isStopped())
            {
                if (audioService.isPaused() && !playlistIsLoaded)
                {
                    startNewTrack = true;
                }
            }
            else
            {
                startNewTrack = true;
            }

            if (startNewTrack)
                playTrack(0);
        }
        else
        {
            return;
        }

        startPlaybackPending = false;
    }

    /**
     * Text of the track info dialog. These fields are saved and restored with the activity so the
     * dialog can be refilled after recreation, and onPrepareDialog hides any section whose field
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack, which checks it
     * against the adapter.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if (index < 0) return;
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * position is the row index and becomes the item id of every entry. The group id picks the
     * action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
     * relies on both. Nothing is added for a missing playlist or an invalid index.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        // Does nothing when there is no playlist or the index is out of range. A null item still
        // gets the generic menu title, just without the track info entry.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony, while notification and alarm sounds
            // do not. All four enable flags start false in their declarations.
            if (ringtoneEnabled)
            {
                if (hasTelephony())
                {
                    contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The playlist's current index is set before the item check, so it moves even when the adapter
     * has no item there or no service is bound. With a service, the playlist is handed over and a
     * play intent carries the track index; savedPosition 0 and auto resume off make it start from
     * the beginning.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter =
                (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(position);

        if (item == null)
            return;

        if (audioService != null)
        {
            //Start playback immediately.
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleView makes the next updatePlaybackControls replace the status text
            // with the new now-playing text.
            titleView = null;

            // The play intent is reused for binding when the connection was lost; otherwise the
            // controls are refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * The REPEAT_MODE and PLAYLIST_MODE keys live in this file, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the stored
     * preference. commit writes synchronously, so a following getRepeatMode already reads the new
     * value. A null or empty message shows no toast; the options-menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reshuffles the local playlist, then the service's copy only when its order still differs.
     * When both fields refer to the same Playlist, as after onServiceConnected adopts the service
     * list, hasSameTrackOrder is true and the list is not shuffled twice. With no local playlist
     * the service list is shuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameTrackOrder(playlist) : true))
                serviceList.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks apply only when getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL, comes first, so
     * the playlist and service values are reached only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant, so renaming a constant breaks values saved by older runs.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The shuffle mode is stored under PLAYLIST_MODE and parsed with valueOf, so a name that no
     * longer matches a ShuffleMode constant throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * True only when a service is bound and it holds the playlist shown here, as judged by
     * isSamePlaylist. Most controls treat any other state as idle.
     */
    private boolean isPlaylistLoaded()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Clears the pending task and item on the caller's thread, then posts the UI work to handler,
     * which was created with the activity on the main thread, so callers from any thread are
     * handled.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_INDETERMINATE_ACTION);

                    // ShoutcastInfo.empty() is compared by reference and treated like no info.
                    // Example: title "Radio" with song title "Tune" gives "Radio", two line
                    // separators, then "Tune"; an empty song title keeps just "Radio".
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine
                                + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();
                        // Any non-zero serverStatus counts as online; the listener counts and
                        // bitrate are filled into format strings, one line each.
                        sb.append(getString(info.serverStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    // Streams carry no artist, album or year, so those fields are emptied, and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Cleared by the dialog's OK and cancel listeners; while false, onPrepareDialog leaves the
     * track info view untouched.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before showDialog for the progress dialog,
     * since onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Kept so cancelling the progress dialog or destroying the activity can cancel the running
     * lookup.
     */
    TrackInfoTask pendingTask;

    /**
     * volatile so that a write from the task's error callback is visible to later reads on the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI other than the last failed one. A null URI returns false, so
     * onPrepareDialog treats it like a known bad stream and shows empty info without a lookup.
     */
    private boolean isDifferentFromLast(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Ids for the managed dialogs; showDialog and removeDialog use them to create, reuse and drop
     * the dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INDETERMINATE_ACTION = 3;

    /**
     * Builds each managed dialog once; the framework reuses it until removeDialog, and
     * onPrepareDialog fills it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll offset.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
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
            case DIALOG_INDETERMINATE_ACTION:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one and onPrepareDialog starts a new fetch.
                ProgressDialog progDiag = new ProgressDialog(this);
                dialog = progDiag;
                progDiag.setMessage(getString(R.string.getting_track_info));
                progDiag.setIndeterminate(true);
                progDiag.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INDETERMINATE_ACTION);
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
     * For the track info dialog it fills five sections, and an empty field hides that section's
     * heading, divider and text. For the progress dialog it starts the fetch: live streams use
     * LiveStreamInfoTask unless the URI last failed, assets use AssetInfoTask, and other URIs use
     * StreamInfoTask. Each result, failure or exception removes the progress dialog and opens
     * track info through handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // When track info is not marked as showing, the view is left as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv;
                View lineView, labelView;

                // A missing or empty title shows the track_has_no_title string instead of an empty
                // row.
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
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

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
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
                else
                {
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (labelView != null)
                        labelView.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
            else
            {
                return;
            }
        }
        else if (id == DIALOG_INDETERMINATE_ACTION)
        {
            // Copied into a final local so the anonymous callbacks below keep this item even after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream that last failed with a bad address or non-Shoutcast reply skips
                    // the network and shows the dialog with empty stream info.
                    if (!isDifferentFromLast(item.uri))
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;

                    LiveStreamInfoTask.PlaylistListener callback = new LiveStreamInfoTask.PlaylistListener()
                    {
                        @Override
                        public void onShoutcastInfo(ShoutcastInfo result)
                        {
                            // A null result still ends in the dialog, with empty stream info,
                            // after the progress dialog is removed.
                            if (result != null)
                            {
                                showTrackInfo(item, result);
                            }
                            else
                            {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_INDETERMINATE_ACTION);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }

                        // lastBadHtml is saved with the activity, so later info requests for that
                        // stream skip the lookup even after recreation.
                        @Override
                        public void onLoadError(String uri, int errorCode)
                        {
                            // Only these two codes mark the stream as not to be asked again.
                            if (errorCode == LiveStreamInfoTask.ERROR_BAD_ADDRESS || errorCode == LiveStreamInfoTask.ERROR_NOT_SHOUTCAST)
                            {
                                lastBadHtml = uri;
                            }
                        }
                    };

                    // Registered in pendingTask before execute, so a cancel that arrives right
                    // away can still reach it.
                    LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                    pendingTask = task;
                    task.execute(item.uri);
                }
                else
                {
                    pendingItem = item;

                    // On success the title and description come from the playlist item, and
                    // artist, album and year from the loaded TrackInfo. A null result opens the
                    // dialog with only the title and description.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo result)
                        {
                            if (result != null)
                            {
                                if (result != null)
                                {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = result.album;
                                    trackInfoArtist = result.artist;
                                    trackInfoYear = result.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                }

                                trackInfoScrollY = 0;

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_INDETERMINATE_ACTION);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_INDETERMINATE_ACTION);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Asset tracks are opened through the AssetManager as a file descriptor that
                    // the task reads instead of a URI.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try
                        {
                            String trackFile = item.uri;
                            // Example: folder "Audio486275/playlist_0" and URI "intro.mp3" open
                            // "Audio486275/playlist_0/intro.mp3"; a null or empty folder opens the
                            // URI as given.
                            String folder = playlist != null ? playlist.folder : "Audio486275/playlist_0";
                            if (folder != null && !"".equals(folder))
                                trackFile = folder + "/" + trackFile;
                            AssetFileDescriptor afd = getAssets()
                                    .openFd(trackFile);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // still appears with the fallback fields, then the method returns
                            // before any execute.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_INDETERMINATE_ACTION);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else
                    {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example a dialog restored after its fetch was
                // cancelled, the progress dialog is just removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_INDETERMINATE_ACTION);
                        }
                    });
                }
            }
        }
    }

    /**
     * Remember which action (request code) and which row (item id) are waiting on a settings or
     * storage permission step; -1 in either means nothing is waiting.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * When the user returns from the write-settings screen, the stored action moves on to the
     * storage step if the permission was granted; otherwise the waiting action is dropped.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1
                        && permissionItemId != -1)
                    requestStoragePermission(
                            permissionRequestCode, permissionItemId);
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The storage check compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws, and the callers pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
    }

    /**
     * Checks in this order: mounted external storage, a playlist, a valid item, not a live stream,
     * and telephony for the ringtone type only. Each failure shows a long toast. Example: a
     * notification sound on a device without telephony still goes ahead, since only TYPE_RINGTONE
     * needs a phone.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (type != RingtoneManager.TYPE_RINGTONE
                            || hasTelephony())
                    {
                        // The item, its folder and the sound type go to SetRingtoneService; its
                        // RINGTONE_SET and ERROR broadcasts come back to SetRingtoneReceiver.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra(
                                "com.quavanor.rita.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra(
                                "com.quavanor.rita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra(
                                "com.quavanor.rita.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The three request codes double as the action selector in requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int PERM_REQ_CODE_RINGTONE = 1;
    private static final int PERM_REQ_CODE_TONE = 2;
    private static final int PERM_REQ_CODE_ALARM = 3;

    /**
     * Kept apart from codes 1 to 3 so onActivityResult can tell the settings screen's return from
     * other results.
     */
    private static final int PERMISSION_REQUEST_SETTINGS = 50;

    /**
     * Stores the action and row first, because the flow continues in onActivityResult after the
     * system settings screen, where only the request code comes back.
     */
    private void requestWriteSettings(int requestCode, int itemId)
    {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package, with the result
                        // returning under PERMISSION_REQUEST_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quavanor.rita"));
                        startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        });
    }

    /**
     * Records the action and row, then either runs the action at once when storage access is
     * granted or asks for it, with an explanation first when the system says one should be shown.
     * The later answer arrives in onRequestPermissionsResult, which uses the stored row.
     */
    private void requestStoragePermission(final int requestCode, final int itemId)
    {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog's OK starts the system request with the stored code, and
            // Cancel or dismissal drops the waiting action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                //Explain the permission request.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio486275.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // An unknown code runs nothing, but the waiting action is still cleared.
            switch (requestCode)
            {
                case PERM_REQ_CODE_RINGTONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQ_CODE_TONE:
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQ_CODE_ALARM:
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on which button was pressed.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener btnListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, btnListener)
            .setNegativeButton(android.R.string.cancel, btnListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Before API 23 there is no separate write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this)) return false;
        }
        return true;
    }

    /**
     * The permission result carries only the request code, so the row comes from permissionItemId.
     * An empty grantResults array, as for an interrupted request, counts as denied. The stored
     * action is cleared afterwards for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                     String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERM_REQ_CODE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERM_REQ_CODE_TONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERM_REQ_CODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // The item id is the playlist index of the pressed row, and the group id selects the
        // action, as in populateContextMenu. An id of -1 carries no row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 1:
                //Set ringtone
                if (ringtoneEnabled)
                {
                    // Example: group 2 on API 23 or later without write-settings access goes
                    // requestWriteSettings, then the settings screen, then onActivityResult, then
                    // requestStoragePermission, and finally setAsRingtone with TYPE_NOTIFICATION
                    // for the same row.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERM_REQ_CODE_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PERM_REQ_CODE_RINGTONE, position);
                    }
                }
                break;
            case 2:
                //Set notification
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERM_REQ_CODE_TONE, position);
                    }
                    else
                    {
                        requestWriteSettings(PERM_REQ_CODE_TONE, position);
                    }
                }
                break;
            case 3:
                //Set alarm
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERM_REQ_CODE_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettings(PERM_REQ_CODE_ALARM, position);
                    }
                }
                break;
            case 4:
                //context_menu_share
                if (shareEnabled)
                {
                    // intent stays null on any failure, so the chooser starts only when a share
                    // text was built.
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null)
                        {
                            // describeItem returns "" for an item with no title and no URI, in
                            // which case the app name is shared instead.
                            String shareText = describeItem(shareItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(
                                        R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                //context_menu_track_info
                if (playlist != null)
                {
                    AudioItem infoItem =
                            playlist.getItem(position);
                    if (infoItem != null)
                    {
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // reads it to start the info fetch.
                        pendingItem = infoItem;
                        showDialog(DIALOG_INDETERMINATE_ACTION);
                    }
                }
                break;
            case 11:
                //context_menu_download
                if (playlist != null)
                {
                    AudioItem downloadItem =
                            playlist.getItem(position);
                    // Only downloadable items that are not live streams are downloaded; other rows
                    // are ignored without a message.
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream())
                    {
                        // Under flags 0, PendingIntents whose intents differ only in extras would
                        // share one token, so each gets its own request code from IdGenerator to
                        // keep its track index and title.
                        int rc = IdGenerator.nextId();

                        Playlist thePlaylist = playlist;
                        String theTitle = downloadItem.title;

                        Intent playIntent = new Intent(
                                "com.quavanor.rita.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                                "com.quavanor.rita.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null)
                            playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_ID",
                                    thePlaylist.id);
                        playIntent.putExtra("com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio486275_PlaylistManager.actionPrefix());
                        if (theTitle != null && !theTitle.isEmpty())
                            playIntent.putExtra("com.quavanor.rita.extra.TITLE",
                                    theTitle);
                        // The play intent carries a second PendingIntent that reloads this
                        // playlist from its JSON file, likewise under a fresh request code.
                        Intent loadIntent = Audio486275_PlaylistManager.loadIntent(
                                this, "Audio486275_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadIntent, 0);
                        playIntent.putExtra(
                                "com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        rc, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service starts the download directly; otherwise
                            // AudioCacheService is started with the same URI, autoplay set and the
                            // play PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                    downloadItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.quavanor.rita.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quavanor.rita.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.quavanor.rita.extra.AUTOPLAY", true);
                                intent.putExtra("com.quavanor.rita.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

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
            case 12:
                //context_menu_queue_for_download
                if (playlist != null)
                {
                    AudioItem queueItem =
                            playlist.getItem(position);

                    if (queueItem != null && queueItem.isDownloadable()
                            && !queueItem.type.isLiveStream())
                    {
                        // Queuing is the same download without autoplay or a play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(queueItem.uri);
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavanor.rita.extra.FROM_URI", queueItem.uri);
                            intent.putExtra("com.quavanor.rita.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                //context_menu_cancel_queued_download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs a bound cache service; there is no intent fallback here, so
                    // with no service the row is left as it is.
                    AudioItem queueItem =
                            playlist.getItem(position);

                    if (queueItem != null)
                    {
                        audioCacheService.cancelDownload(queueItem.uri);
                    }
                }
                break;
            case 14:
                //context_menu_activate_audio_playback
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                //context_menu_activate_audio_play_immediately
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                //context_menu_pause_audio
                if (audioService != null && playlist != null)
                {
                    // Pause acts only when the service holds this playlist and the pressed row is
                    // its current track; any other row does nothing.
                    boolean doImmediately = false;
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded)
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            doImmediately = true;
                        }
                        else
                        {
                            doImmediately = false;
                        }
                    }
                    if (doImmediately)
                    {
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                //context_menu_stop_audio
                if (audioService != null && playlist != null)
                {
                    boolean doImmediately = false;
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded)
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            doImmediately = true;
                        }
                        else
                        {
                            doImmediately = false;
                        }
                    }
                    if (doImmediately)
                    {
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                //context_menu_clear_audio_state
                if (audioService != null && playlist != null)
                {
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for other rows only the cached progress is reset, which needs a bound
                    // cache service. The list is redrawn when either happened.
                    boolean doImmediately = false;
                    boolean playlistIsLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistIsLoaded)
                    {
                        if (playlist.isCurrentIndex(position))
                        {
                            doImmediately = true;
                        }
                        else
                        {
                            doImmediately = false;
                        }
                    }
                    if (doImmediately)
                    {
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);

                        //Move to the start of the track.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        doImmediately = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        doImmediately = true;
                    }

                    if (doImmediately)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                //context_menu_delete_downloaded_file
                if (playlist != null)
                {
                    AudioItem deleteItem =
                            playlist.getItem(position);
                    if (deleteItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(deleteItem.uri);
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.quavanor.rita.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavanor.rita.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports true, even when its checks led to no action.
        return true;
    }

    /**
     * Builds the share text. Title "Song" with album "Album", artist "Artist" and no year gives
     * "Song (Album, Artist)". A remote item appends a space and its URI, and an empty title uses
     * the URI alone. A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        // Example: title "Song" with only artist "Artist" and year "Year" gives "Song (Artist,
        // Year)"; a year alone gives "Song (Year)".
        String trackDetails = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbumName = trackAlbum != null
                        && trackAlbum.length() > 0;
                boolean hasArtistName = trackArtist != null
                        && trackArtist.length() > 0;
                boolean hasYear = trackYear != null
                        && trackYear.length() > 0;

                if (hasAlbumName || hasArtistName || hasYear)
                {
                    trackTitle = trackTitle + " (";

                    if (hasAlbumName)
                    {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasArtistName)
                        {
                            trackTitle = trackTitle + ", "
                                    + trackArtist;
                        }
                        if (hasYear)
                            trackTitle = trackTitle + ", " + trackYear;
                    }
                    else if (hasArtistName)
                    {
                        trackTitle = trackTitle + trackArtist;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + trackYear;
                    }
                    else if (hasYear)
                    {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }

                trackDetails = trackTitle;
                // Remote items get a space and their URI appended, so the shared text lets the
                // recipient open the stream.
                if (item.isRemote())
                {
                    if (trackDetails.length() > 0)
                        trackDetails = trackDetails + " ";
                    trackDetails = trackDetails
                            + item.uri;
                }
            }
            else
            {
                // With no title, the URI alone is used; with neither, the result is "" and the
                // caller picks its own fallback.
                String itemUriString = item.uri;
                if (itemUriString != null && itemUriString.length() > 0)
                    trackDetails = item.uri;
            }
        }
        return trackDetails.length() > 0 ? getString(R.string.listening_to, trackDetails) : "";
    }

    /**
     * Play and pause reach the service by intent. Prev and next go through the service when it
     * holds this playlist, and otherwise only move the local index and redraw the list. The
     * indicators change and store the modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null) {
                //Start playback.
                audioService.setPlaylist(playlist);
                audioService.savedPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or 0 without a playlist, after handing
                // the service this playlist.
                intent.putExtra("com.quavanor.rita.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Without a matching service playlist, moving back changes only which row is current;
            // no playback starts.
            if (isPlaylistLoaded())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistLoaded())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes, using the stored mode as the current one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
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

    //=======================================================================
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The share item is removed unless shareMenuEnabled is set. The refresh item is kept only when
     * needRefreshAction is true, and a spinner requested before the menu existed is shown now that
     * the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                //Set the icon's visibility to always.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                int shareIcon = R.drawable.ic_share_black_24dp;
                if (shareMenuItem != null)
                {
                    //Set the icon's visibility to always.
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(shareIcon);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is refreshed on every menu build, so startRefreshProgress and
        // stopRefreshProgress act on the current menu's item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share returns true at once. Shuffle cases leave isHandled false, so their result comes from
     * the superclass, while the repeat cases count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        // Handle action bar button clicks
        switch (item.getItemId())
        {
            case R.id.share:
                Intent intent;
                String shareText = "";
                // Example: now-playing text "Song" on a remote item gives the listening_to text
                // for "Song", a space, then the item's URI; a now-playing text equal to no_track
                // is left out.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to,
                                    trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a current service track, the local playlist's current item is
                    // described the same way as in the context menu.
                    shareText = describeItem(playlist.getCurrentItem());
                }

                // An empty share text falls back to the listening_to string with the app name.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                if (isPlaylistLoaded() && audioService.hasCurrentTrack())
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            // The list position is saved first so showPlaylist can restore it when
            // PLAYLIST_EXPANDED replaces the adapter's playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the seek bar again on each call because onStop clears it. The controls are live
     * only while the service holds this playlist; otherwise everything resets to 0:00, the
     * no_track text and the play button.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar is enabled only while the service holds this playlist; otherwise the
            // idle branch below runs.
            if (audioService != null && isPlaylistLoaded())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    // The bar's range and progress are in the service's milliseconds, the same
                    // unit TimeFormatter gets. A progress of 90000 is a minute and a half into the
                    // track.
                    seekBar.setMax(audioService.getDuration());
                    // The status text is replaced only after titleView was cleared, or when none
                    // is set or it shows no_track, so an error or now-playing text set by a
                    // broadcast is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setStatusText(audioService.getNowPlayingText());
                    int seekTime = audioService.getCurrentPosition();
                    if (seekTime != -1)
                    {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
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
                    // Starts the one-second progress chain; progressUpdater posts itself again
                    // while playback continues.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener seeks only for user drags, and only while this playlist is loaded;
                // the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistLoaded())
                                audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: also stops the pause blink and redraws the rows so none stays marked
                // as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the share item; it starts false.
     */
    private boolean shareMenuEnabled = false;

    /**
     * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.quavanor.rita.Audio486275.PlaylistManager.action.LOAD", null,
                this, Audio486275_PlaylistManager.class);

        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486275_playlist.json");
        // Passed in milliseconds: DateUtils.DAY_IN_MILLIS is 86400000, and 0 is passed while track
        // info is showing or being fetched.
        intent.putExtra("com.quavanor.rita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The live playlist is handed to the manager through setCurrentPlaylist before the save intent
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.quavanor.rita.Audio486275.PlaylistManager.action.SAVE", null,
                this, Audio486275_PlaylistManager.class);

        saveIntent.putExtra("com.quavanor.rita.PlaylistManager.extra.FILENAME", "Audio486275_playlist.json");
        Audio486275_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    //==================================================================
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed; it is saved across
     * recreation.
     */
    private boolean startProgressPending;

    /**
     * Shows the spinner as the refresh item's action view when the item exists, and otherwise
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Removes the spinner view and cancels any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    //==================================================================

    private boolean cachedFileExists(String fileName)
    {
        // Needs a bound cache service and a non-empty name, since the path comes from the cache
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache records of every track with the files on disk and with the service's
     * playback state, off the main thread. The activity field must be set before execute, since it
     * is used without a null check. It returns a Boolean, and onPostExecute redraws the list only
     * when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Object>
    {
        Audio486275 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null)
            {
                return false;
            }
            boolean anyChanged = false;

            // With offline caching off, fileExists is false for every entry, so each track marked
            // downloaded is unmarked.
            boolean cacheOffline = CacheSettings.isOfflineCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a service, cache states are also aligned with playback; without one, only the
            // file checks in the else branch run.
            if (activity.audioService != null)
            {
                boolean playlistIsLoaded = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                AudioItem currentItem;

                if (playlistIsLoaded)
                {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else
                {
                    currentItem = AudioItem.empty();
                }

                int count = activity.playlist.size();

                AudioItem trackItem;

                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                        break;

                    trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                        continue;

                    String fromUri = trackItem.uri;
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // so no track here counts as current.
                    boolean isCurrent = trackItem.isSameItem(currentItem);

                    if (activity.audioCacheService.hasEntry(fromUri))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                        // A downloaded flag whose file is missing is cleared.
                        if (cacheItem.downloaded)
                        {
                            boolean fileExists = cacheOffline
                                    && activity.cachedFileExists(cacheItem.fileName);

                            if (!fileExists)
                            {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                anyChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A DOWNLOADED state with the flag unset is resolved from the disk: an
                            // existing file sets the flag, and a missing one resets the state to
                            // NONE.
                            boolean fileExists = cacheOffline
                                    && activity.cachedFileExists(cacheItem.fileName);

                            if (fileExists)
                            {
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }

                            anyChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are queued again only when automatic download is on
                        // and the track is downloadable and not a live stream.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED)
                        {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                activity.audioCacheService.download(trackItem.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING)
                        {
                            // A track still marked PLAYING or STREAMING that is not the service's
                            // current one is set to STOPPED.
                            if (!playlistIsLoaded
                                    || !isCurrent)
                            {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }
                    }
                    // The current track takes its state from the service: STREAMING or PLAYING
                    // while playing, and PAUSED when paused.
                    if (playlistIsLoaded && isCurrent)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            anyChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                            anyChanged = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service only the disk checks run; entries without a cache record are
                // skipped.
                int count = activity.playlist.size();

                AudioItem trackItem;

                for (int i = 0; i < count; i++)
                {
                    if (isCancelled())
                        break;

                    trackItem = activity.playlist.getItem(i);
                    if (trackItem == null)
                        continue;

                    String fromUri = trackItem.uri;

                    if (!activity.audioCacheService.hasEntry(fromUri))
                        continue;

                    CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                    if (cacheItem.downloaded)
                    {
                        boolean fileExists = cacheOffline
                                && activity.cachedFileExists(cacheItem.fileName);

                        if (!fileExists)
                        {
                            activity.audioCacheService.setDownloaded(fromUri, false);
                            anyChanged = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean fileExists = cacheOffline
                                && activity.cachedFileExists(cacheItem.fileName);

                        if (fileExists)
                        {
                            activity.audioCacheService.setDownloaded(fromUri, true);
                        }
                        else
                        {
                            activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                        }

                        anyChanged = true;
                    }
                }
            }
            // Tracks processed before a cancel keep their changes, even though onPostExecute then
            // skips the redraw.
            return anyChanged;
        }

        /**
         * A cancelled task or one that changed nothing leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean anyChanged = (Boolean)result;
            if (isCancelled() || !anyChanged)
                return;

            if (activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    private PlaylistCacheTask cacheTask;

    protected RecyclerView trackList;
    private boolean startPlaybackPending;
    protected LinearLayoutManager layoutManager;

    /**
     * Uses this activity's own preferences file, separate from getAudioPreferences; a missing
     * listIndex scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int index = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. Example: with rows 4 to 9 fully visible, 4 is stored.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // The player state name and current index are stored under playerState and
                    // currentTrack, beside the scroll position.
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

    private ImageButton playButton;
    private ImageButton pauseButton;

    private Playlist playlist;

    /**
     * Exactly one of play and pause is visible: pause while this playlist is loaded and playing,
     * play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service on another playlist still shows the play button here.
        isPlaying = isPlaying && isPlaylistLoaded();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; any other mode
     * resets the drawable and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active modes use the primary tint, with ONE_TRACK showing the repeat-one icon; OFF and
     * unknown modes use the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Set from the display rotation in onCreate; -1 means none was read.
     */
    private int lastRotation = -1;
    private Toast toast = null;

    private int secondaryColor = 0xDFFFFFFF;

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queuing several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; onStop nulls titleView and
     * seekBar, but these two labels stay cached.
     */
    private TextView totalTimeView;

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private TextView currentTimeView;

    /**
     * The text is stored even when the view is missing, so it is still saved and compared later.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private TextView titleView;

    /**
     * blinker is created with the activity, so the guard only matters if it is ever absent.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The blink stops only when the time label is known, and the label is left visible so a stop
     * mid-blink does not hide it.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Aligns a newly loaded list with the service before handing it over. The service's current
     * track is found by trusting the service list's index when its item matches the service's
     * current item, then by item, then by URI. Example: the service index is 4 but its current
     * item is now at 5 in the new list, so the list's index becomes 5. A service playing a
     * different playlist is left untouched.
     */
    private void syncPlaylistWithService(Playlist list)
    {
        if (audioService != null && list != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.checkState();
                // Compares with the playlist field; callers pass that same field, so an equal
                // service list skips the index search.
                if (!serviceList.equals(playlist))
                {
                    if (!serviceList.isSamePlaylist(list))
                        return;

                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                            serviceList.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem savedItem = audioService.getCurrentItem();
                        if (savedItem != null)
                        {
                            trackIndex = list.indexOfItem(savedItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = list.indexOfUri(savedItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (list.isValidIndex(trackIndex))
                        list.setCurrentIndex(trackIndex);
                }
                // Copies the service's playback state into the list, so the adapter can show which
                // row is playing.
                list.playerState = audioService.getPlaybackState();
            }
            // Reached whenever the service list is null or matches, so the service then holds the
            // new list object.
            audioService.setPlaylist(list);
            audioService.savedPosition = 0;
        }
    }

    /**
     * serviceBound is true once connected; serviceBinding is true from the bind request until
     * onStop, and both are cleared together there.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        //Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; the code below checks
            // audioService for null after the controls update.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackControls();

            // A service already paused on this playlist starts the time blink right away.
            if (audioService != null && isPlaylistLoaded())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this playlist without auto resume. A service on the
                // same playlist is adopted instead, so this screen and the service then share one
                // Playlist object. A different non-empty playlist is left in place until a track
                // is played here.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.savedPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.savedPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // Unlike showPlaylist, a waiting track starts here without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Refreshed after connection because getShuffleMode and getRepeatMode may now fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        //Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Handles SetRingtoneService's result actions; both branches return without further work, so
     * the ringtone result shows nothing on this screen.
     */
    @SuppressWarnings("EmptyMethod")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavanor.rita.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            if ("com.quavanor.rita.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }

    /**
     * On connection the cache service switches to the shared audio_cache.dat file and receives
     * Audio486275_cache.dat through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        //Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio486275_cache.dat");
        }

        //Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Flipped after each blink step, so consecutive steps alternate between visible and invisible.
     */
    private boolean blinkVisible;

    //Toggles the current time label while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        // The toggle only happens once the time label has been looked up, so no state changes
        // before that.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private TrackInfoLoader infoLoader;

    /**
     * Starts as STREAM and is replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity on the main thread, so posted runnables run there whichever thread
     * posts them.
     */
    private final Handler handler = new Handler();

    /**
     * Index of the track to start once a service is bound; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Gate the ringtone, notification and alarm menu entries and actions; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;

    /**
     * Set in onServiceConnected and dropped in onDestroy, but kept across onStop, so a restarted
     * activity can hold it before reconnecting.
     */
    private AudioService audioService;
    private SeekBar seekBar;

    /**
     * Set when cacheConnection connects; the menu actions fall back to intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean cacheBound;

    /**
     * Registered nowhere in this class and has an empty onReceive.
     */
    @SuppressWarnings("EmptyMethod")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so playback from another
     * screen does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistLoaded())
                return;

            if ("com.quavanor.rita.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra(
                        "com.quavanor.rita.extra.STATE");
                intent.getIntExtra("com.quavanor.rita.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send one of the PlaybackState names.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets the position and buttons and blanks the title unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setStatusText("");

                        break;
                    // Preparing shows the pause button before playback begins, so the user can
                    // stop it while it loads.
                    case Preparing:
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // chain.
                    case Playing:
                        updatePlaybackControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position comes in milliseconds, the same unit as the seek bar range set from
            // getDuration.
            if ("com.quavanor.rita.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int milliseconds = intent.getIntExtra(
                            "com.quavanor.rita.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(milliseconds);
                    setCurrentTime(TimeFormatter.format(milliseconds));
                }
                return;
            }
            if ("com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                        "com.quavanor.rita.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. When the service is stopped and the title is not
                // no_track, the title is blanked instead. Example: a stop that still sends "Song"
                // leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && (statusText != null
                        && !statusText.equals(getString(R.string.no_track))))
                    nowPlayingText = "";

                setStatusText(nowPlayingText);
                return;
            }
            if ("com.quavanor.rita.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.quavanor.rita.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "com.quavanor.rita.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the field, keeps the
     * stored modes and is synced with the service. A missing saved playlist leads to an expansion,
     * and only an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist before the field changes: true when a service
                // exists and holds no playlist or the same one. Example: a service playing another
                // playlist gives false, so playback there is not replaced.
                boolean doImmediately = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    doImmediately = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static slot, not from the
                // broadcast.
                Playlist loadedPlaylist =
                        Audio486275_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    showPlaylist();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved straight back to the JSON file.
                    savePlaylist();

                    if (doImmediately)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isPlaylistLoaded())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
                return;
            }
            // No saved playlist was usable, so the list is built by expansion.
            if ("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same as the load case, except nothing is saved here, since the expansion was started
            // with SAVE_AFTER_EXPANDING, and the spinner stops even when no playlist came back.
            if ("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean doImmediately = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))
                    doImmediately = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio486275_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    showPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (doImmediately)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.savedPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if ("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            if ("com.quavanor.rita.Audio486275.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                        "com.quavanor.rita.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. The chain ends once playback
     * stops or the seek bar reference is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 shows 0:00 on the time label.
                    int milliseconds = audioService.getCurrentPosition();
                    if (milliseconds != -1)
                    {
                        seekBar.setProgress(milliseconds);
                        setCurrentTime(TimeFormatter.format(milliseconds));
                    }
                    else
                    {
                        seekBar.setProgress(milliseconds);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

}
