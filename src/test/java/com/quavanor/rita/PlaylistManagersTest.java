/*
 * For each of the nine screens, creates that screen's playlist-manager IntentService directly and
 * records every broadcast it sends through LocalBroadcastManager. Requests run synchronously by
 * invoking onHandleIntent reflectively. The manager's shared state, its current playlist and
 * stored status, is read and written through static methods found by signature rather than by
 * name. The tests cover saving and loading with each status, expanding the podcast entry from
 * StandInServer's feed followed by a save, and a CANCEL that turns later load and expand requests
 * into cancelled results.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import stubs.StandInServer;

/**
 * Each of the nine playlist managers (nine separate implementations) through its intents, the
 * status it stores and the broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys carry no screen name. Actions and broadcast names are built from prefix() and do
     * carry it.
     */
    private static final String EXTRA = "com.quavanor.rita.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each parameter is a screen's class name, used to find its manager class and to build its
        // action names.
        return Host.screens();
    }

    private final String screen;
    private Class<?> managerClass;
    private IntentService manager;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void createManager() throws Exception {
        // The manager class is the screen's name plus "_PlaylistManager" in the same package. A
        // missing class fails setup with ClassNotFoundException.
        managerClass = Class.forName("com.quavanor.rita." + screen + "_PlaylistManager");
        manager = (IntentService) Robolectric.buildService(managerClass.asSubclass(IntentService.class))
                .create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix() + "broadcast." + b);
        // An intent matches a filter only if all of its categories are in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.quavanor.rita." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        return new Intent(prefix() + "action." + action);
    }

    /** Runs the request as the worker thread would and delivers the broadcasts. */
    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected and normally runs on the IntentService worker. Calling it
        // here runs the request on the test thread and returns only after it finishes.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager delivers through the main looper, so without this idle the
        // receiver would not yet have recorded the request's broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The manager's static member with these parameter types and result (names differ). */
    private Object callStatic(Class<?> result, Class<?>[] types, Object... args) throws Exception {
        // Calls the first static method whose return type and exact parameter types match. If
        // several match, which one wins depends on getDeclaredMethods' order.
        for (Method m : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == result
                    && Arrays.equals(m.getParameterTypes(), types)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no static " + result + Arrays.toString(types));
    }

    private void setCurrent(Playlist playlist) throws Exception {
        // The static void method taking a Playlist is used to set the manager's current playlist.
        callStatic(void.class, new Class<?>[] { Playlist.class }, playlist);
    }

    private Playlist current() throws Exception {
        return (Playlist) callStatic(Playlist.class, new Class<?>[0]);
    }

    private PlaylistStatus status() throws Exception {
        // The manager passes itself as the ContextWrapper the status reader takes, since an
        // IntentService is one.
        return (PlaylistStatus) callStatic(PlaylistStatus.class,
                new Class<?>[] { ContextWrapper.class }, manager);
    }

    private Intent lastBroadcast(String name) {
        // Throws IndexOutOfBoundsException if nothing was broadcast. Otherwise only the latest
        // broadcast is checked, so an earlier one with the right name does not count.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix() + "broadcast." + name, last.getAction());
        return last;
    }

    private Playlist.PlaylistBuilder builder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        // The id and folder are set per screen, and loaded and expanded lists are compared against
        // them.
        builder.id = "com.quavanor.rita." + screen;
        builder.folder = screen + "/playlist_0";
        return builder;
    }

    private Intent expandIntent(String filename) {
        // Builds an EXPAND request carrying the four resource-array ids and SAVE_AFTER_EXPANDING,
        // so the expansion is followed by a save under the given filename.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio486275_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio486275_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio486275_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio486275_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savesThenLoadsFreshStaleAndMissingFiles() throws Exception {
        Playlist saved = builder().fromResources(manager, R.array.Audio486275_track_files,
                R.array.Audio486275_track_titles, R.array.Audio486275_track_descriptions,
                R.array.Audio486275_track_types).build();
        // The manager saves the current playlist it holds, so that playlist is set before SAVE.
        setCurrent(saved);
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("list.json", lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist ensures the list read below comes from the file, not from
        // memory.
        setCurrent(null);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(saved.id, lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        assertEquals(saved.folder, loaded.folder);
        assertEquals(4, loaded.size());
        assertTrue(loaded.getItem(3).isSameItem(saved.getItem(3)));

        // Sleeping makes the file at least 5 ms old, more than the 1 ms max age below, so the same
        // file is now reported STALE and not loaded.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Without a MAX_AGE extra, the missing file gives NOT_FOUND, and the broadcast names the
        // file.
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        Intent notLoaded = lastBroadcast("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.json", notLoaded.getStringExtra(EXTRA + "FILENAME"));

        // A file that reads but does not parse is a failed load, not a cancelled one.
        FileOutputStream out = manager.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("ERROR_LOADING", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePodcastFromTheFeedThenSaves() throws Exception {
        Playlist base = builder().build();
        setCurrent(base);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service holds base. The test later expects it to hold the very expanded instance the
        // manager ends with.
        service.setPlaylist(base);
        // Stopped in finally, so the port is free for the next test even if handling throws.
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        try {
            handle(expandIntent("expanded.json"));
        } finally {
            server.stop();
        }

        assertEquals(PlaylistStatus.SAVED, status());
        // Exactly two broadcasts: PLAYLIST_EXPANDED first, carrying base's id, then PLAYLIST_SAVED
        // from the save the extra asks for.
        assertEquals(2, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(base.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        lastBroadcast("PLAYLIST_SAVED");

        Playlist expanded = current();
        // After sorting, media[0] must be the uri of the first episode row.
        String[] media = new File("stubs/media").list();
        Arrays.sort(media);
        assertEquals(base.id, expanded.id);
        assertEquals(base.folder, expanded.folder);
        // Three fixed rows stay, and one row per media file takes the podcast entry's place. With
        // five files, for example, that is eight rows, with the first episode at index 3.
        assertEquals(3 + media.length, expanded.size());
        assertTrue(expanded.getItem(2).type.isLiveStream());
        AudioItem episode = expanded.getItem(3);
        assertEquals(AudioItem.TrackType.REMOTE, episode.type);
        assertEquals("http://localhost:8642/audio/" + media[0], episode.uri);
        assertNotNull(episode.title);
        assertTrue(new File(manager.getFilesDir(), "expanded.json").exists());
        assertSame(expanded, service.getPlaylist());
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelled() throws Exception {
        Playlist base = builder().build();
        setCurrent(base);
        // CANCEL is given to onStartCommand, the path an intent takes as it arrives, instead of
        // going through handle(). The requests below are then reported cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // A cancelled load is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED as
        // failed loads are.
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        // The expansion never starts: the first report is CANCELLED_EXPANDING for the base list.
        broadcasts.clear();
        handle(expandIntent("expanded.json"));
        Intent error = broadcasts.get(0);
        assertEquals(prefix() + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(base.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Playlist equality is identity, so this checks the manager still holds the very base
        // object.
        assertEquals(base, current());
    }
}
