/*
 * Drives each of the nine screens as a user would, under Robolectric. setUp starts StandInServer
 * and a Host and records the screen's playlist-manager broadcasts by their last name part. launch
 * opens the activity and pumps until its rows and service connection are ready, while close
 * destroys it and replaces the Host so the next launch meets a new AudioService. Tests change
 * shuffle and repeat through the indicators and the options menu and check the modes persist in
 * shared preferences, reach the service and return after a relaunch; others cover scrolling to the
 * playing row, refresh with its spinner, and the load, expand and save sequence.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/**
 * The options menu, the shuffle and repeat indicators and the playlist manager's load / expand /
 * save on each of the nine screens, through the screen's own menu, controls and receivers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuTest {
    /** The stand-in server's feed items: what a podcast entry expands to. */

    private StandInServer server;

    /**
     * Host.screens supplies the nine class names, and the name pattern puts each one into the test
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Host.screens();
    }

    private final String screen;
    /**
     * Replaced by close(), so each relaunch gets fresh service instances.
     */
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private RecyclerView rows;
    /** The manager's broadcasts, by their last name part (PLAYLIST_LOADED, ...). */
    private final List<String> managerSaid = new ArrayList<String>();

    public ScreenMenuTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Started before the Host and the activity, so a screen's first load and expand can reach
        // the feed.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction("com.quavanor.rita." + screen + ".PlaylistManager.broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application's instance, so broadcasts sent while a screen is closed
        // and reopened are still recorded.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot: "...PlaylistManager.broadcast.PLAYLIST_SAVED"
                // becomes "PLAYLIST_SAVED".
                managerSaid.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Closes the screen and lets the manager finish, so nothing reaches the next test. */
    @After
    public void tearDown() {
        // controller stays null only when a test never opened a screen.
        if (controller != null)
            controller.pause().stop().destroy();
        // Settling after destroy runs any manager request still queued before the server goes
        // down.
        settle();
        server.stop();
    }

    private int res(String type, String suffix) {
        // getIdentifier returns 0 for a name that is not defined, and a lookup by 0 then throws.
        return Host.app().getResources().getIdentifier(screen + suffix, type, Host.app().getPackageName());
    }

    private boolean expandable() {
        return Arrays.asList(Host.app().getResources().getStringArray(res("array", "_track_types"))).contains("podcast");
    }

    /** Opens a new instance of the screen and waits for its rows and the service connection. */
    private void launch() throws Exception {
        open();
        // Waits up to 10000 ms for the adapter to hold at least the expected row count, which for
        // an expandable screen includes the feed's rows.
        assertTrue("rows shown", host.pumpUntil(() -> rows.getAdapter() != null
                && rows.getAdapter().getItemCount() >= Host.expectedRows(screen).size(), 10000));
        // One more pump after the rows appear, for the service connection and whatever it posts.
        host.pump();
        Host.layOut(activity);
    }

    private void open() throws Exception {
        Class<? extends Activity> cls = Class.forName("com.quavanor.rita." + screen).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.recycler);
    }

    /** Closes the screen; the app starts afresh (a new host and service). */
    private void close() {
        controller.pause().stop().destroy();
        settle();
        // The old Host's AudioService is dropped and the new Host binds a new one, so state after
        // a relaunch must come from what the app stored.
        host = new Host();
    }

    /** Delivers the started services' intents until the playlist manager has done all it was asked. */
    private void settle() {
        // A request can lead to a broadcast that starts another request, so five rounds are run.
        // Each round delivers started intents on the main looper and idles every looper whose
        // thread name contains "_PlaylistManager".
        for (int i = 0; i < 5; i++) {
            host.pump();
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper.getThread().getName().contains("_PlaylistManager"))
                    shadowOf(looper).idle();
        }
        // The final pump delivers what the last worker idle posted.
        host.pump();
    }

    private List<String> rowTitles() {
        // Lays out first so the child views match the adapter. Only attached rows are read, the
        // ones that fit in 1080 x 1920.
        Host.layOut(activity);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private void tapRow(int index) {
        Host.layOut(activity);
        // The holder is null when the row has no view after layout, for example when it is off
        // screen, and the assert then fails.
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index, holder);
        holder.itemView.performClick();
        // Pumps so the click's service starts and posted work are processed.
        host.pump();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** The options menu as the screen builds it in its toolbar. */
    private Menu menu() {
        // Invalidating and pumping makes the activity rebuild its options menu before it is read.
        // The stop item shows the menu was inflated.
        activity.invalidateOptionsMenu();
        host.pump();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.stop));
        return menu;
    }

    /** The user picks a menu entry (submenu entries too). */
    private void choose(int id) {
        // performIdentifierAction also finds items inside submenus, so shuffle and repeat entries
        // can be chosen by id.
        menu().performIdentifierAction(id, 0);
        host.pump();
    }

    private boolean checked(int id) {
        return menu().findItem(id).isChecked();
    }

    private SharedPreferences modePrefs() {
        // One preferences file for all nine screens, holding PLAYLIST_MODE and REPEAT_MODE.
        return Host.app().getSharedPreferences("com.quavanor.rita.AudioActivity", Context.MODE_PRIVATE);
    }

    private int repeatIcon() {
        // The resource id Robolectric recorded for the drawable, compared against the repeat
        // icons.
        return shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The modes are in the preferences and in the playing list; a new screen instance reads them
     * back: its menu checks them, its repeat icon shows them and it hands them to the service.
     */
    private void assertModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) throws Exception {
        assertEquals(shuffle.name(), modePrefs().getString("PLAYLIST_MODE", null));
        assertEquals(repeat.name(), modePrefs().getString("REPEAT_MODE", null));
        assertEquals(shuffle, service().getShuffleMode());
        assertEquals(repeat, service().getRepeatMode());

        // Relaunches with a new Host and service, so the checks below see only stored state.
        close();
        launch();
        assertTrue(checked(shuffle == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off));
        int[] repeatItems = { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all };
        // Indexed by ordinal, so the array must list the items in RepeatMode's declared order:
        // OFF, ONE_TRACK, ALL_TRACKS.
        assertTrue(checked(repeatItems[repeat.ordinal()]));
        assertEquals(repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp, repeatIcon());
        // The new service's modes are checked after a row starts playing.
        tapRow(0);
        assertEquals(shuffle, service().getShuffleMode());
        assertEquals(repeat, service().getRepeatMode());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicators() throws Exception {
        launch();
        tapRow(0);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Host.app().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The repeat indicator steps from OFF to ONE_TRACK, then ALL_TRACKS, then OFF again. From
        // the start, one click gives the current-song toast and the repeat-one icon.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Host.app().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);

        // After the relaunch, the new screen starts at SHUFFLE and ONE_TRACK. One shuffle click
        // turns shuffle off, and one repeat click moves to ALL_TRACKS.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Host.app().getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Host.app().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);

        // From ALL_TRACKS, the next click turns repeat off.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Host.app().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenu() throws Exception {
        launch();
        tapRow(0);
        // Each assertModes relaunches the screen, so the following choices act on the relaunched
        // instance.
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_all);
        assertModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

        choose(R.id.shuffle_mode_off);
        choose(R.id.repeat_mode_single);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);

        choose(R.id.repeat_mode_off);
        assertModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        launch();
        choose(R.id.goto_current_track);
        // Before anything plays there is no current track, and the screen shows a toast instead of
        // scrolling.
        assertEquals(Host.app().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        int last = Host.expectedRows(screen).size() - 1;
        // Tapping the last expected row makes it the service's current track.
        tapRow(last);
        assertEquals(last, service().getPlaylist().getCurrentIndex());
        // A small window: the list has room for one row, and it shows the first.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rows.getLayoutParams();
        params.weight = 0;
        // A weight of 0 and a 60 px height leave room for one row. Scrolling to 0 puts the first
        // row there, so the playing row is off screen.
        params.height = 60;
        rows.setLayoutParams(params);
        rows.scrollToPosition(0);
        Host.layOut(activity);
        LinearLayoutManager layoutManager = (LinearLayoutManager) rows.getLayoutManager();
        assertEquals(0, layoutManager.findLastVisibleItemPosition());

        choose(R.id.goto_current_track);
        Host.layOut(activity);
        // The jump scrolls until the playing row is first in view, and its now-playing mark is
        // shown.
        assertEquals(last, layoutManager.findFirstVisibleItemPosition());
        assertEquals(View.VISIBLE, rows.findViewHolderForAdapterPosition(last).itemView
                .findViewById(R.id.row_now_playing).getVisibility());
    }

    /**
     * Only a screen with an expandable playlist shows refresh. Opened offline, its list stays
     * empty; once the server is back, refresh expands the feed with the spinner showing.
     */
    @Test
    public void refreshExpandsThePlaylistWithTheSpinner() throws Exception {
        // A screen without a podcast entry has no refresh item in its menu.
        if (!expandable()) {
            launch();
            assertNull("no refresh", menu().findItem(R.id.refresh));
            return;
        }
        // The server is down before opening, so the first load and expand fail and the list stays
        // empty.
        server.stop();
        open();
        settle();
        Menu menu = menu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull("refresh", refresh);
        // No action view means the spinner is off while nothing is being fetched.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(new ArrayList<String>(), rowTitles());

        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        managerSaid.clear();
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        // peek leaves the intent queued, so settle below still delivers it.
        Intent request = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(activity.getClass().getName() + "_PlaylistManager", request.getComponent().getClassName());
        assertEquals("com.quavanor.rita." + screen + ".PlaylistManager.action.EXPAND", request.getAction());
        // The spinner is the refresh item's action view, set once the EXPAND request is sent.
        assertNotNull("spinner", MenuItemCompat.getActionView(refresh));

        settle();
        assertNull("spinner gone", MenuItemCompat.getActionView(refresh));
        // Clearing before refresh leaves out the offline attempts; the successful refresh reports
        // the expansion and then the save.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        assertEquals(Host.expectedRows(screen), rowTitles());
    }

    /**
     * An expandable playlist: the first start loads through the manager, finds nothing saved and
     * expands the feed, which is saved; the next start reads the saved list back (the server is
     * down then). A fixed playlist is shown at once, without the manager.
     */
    @Test
    public void playlistLoadExpandAndSaveThroughTheManager() throws Exception {
        launch();
        assertEquals(Host.expectedRows(screen), rowTitles());
        if (!expandable()) {
            // A fixed playlist never involves the manager, so nothing was broadcast.
            assertEquals(new ArrayList<String>(), managerSaid);
            return;
        }
        settle();
        // Nothing is saved yet, so the load reports PLAYLIST_NOT_LOADED, and the feed is then
        // expanded and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);

        close();
        managerSaid.clear();
        // With the server down, the rows can come only from the saved file.
        server.stop();
        try {
            launch();
            assertEquals(Host.expectedRows(screen), rowTitles());
            settle();
            // The saved list loads and is then saved again.
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerSaid);
        } finally {
            // Restarted in finally, so tearDown stops a running server.
            server = StandInServer.start(StandInServer.DEFAULT_PORT);
        }
    }
}
