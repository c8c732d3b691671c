/*
 * Checks Playlist and its parts directly, with no manager or screen. Covered are building from the
 * four parallel resource arrays, moving next and back under each repeat and shuffle mode, playlist
 * identity versus item lookup, the store's save, load and failure states, the feed expander's
 * empty results, and AudioItem's parcel round trip. Each test builds fresh lists through
 * playlist(), so tests share only the app's private files.
 */
package com.quavanor.rita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The playlist rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application, used as the builder context and as the store's file area.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio486275's list: asset, remote, stream, podcast. */
    private Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context)
                .fromResources(context, R.array.Audio486275_track_files,
                        R.array.Audio486275_track_titles, R.array.Audio486275_track_descriptions,
                        R.array.Audio486275_track_types);
        builder.id = id;
        builder.folder = "Audio486275/playlist_0";
        return builder.build();
    }

    @Test
    public void builderReadsTheResourceArraysAndTypes() {
        Playlist list = playlist("A");
        assertEquals(4, list.size());
        assertEquals("A", list.id);
        assertEquals("Audio486275/playlist_0", list.folder);
        // Each type string gives a kind: row 1 is downloadable and not live, row 2 is remote and
        // live, and row 3 is a podcast entry.
        assertTrue(list.getItem(0).isAsset());
        assertTrue(list.getItem(1).isDownloadable() && !list.getItem(1).type.isLiveStream());
        assertTrue(list.getItem(2).isRemote() && list.getItem(2).type.isLiveStream());
        assertEquals(AudioItem.TrackType.PODCAST, list.getItem(3).type);
        assertEquals("Chime 275", list.getItem(0).title);
        // 275's types include a podcast entry and give true, while 278's arrays give false.
        assertTrue(Playlist.isExpandable(context, R.array.Audio486275_track_types,
                R.array.Audio486275_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio486278_track_types,
                R.array.Audio486278_track_files));
    }

    @Test
    public void sequentialNextAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("A");
        // Starts on the last of the four rows, index 3, so each mode's end-of-list rule applies on
        // the first advance.
        list.setCurrentIndex(3);

        // OFF: the end of the last track stops; the user's next wraps.
        assertFalse(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, list.getCurrentIndex());
        assertTrue(list.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK: the end of a track repeats it; the user's next moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        // ALL_TRACKS: the end of the last track wraps to the first.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        assertTrue(list.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // Previous wraps from the first to the last; with no current track it starts at the end.
        list.moveToPrevious();
        assertEquals(3, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(-1);
        list.moveToPrevious();
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
        Playlist list = playlist("A");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The mode is set before shuffle(), and the advances below walk the drawn order.
        list.shuffle();
        List<Integer> order = new ArrayList<Integer>();
        // The first advance lands on the first index of the shuffled order. Its return value is
        // not checked.
        list.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        order.add(list.getCurrentIndex());
        // With repeat left unset, the automatic advance returns false at the end of the order,
        // which ends the loop. Four distinct indices show each row came exactly once.
        while (list.moveToNext(Playlist.AdvanceReason.AUTOMATIC))
            order.add(list.getCurrentIndex());
        assertEquals(4, order.size());
        assertEquals(4, new HashSet<Integer>(order).size());

        // Previous walks the same order back; the rows keep their places.
        list.moveToPrevious();
        // From order[3], previous gives order[2], so stepping back follows the shuffled order
        // rather than row indices.
        assertEquals(order.get(2), Integer.valueOf(list.getCurrentIndex()));
        // Row 0 keeps its title, so shuffling changes the play order but not the rows.
        assertEquals("Chime 275", list.getItem(0).title);

        // ALL_TRACKS wraps to the first of the shuffled order.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(order.get(3));
        list.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(order.get(0), Integer.valueOf(list.getCurrentIndex()));

        assertTrue(list.hasSameTrackOrder(list));
        Playlist other = playlist("A");
        assertFalse(other.hasSameTrackOrder(list));
    }

    @Test
    public void samePlaylistMeansSameIdWhileEqualsStaysIdentity() {
        Playlist a = playlist("com.quavanor.rita.Audio486275");
        Playlist b = playlist("com.quavanor.rita.Audio486275");
        assertTrue(a.isSamePlaylist(b));
        // Two lists with the same id are the same playlist but not equal, because equals compares
        // the objects themselves.
        assertFalse(a.equals(b));
        assertFalse(a.isSamePlaylist(null));
        assertFalse(a.isSamePlaylist(playlist("com.quavanor.rita.Audio486277")));

        b.setCurrentIndex(1);
        assertTrue(b.isCurrentIndex(1));
        assertFalse(b.isCurrentIndex(-1));
        // Lookups work across instances: b's current item, row 1, is found at index 1 in a, and
        // b's row-2 uri is found at index 2.
        assertEquals(1, a.indexOfItem(b.getCurrentItem()));
        assertEquals(2, a.indexOfUri(b.getTrackUri(2)));
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        // AudioItem.empty() is never the same item as a real row here.
        assertFalse(a.getItem(0).isSameItem(AudioItem.empty()));
    }

    @Test
    public void storeRoundTripsThePlaylistWithItsSaveTime() throws Exception {
        Playlist saved = playlist("A");
        saved.getItem(1).artist = "Artist";
        saved.getItem(1).year = "1999";
        // before is taken ahead of save, so the stored save time must fall between it and the
        // moment after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(saved).save(context, "round.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "round.json");
        Playlist loaded = store.getPlaylist(context);
        // With neither flag set, the load went through.
        assertFalse(store.hasFailed() || store.isCancelled());
        assertTrue(store.savedTimeMillis >= before
                && store.savedTimeMillis <= System.currentTimeMillis());
        assertEquals("A", loaded.id);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++)
            assertTrue(loaded.getItem(i).isSameItem(saved.getItem(i)));
        // Artist and year, set after building, must survive the file as well.
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals("1999", loaded.getItem(1).year);
        assertEquals(saved.getItem(2).title, loaded.getItem(2).title);
    }

    @Test
    public void storeReportsMissingBrokenAndCancelledFiles() throws Exception {
        try {
            // A missing file is thrown from load as FileNotFoundException. The broken file below
            // is instead recorded in hasFailed.
            new Playlist.PlaylistStore().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());

        new Playlist.PlaylistStore(playlist("A")).save(context, "ok.json");
        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // Setting the state to CANCELLED before load makes the load end cancelled with no
        // playlist, even though ok.json is valid.
        cancelled.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        cancelled.load(context, "ok.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void expanderGivesNoPlaylistForAMissingFeedOrWhenCancelled() throws Exception {
        // start(0) and getPort() give the URLs the server's actual port.
        StandInServer server = StandInServer.start(0);
        try {
            String[] files = { "http://localhost:" + server.getPort() + "/missing.xml" };
            String[] texts = { "Feed" };
            // One podcast entry, with texts serving as both titles and descriptions.
            String[] types = { "podcast" };
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("A", "folder");
            // A feed the server does not have yields no playlist, and that outcome is not counted
            // as cancelled.
            assertNull(expander.addTracks(files, texts, texts, types).build());
            assertFalse(expander.isCancelled());

            files[0] = "http://localhost:" + server.getPort() + "/podcast.xml";
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("A", "folder");
            // Cancelled before addTracks, the expander builds nothing, even for the podcast.xml
            // URL.
            cancelled.cancel();
            assertNull(cancelled.addTracks(files, texts, texts, types).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist("A").getItem(2);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Writing left the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        // The class loader lets the parcel find AudioItem's creator.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameItem(item));
        assertEquals(item.title, copy.title);
        assertEquals("Album", copy.album);
        // The type survives too, so a live stream is still one after the copy.
        assertTrue(copy.type.isLiveStream());
    }
}
