/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Started intents are routed by
 * onStartCommand to play, pause, stop, next and previous. playTrack releases the old player,
 * records the index in the shared Playlist and prepares the new one asynchronously. onPrepared
 * starts playback and the foreground notification, and onCompletion advances by the playlist's
 * rules. Every state change goes through setState, which mirrors it into playlist.playerState and
 * broadcasts it. A play request for a playlist the service does not hold fires the request's load
 * PendingIntent and waits. The static hooks, called from the managers' threads, post to the main
 * handler and are matched against pendingPlaylistId.
 */
package com.quavanor.rita;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. Screens bind it (START) and drive it with started
 * intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS); it answers by local broadcast. The Playlist it is
 * handed is shared with the screen, so its current index and playerState are updated in place.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Stopped means no player; Preparing covers prepareAsync until onPrepared; only Playing and
     * Paused have a prepared player, as isPrepared checks.
     */
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.quavanor.rita.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.quavanor.rita.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.quavanor.rita.audio.action.STOP";
    private static final String ACTION_NEXT = "com.quavanor.rita.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.quavanor.rita.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.quavanor.rita.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.quavanor.rita.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.quavanor.rita.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.quavanor.rita.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.quavanor.rita.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.quavanor.rita.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.quavanor.rita.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.quavanor.rita.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.quavanor.rita.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.quavanor.rita.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.quavanor.rita.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.quavanor.rita.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.quavanor.rita.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.quavanor.rita.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the managers' static hooks. */
    private static volatile AudioService instance;

    /** Position (ms) a new track starts from when auto-resume is on. */
    public int savedPosition;
    /**
     * Read only in onPrepared, where together with savedPosition > 0 it seeks before starting.
     */
    private boolean autoResume;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * Starts as Stopped, so hasCurrentTrack is false until a track is being prepared.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so work the static hooks post here runs on the same thread as
     * onStartCommand.
     */
    private Handler handler;

    // A download-and-play request waiting for its playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    /**
     * Registered only when the request named a manager prefix; null otherwise.
     */
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The static hooks find the service through this field and do nothing while it is null.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        nowPlayingText = getString(R.string.no_track);
        // Notification channels exist only from API 26; the foreground notification is built on
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding hands screens this object through ServiceBinder, so they call the public members
        // below directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            next();
        else if (ACTION_PREVIOUS.equals(action))
            previous();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        clearPendingLoad();
        // Only clears the field if it still points at this instance, so a newer instance stays
        // reachable.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    // Hooks the playlist managers call on their worker thread.

    /** A freshly loaded playlist: plays a download-and-play request that was waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // The volatile field is read once into a local so the null check and the post use the same
        // instance.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        // Posted so the playlist and player state are only touched on the main thread.
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.playLoadedPlaylist(loaded);
            }
        });
    }

    /** The expanded list replaces the one the service holds under the same id. */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;
        if (service == null || expanded == null)
            return;
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.takeExpandedPlaylist(expanded);
            }
        });
    }

    // Members the screens call.

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack()
    {
        return state != PlaybackState.Stopped;
    }

    /** The current item plays from the network. */
    public boolean isStreaming()
    {
        // Any non-asset type counts, including PODCAST.
        return hasCurrentTrack() && currentItem != null && !currentItem.isAsset();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition()
    {
        // MediaPlayer is only queried once prepared; in Stopped or Preparing the result is -1.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when no track is prepared. */
    public int getDuration()
    {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int milliseconds)
    {
        if (!isPrepared())
            return;
        // The broadcast carries the requested position, not one read back after the seek.
        mediaPlayer.seekTo(milliseconds);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
        broadcastManager.sendBroadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Screens use these action strings to build the started intents that onStartCommand
     * dispatches.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    // Commands.

    private void play(Intent intent)
    {
        // A screen with no track chosen yet sends -1: play from the first track.
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
        // Example: the service holds playlist "A" and the intent names "B", so B is loaded first.
        // An intent with no id plays from the playlist already held.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            loadPlaylistAndPlay(intent, playlistId, index);
            return;
        }
        // Play on the paused track resumes it.
        if (state == PlaybackState.Paused && playlist != null
                && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            // The existing player resumes where it stopped. A different index, or a different item
            // now at that index, goes to playTrack and starts over.
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playTrack(index);
    }

    private void pause()
    {
        // A pause during Preparing is ignored; the track still starts when prepared.
        if (state != PlaybackState.Playing)
            return;
        mediaPlayer.pause();
        setState(PlaybackState.Paused);
    }

    private void stop()
    {
        // Release, broadcast Stopped, drop the notification, then stopSelf. Screens still bound
        // keep the service alive until they unbind.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void next()
    {
        if (playlist == null)
            return;
        // The manual move's result is not checked; playTrack simply does nothing if the resulting
        // index is invalid.
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playTrack(playlist.getCurrentIndex());
    }

    private void previous()
    {
        if (playlist == null)
            return;
        playlist.moveToPrevious();
        playTrack(playlist.getCurrentIndex());
    }

    private void playTrack(int index)
    {
        // An invalid index leaves player, state and current item unchanged.
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Example: title "" and uri "a.mp3" show "a.mp3".
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri);
        // Screens receive TRACK_CHANGED before the Preparing state.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);

        mediaPlayer = new MediaPlayer();
        // The partial wake lock keeps the CPU running while playing with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                // Asset tracks are opened relative to the playlist folder.
                String trackFile = currentItem.uri;
                String folder = playlist.folder;
                // Example: folder "jazz" and uri "a.mp3" open the asset "jazz/a.mp3"; a null or
                // empty folder opens "a.mp3" from the asset root.
                if (folder != null && !"".equals(folder))
                    trackFile = folder + "/" + trackFile;
                AssetFileDescriptor afd = getAssets().openFd(trackFile);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
            else
            {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows on the main thread.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            // An IOException from openFd or setDataSource stops playback and reports an error,
            // just as a player error does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Applies to every track prepared while autoResume is on, not only the first.
        if (autoResume && savedPosition > 0)
            mp.seekTo(savedPosition);
        mp.start();
        setState(PlaybackState.Playing);
        // The notification appears only once a track is actually playing.
        startForegroundNotification();
    }

    /** At the end of a track the playlist's repeat and shuffle rules pick the next one. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A false from the AUTOMATIC move, e.g. the last track with repeat off, stops the service.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail()
    {
        // Screens see the Stopped state before the ERROR broadcast.
        stop();
        broadcastError(getString(R.string.error_could_not_get_track));
    }

    // Download and play: the request names a playlist the service may not hold.

    private void loadPlaylistAndPlay(Intent intent, String playlistId, int index)
    {
        // A newer download-and-play request replaces any request still waiting.
        clearPendingLoad();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The requested title is shown while the playlist loads.
        if (title != null)
            setNowPlayingText(title);

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The request is only recorded once a load intent is known to exist.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;

        // The manager reports a load that failed under its own prefix.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null)
        {
            // Example: prefix "p." listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Either failure action ends the wait and reports that there is no playlist.
                    clearPendingLoad();
                    broadcastError(getString(R.string.error_no_playlist));
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }

        try
        {
            // The receiver is registered before sending, so a failure the manager reports straight
            // away is still caught.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled PendingIntent cannot load anything, so the wait ends with the same
            // error.
            clearPendingLoad();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playLoadedPlaylist(Playlist loaded)
    {
        // Each load a manager finishes calls the hook, so a different id, or no pending request,
        // is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
            return;
        int index = pendingTrackIndex;
        clearPendingLoad();
        setPlaylist(loaded);
        // playTrack also stores the index as the new playlist's current index.
        playTrack(index);
    }

    /** The current track keeps playing: the expanded list points at it by uri. */
    private void takeExpandedPlaylist(Playlist expanded)
    {
        // Ignored with no playlist, when the same object comes back, or when it is a different
        // playlist.
        if (playlist == null || playlist == expanded || !playlist.isSamePlaylist(expanded))
            return;
        // Example: the current uri found at position 3 of the expanded list makes 3 current. A
        // miss gives -1 and keeps the expanded list's own index.
        int index = currentItem != null ? expanded.indexOfUri(currentItem.uri) : -1;
        if (expanded.isValidIndex(index))
            expanded.setCurrentIndex(index);
        // The player is untouched, so playback continues; only the list object and its mirrored
        // state change.
        expanded.playerState = state;
        setPlaylist(expanded);
    }

    private void clearPendingLoad()
    {
        // pendingTrackIndex is left as is; it is only read while an id is pending.
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null)
        {
            // Unregistering keeps a late failure broadcast from reporting an error for a request
            // that is over.
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    // Helpers.

    private boolean isPrepared()
    {
        // Preparing is excluded, so position and seek calls wait for onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Broadcasts on every call, even when the state has not changed.
     */
    private void setState(PlaybackState state)
    {
        this.state = state;
        // Mirrored so screens reading the shared playlist see the same state.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Keeps playback going while no screen is bound; a tap opens the playlist's screen. */
    private void startForegroundNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        // playlist.id is used as the activity class the tap opens; without an id the notification
        // has no tap action.
        if (playlist != null && playlist.id != null)
        {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent already made;
            // FLAG_IMMUTABLE keeps it from being changed by its receiver.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Called again on each prepared track, updating the one notification with NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
