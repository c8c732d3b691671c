package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/**
 * Playback jobs on each of the nine screens, through the screen's own controls and rows, against
 * AudioService as the host runs it. Every data source lasts 3000 ms (Host).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The seek bar's maximum must equal this. The end-of-track test idles 100 ms past it so that a
     * track's end is surely reached.
     */
    private static final int TRACK_MS = 3000;
    /** The stand-in server's feed items: what a podcast entry expands to. */

    private StandInServer server;

    /**
     * Each entry of Host.screens() becomes one run of every test, with its first element passed to
     * the constructor as the screen name and shown in the test name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    private final String screen;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView rows;

    public ScreenPlaybackTest(String screen) {
        this.screen = screen;
    }

    // Per test: the parameterized runner would run a @BeforeClass twice (outside and inside the sandbox).
    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // A fresh Host per test, so service state from one test is never seen by the next.
        host = new Host();
    }

    @After
    public void tearDown() {
        close();
        server.stop();
    }

    /** Stops playback and closes the screen, so nothing of it reaches the next test. */
    private void close() {
        // Does nothing when no screen was launched, so tearDown also works for a test that failed
        // before launch.
        if (controller == null)
            return;
        // Stop is picked while the activity is still resumed, and the pump lets the service handle
        // it before the activity is paused, stopped and destroyed.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        controller.pause().stop().destroy();
        host.pump();
        // Clearing the controller makes the call in tearDown a no-op after launchWithRepeat has
        // already closed the screen.
        controller = null;
    }

    private int res(String type, String suffix) {
        // Resource names are the screen name plus a suffix; for example, suffix "_activity_title"
        // looks up the string "<screen>_activity_title". getIdentifier returns 0 when the name is
        // missing, so a later getString on that id throws.
        return Host.app().getResources().getIdentifier(screen + suffix, type, Host.app().getPackageName());
    }

    /** Launches the screen and waits for its rows and the service connection. */
    private void launch(Intent intent) throws Exception {
        // The screen name must be a class in com.quavanor.rita, and asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName("com.quavanor.rita." + screen).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.recycler);
        // The adapter and its rows can appear after setup returns, so this polls for up to 10000
        // ms until the count reaches the expected list's size.
        assertTrue("rows shown", host.pumpUntil(() -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() >= Host.expectedRows(screen).size(), 10000));
        host.pump();
        // Layout has to run before row() can find view holders for adapter positions.
        Host.layOut(activity);
    }

    private void launch() throws Exception {
        launch(new Intent());
    }

    private View row(int index) {
        // Lays out again because earlier actions may have changed the rows.
        // findViewHolderForAdapterPosition returns null for a position with no laid-out holder,
        // and the assertion reports that as the row index.
        Host.layOut(activity);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        return holder.itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        // Reads every adapter position through row(), so a row without a holder fails the test
        // instead of being skipped.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private AudioService service() {
        // Fetched from the host on every call, so after a recreate or a new Host it is the service
        // currently running.
        return host.service(AudioService.class);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void tapRow(int index) {
        row(index).performClick();
        host.pump();
    }

    private void idle(long millis) {
        // idleFor moves the paused main looper's clock and runs the delayed tasks that fall due
        // within that span; playback positions advance only this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The service plays row index of this screen's list, and the controls show it. */
    private void assertPlaying(int index) {
        AudioService service = service();
        // The service side is checked first: the state, the playlist id tied to this activity's
        // class name, the current index and the item title. The screen side follows: the title,
        // the pause and play swap, and the now-playing mark on that row.
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(activity.getClass().getName(), service.getPlaylist().id);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(Host.expectedRows(screen).get(index), service.getCurrentItem().title);
        assertEquals(Host.expectedRows(screen).get(index), text(R.id.track_title));
        assertTrue("pause shown", shown(R.id.pause));
        assertTrue("play hidden", !shown(R.id.play));
        assertTrue("now-playing mark", row(index).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar title comes from the string "<screen>_activity_title".
        assertEquals(Host.app().getString(res("string", "_activity_title")), toolbar.getTitle().toString());
        assertEquals(Host.expectedRows(screen), rowTitles());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.track_title, R.id.time_current, R.id.time_total })
            assertTrue("control " + Host.app().getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
        // Before anything plays, pause stays hidden, the title reads no_track and the total time
        // reads "0:00".
        assertTrue("pause hidden", !shown(R.id.pause));
        assertEquals(Host.app().getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(1);
        // "0:03" is TRACK_MS, 3000 ms, written as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));

        // Turned, the screen comes back to the track still playing: the extra plays it once.
        idle(1000);
        // The position is taken after 1000 ms of playback. After the recreate it must not be
        // lower, which shows that the extra, still on the intent, did not start the track again.
        int position = service().getCurrentPosition();
        controller.recreate();
        activity = controller.get();
        // recreate builds a new activity with new views, so the recycler reference has to be
        // looked up again and its rows awaited.
        rows = activity.findViewById(R.id.recycler);
        assertTrue("rows shown", host.pumpUntil(() -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() >= Host.expectedRows(screen).size(), 10000));
        assertPlaying(1);
        assertTrue("restarted at " + service().getCurrentPosition(), service().getCurrentPosition() >= position);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch();
        tapRow(0);
        assertPlaying(0);
    }

    @Test
    public void pauseAndPlayButtons() throws Exception {
        launch();
        // Play on a fresh screen starts the first track.
        click(R.id.play);
        assertPlaying(0);
        idle(1000);
        click(R.id.pause);
        AudioService service = service();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue("play shown", shown(R.id.play));
        // The position is read once paused and must not move across a further 1000 ms of idle
        // time.
        int paused = service.getCurrentPosition();
        idle(1000);
        assertEquals(paused, service.getCurrentPosition());

        click(R.id.play);
        assertPlaying(0);
        // Resumed where it paused (the UI's frames move the clock a few ms meanwhile).
        int resumed = service.getCurrentPosition();
        // Resuming must start from the paused position, with up to 200 ms allowed for clock
        // movement during the pumps.
        assertTrue("resumed at " + resumed, resumed >= paused && resumed < paused + 200);
    }

    @Test
    public void stopFromOptionsMenu() throws Exception {
        launch();
        tapRow(1);
        idle(1000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        // After Stop, the current time reads "0:00" and the seek bar is back at 0, even though the
        // track had played for 1000 ms.
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue("play shown", shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        // Play after a stop starts the stopped track again from its beginning.
        click(R.id.play);
        assertPlaying(1);
        // Below 1000 ms shows the track restarted, because the stopped track had already reached
        // about 1000 ms.
        assertTrue(service().getCurrentPosition() < 1000);
    }

    @Test
    public void previousAndNextButtons() throws Exception {
        launch();
        tapRow(1);
        // Trace: row 1, next goes to 2, one prev goes back to 1, and a second prev goes to 0.
        click(R.id.next);
        assertPlaying(2);
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void seekBarMovesThePosition() throws Exception {
        launch();
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(TRACK_MS, seekBar.getMax());
        // The user touches the bar at three quarters of its track.
        float x = seekBar.getPaddingLeft()
                + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 0.75f;
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
        int position = service().getCurrentPosition();
        // Allows 60 ms either side of 2250 ms.
        assertTrue("position " + position, Math.abs(position - 2250) <= 60);
        // The current-time label must show the service position as TimeFormatter writes it.
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    /** Each repeat rule as the preferences hold it when the screen opens. */
    @Test
    public void endOfTrackMovesOnByTheRepeatRule() throws Exception {
        // Index of the last expected row; the test uses it to reach the end of the list.
        int last = Host.expectedRows(screen).size() - 1;

        launchWithRepeat(Playlist.RepeatMode.OFF);
        tapRow(0);
        idle(TRACK_MS + 100);
        // With OFF, the end of row 0 moves on to row 1, and the end of the last row stops playback
        // with play shown again.
        assertPlaying(1);
        tapRow(last);
        idle(TRACK_MS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue("play shown", shown(R.id.play));

        launchWithRepeat(Playlist.RepeatMode.ONE_TRACK);
        tapRow(0);
        idle(TRACK_MS + 100);
        assertPlaying(0);
        // With ONE_TRACK, row 0 plays again, and a position under TRACK_MS shows it restarted
        // rather than being left at its end.
        assertTrue(service().getCurrentPosition() < TRACK_MS);

        launchWithRepeat(Playlist.RepeatMode.ALL_TRACKS);
        tapRow(last);
        idle(TRACK_MS + 100);
        // With ALL_TRACKS, the end of the last row wraps around to row 0.
        assertPlaying(0);
    }

    /**
     * Opens the screen with the repeat mode stored where the screens keep it. A screen open before
     * is stopped and closed, and the app starts afresh (a new host and service).
     */
    private void launchWithRepeat(Playlist.RepeatMode mode) throws Exception {
        if (controller != null) {
            close();
            host = new Host();
        }
        // The preference file is named after AudioActivity, and the key REPEAT_MODE holds the
        // enum's name. commit writes synchronously, so the screen launched next reads the new
        // value.
        Host.app().getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", mode.name()).commit();
        launch();
    }
}
