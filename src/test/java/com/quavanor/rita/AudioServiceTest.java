/*
 * Exercises AudioService under Robolectric's ShadowMediaPlayer, where every data source reports
 * TRACK_MS of duration, and records its local broadcasts in order. send calls onStartCommand and
 * then runs the paused main looper without moving time, so posted work, including preparation,
 * completes before the assertions. idle with a delay moves the clock that the player's position
 * follows. states() lists every STATE_CHANGED value in order, and last() gives the newest intent
 * of one action. The tests cover play, pause, resume, seek and stop; a data source that throws;
 * and a playlist that a playlist manager must load before it plays.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService through its intents under Robolectric's MediaPlayer, with Audio486280's playlist
 * (asset, remote file, stream). Every track lasts TRACK_MS.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final int TRACK_MS = 5000;
    private static final String ACTION = "com.quavanor.rita.audio.action.";
    private static final String EXTRA = "com.quavanor.rita.extra.";
    private static final String BROADCAST = "com.quavanor.rita.broadcast.";
    private static final String REMOTE = "http://localhost:8642/audio/tone-440.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second argument is the preparation delay, so with 0 an asynchronous prepare
        // completes on the next idle(0).
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR" })
            filter.addAction(BROADCAST + b);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The service is only created; each command arrives by calling onStartCommand directly.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist("com.quavanor.rita.Audio486280");
        // Index 1 of this playlist is the remote file at REMOTE, which the tests below play.
        service.setPlaylist(playlist);
    }

    private Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        builder.folder = "Audio486280/playlist_4";
        return builder.fromResources(context, R.array.Audio486280_track_files, R.array.Audio486280_track_titles,
                R.array.Audio486280_track_descriptions, R.array.Audio486280_track_types).build();
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private Intent play(int index) {
        Intent intent = new Intent(ACTION + "PLAY");
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        return intent;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent b : broadcasts)
            if ((BROADCAST + "STATE_CHANGED").equals(b.getAction()))
                states.add(b.getStringExtra(EXTRA + "STATE"));
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        // Later matches overwrite earlier ones, so the newest broadcast of that action is
        // returned.
        for (Intent b : broadcasts)
            if ((BROADCAST + broadcast).equals(b.getAction()))
                found = b;
        return found;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, playlist.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(index), service.getCurrentItem()));
    }

    @Test
    public void playPauseResumeSeekAndStopBroadcastEachChange() {
        send(play(1));
        assertPlaying(1);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Playing follows Preparing within the same send because preparation takes no time.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Remote tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(TRACK_MS, service.getDuration());
        assertTrue(service.isStreaming());

        idle(1000);
        send("PAUSE");
        int paused = service.getCurrentPosition();
        // At least 1000 because the player's clock ran for a second while playing.
        assertTrue(paused >= 1000);
        idle(1000);
        // A second of idle time while paused must not move the position.
        assertEquals(paused, service.getCurrentPosition());
        assertTrue(service.isPaused());

        // PLAY on the paused track resumes it where it stopped.
        send(play(1));
        assertTrue(service.isPlaying());
        // A PLAY for the paused index resumes at the saved position instead of restarting the
        // track.
        assertEquals(paused, service.getCurrentPosition());

        service.seekTo(3000);
        idle(0);
        // -1 is the default, so a broadcast missing the extra fails the check instead of matching.
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

        send("STOP");
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(-1, service.getCurrentPosition());
        // The full history shows exactly one state broadcast per transition, with no duplicates.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
    }

    @Test
    public void aFailingDataSourceStopsAndBroadcastsError() {
        // setDataSource on REMOTE now throws, so playback goes from Preparing straight to Stopped
        // without Playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        send(play(1));
        assertTrue(service.isStopped());
        assertEquals("[Preparing, Stopped]", states().toString());
        assertEquals(context.getString(R.string.error_could_not_get_track),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void downloadAndPlayLoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        String prefix = Audio486277_PlaylistManager.getActionPrefix();
        Intent request = play(1);
        request.putExtra(EXTRA + "PLAYLIST_ID", "com.quavanor.rita.Audio486277");
        request.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", prefix);
        request.putExtra(EXTRA + "TITLE", "Downloaded");
        Intent load = Audio486277_PlaylistManager.createLoadIntent(context, "Audio486277_playlist.json");
        // The service holds no Audio486277 playlist, so it must start this PendingIntent to have
        // the manager load one.
        request.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));

        send(request);
        // The TITLE extra becomes the now-playing text while the playlist is still loading.
        assertEquals("Downloaded", service.getNowPlayingText());
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // A list another screen loads meanwhile is ignored; the requested one is played.
        AudioService.onPlaylistLoaded(playlist("com.quavanor.rita.Audio486283"));
        final Playlist loaded = playlist("com.quavanor.rita.Audio486277");
        // The requested list is delivered from another thread, and the service must still accept
        // it.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        // idle(0) lets any work that the call posted to the main looper run before the checks.
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());

        // A manager that cannot load the list makes the request end in ERROR.
        request.putExtra(EXTRA + "PLAYLIST_ID", "com.quavanor.rita.Audio486287");
        send(request);
        // This sends the manager's failure broadcast under its own action prefix, which ends the
        // pending request.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
        idle(0);
        assertEquals(context.getString(R.string.error_no_playlist),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A late load of the failed list must not replace the playlist that is playing.
        AudioService.onPlaylistLoaded(playlist("com.quavanor.rita.Audio486287"));
        idle(0);
        assertSame(loaded, service.getPlaylist());
    }
}
